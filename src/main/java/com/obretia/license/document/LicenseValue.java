package com.obretia.license.document;

import org.w3c.dom.Element;

/**
 * The text of one element of a license file.
 */
public class LicenseValue
{
    private final String value;

    LicenseValue( String value )
    {
        this.value = value;
    }

    /** Returns the text of the first <code>tag</code> element below <code>parent</code>. */
    static LicenseValue of( Element parent, String tag )
    {
        return new LicenseValue( parent.getElementsByTagName( tag ).item( 0 )
            .getTextContent().trim() );
    }

    public String getValue()
    {
        return value;
    }

    public int getIntValue()
    {
        return Integer.parseInt( value );
    }
}
