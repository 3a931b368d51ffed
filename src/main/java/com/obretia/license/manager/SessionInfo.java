/*
 * Turns the text of one Session block into LicenseRecords. parse finds each License block with a
 * non-greedy match so that consecutive blocks stay separate, then reads product, version, feature
 * and units through ResponseParser.valueBetween. Records are kept in a raw Vector read by index.
 */
package com.obretia.license.manager;

import com.obretia.license.core.LicenseRecord;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One session of the license server and the licenses granted to it.
 */
public class SessionInfo
{
    private final Vector licenses = new Vector();

    /**
     * Reads the <code>License</code> blocks of a <code>Session</code> block.
     * @param text the session block
     */
    public void parse( String text )
    {
        // Clearing first makes a second parse replace the earlier records rather than append to
        // them.
        licenses.clear();
        Matcher m = Pattern.compile( Pattern.quote( ProtocolTags.LICENSE_OPEN ) + "(.*?)"
            + Pattern.quote( ProtocolTags.LICENSE_CLOSE ), Pattern.DOTALL ).matcher( text );
        while( m.find() )
        {
            String block = m.group( 1 );
            // A block without Units gives null to parseInt, which throws NumberFormatException out
            // of parse, and records added before it stay. Missing text fields are stored as null.
            licenses.add( new LicenseRecord(
                ResponseParser.valueBetween( block, ProtocolTags.PRODUCT_OPEN, ProtocolTags.PRODUCT_CLOSE ),
                ResponseParser.valueBetween( block, ProtocolTags.VERSION_OPEN, ProtocolTags.VERSION_CLOSE ),
                ResponseParser.valueBetween( block, ProtocolTags.FEATURE_OPEN, ProtocolTags.FEATURE_CLOSE ),
                Integer.parseInt( ResponseParser.valueBetween( block, ProtocolTags.UNITS_OPEN,
                                                               ProtocolTags.UNITS_CLOSE ) ) ) );
        }
    }

    public int getLicenseCount()
    {
        return licenses.size();
    }

    public LicenseRecord getLicense( int index )
    {
        return ( LicenseRecord )licenses.get( index );
    }
}
