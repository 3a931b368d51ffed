package com.obretia.license.core;

import java.io.File;

/**
 * Where the license manager keeps its files: the base path (its bin folder), with
 * <code>server.cfg</code> and the <code>licenses</code> folder in the parent of it.
 */
public class LicensePaths
{
    /**
     * Returns the absolute base path: the <code>nmslm.basepath</code> system property, else
     * the current directory.
     * @return base path
     */
    public static String getBasePath()
    {
        return new File( System.getProperty( "nmslm.basepath",
            System.getProperty( "user.dir" ) ) ).getAbsolutePath();
    }

    /**
     * Returns the folder of the license files, ending with the separator.
     * @return license directory
     */
    public static String getLicenseDirectory()
    {
        return new File( getBasePath() ).getParent() + File.separator + "licenses"
            + File.separator;
    }
}
