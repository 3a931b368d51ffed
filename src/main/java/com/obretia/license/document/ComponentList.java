/*
 * Wraps a Components element and searches its Component descendants again on each call, so the
 * count and items follow the live DOM.
 */
package com.obretia.license.document;

import org.w3c.dom.Element;

/**
 * The licensed components of a product license.
 */
public class ComponentList
{
    private final Element element;

    ComponentList( Element element )
    {
        this.element = element;
    }

    public int getComponentCount()
    {
        return element.getElementsByTagName( "Component" ).getLength();
    }

    public LicenseComponent getComponent( int index )
    {
        // An index at or past the count gives a null item, so the returned component wraps null.
        return new LicenseComponent( ( Element )element.getElementsByTagName( "Component" )
            .item( index ) );
    }
}
