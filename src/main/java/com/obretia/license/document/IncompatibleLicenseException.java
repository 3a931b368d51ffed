package com.obretia.license.document;

/**
 * Thrown when a license file is made for another product ID than the current one.
 */
public class IncompatibleLicenseException extends Exception
{
    public IncompatibleLicenseException( String message )
    {
        super( message );
    }
}
