package com.obretia.license.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the answers of the license server.
 */
public class ResponseParser
{
    /**
     * Parses an answer.
     * @param text the answer
     * @return its status and units (0 when absent), <code>null</code> when it has no status
     */
    public ParsedResponse parse( String text )
    {
        String status = valueBetween( text, ProtocolTags.STATUS_OPEN, ProtocolTags.STATUS_CLOSE );
        String units = valueBetween( text, ProtocolTags.UNITS_OPEN, ProtocolTags.UNITS_CLOSE );
        if( status == null )
            return null;
        return new ParsedResponse( Integer.parseInt( status ),
                                   units == null ? 0 : Integer.parseInt( units ) );
    }

    /**
     * Returns the text between the first <code>open</code> tag and the next <code>close</code>
     * tag, with its lines joined by single spaces, or <code>null</code> when there is none.
     */
    public static String valueBetween( String text, String open, String close )
    {
        Matcher m = Pattern.compile( Pattern.quote( open ) + "(.*?)" + Pattern.quote( close ),
                                     Pattern.DOTALL ).matcher( text );
        return m.find() ? m.group( 1 ).trim().replaceAll( "\\s+", " " ) : null;
    }
}
