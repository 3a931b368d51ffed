package com.obretia.license.manager;

import com.obretia.license.document.LicenseDocument;

/**
 * The installed license file, as last loaded by <code>LicenseManager</code>.
 */
public class LicenseFile
{
    private final LicenseDocument document;

    public LicenseFile( LicenseDocument document )
    {
        this.document = document;
    }

    public LicenseDocument getDocument()
    {
        return document;
    }
}
