/*
 * Wraps the License root element and gives indexed access to its ProductLicense descendants,
 * searching again on every call so that DOM changes show at once.
 */
package com.obretia.license.document;

import org.w3c.dom.Element;

/**
 * A license file: a <code>License</code> element holding <code>ProductLicense</code> elements.
 */
public class LicenseDocument
{
    private final Element root;

    public LicenseDocument( Element root )
    {
        this.root = root;
    }

    public int getProductLicenseCount()
    {
        return root.getElementsByTagName( "ProductLicense" ).getLength();
    }

    public ProductLicense getProductLicense( int index )
    {
        // An index out of range yields a ProductLicense around null.
        return new ProductLicense( ( Element )root.getElementsByTagName( "ProductLicense" )
            .item( index ) );
    }
}
