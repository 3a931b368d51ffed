/*
 * Immutable record of one license a server granted to a session, as read from a server answer.
 * Product, version, feature and units are set once in the constructor and only read back.
 */
package com.obretia.license.core;

/**
 * The units of one feature that the license server granted to a session.
 */
public class LicenseRecord
{
    private final String product;
    private final String version;
    private final String feature;
    private final int unitsGranted;

    public LicenseRecord( String product, String version, String feature, int unitsGranted )
    {
        this.product = product;
        this.version = version;
        this.feature = feature;
        // No check is made, so null text or a negative unit count is stored as given.
        this.unitsGranted = unitsGranted;
    }

    public String getProduct()
    {
        return product;
    }

    public String getVersion()
    {
        return version;
    }

    public String getFeature()
    {
        return feature;
    }

    public int getUnitsGranted()
    {
        return unitsGranted;
    }
}
