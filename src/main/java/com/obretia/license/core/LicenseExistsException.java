package com.obretia.license.core;

/**
 * Thrown when a license with the same product and version is already deployed.
 */
public class LicenseExistsException extends Exception
{
    public LicenseExistsException( String message )
    {
        super( message );
    }
}
