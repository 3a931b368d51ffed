/*
 * Wraps one Component element, whose feature and units are read anew on each call from its first
 * Feature and Units descendants.
 */
package com.obretia.license.document;

import org.w3c.dom.Element;

/**
 * One licensed feature and its number of units.
 */
public class LicenseComponent
{
    private final Element element;

    LicenseComponent( Element element )
    {
        this.element = element;
    }

    public LicenseValue getFeature()
    {
        return LicenseValue.of( element, "Feature" );
    }

    public LicenseValue getUnits()
    {
        return LicenseValue.of( element, "Units" );
    }
}
