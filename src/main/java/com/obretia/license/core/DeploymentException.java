package com.obretia.license.core;

/**
 * Thrown when a license could not be written to the installed license file.
 */
public class DeploymentException extends Exception
{
    public DeploymentException( String message )
    {
        super( message );
    }
}
