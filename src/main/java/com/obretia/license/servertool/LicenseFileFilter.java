package com.obretia.license.servertool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and license files (*.lcs) in the file chooser.
 */
public class LicenseFileFilter extends FileFilter
{
    public boolean accept( File f )
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith( ".lcs" );
    }

    public String getDescription()
    {
        return "License files (*.lcs)";
    }
}
