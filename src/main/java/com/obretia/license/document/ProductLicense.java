/*
 * Wraps one ProductLicense element, and each getter reads the first matching Name, Product,
 * Version or Components descendant anew, with text trimmed by LicenseValue.
 */
package com.obretia.license.document;

import org.w3c.dom.Element;

/**
 * The license of one product version: its name, product, version and components.
 */
public class ProductLicense
{
    private final Element element;

    ProductLicense( Element element )
    {
        this.element = element;
    }

    public LicenseValue getName()
    {
        return LicenseValue.of( element, "Name" );
    }

    public LicenseValue getProduct()
    {
        return LicenseValue.of( element, "Product" );
    }

    public LicenseValue getVersion()
    {
        return LicenseValue.of( element, "Version" );
    }

    public ComponentList getComponents()
    {
        // With no Components element the list wraps null, and its calls then fail with
        // NullPointerException.
        return new ComponentList( ( Element )element.getElementsByTagName( "Components" )
            .item( 0 ) );
    }
}
