package com.obretia.license.core;

/**
 * Thrown when a file is not a license.
 */
public class InvalidLicenseException extends Exception
{
    public InvalidLicenseException( String message )
    {
        super( message );
    }
}
