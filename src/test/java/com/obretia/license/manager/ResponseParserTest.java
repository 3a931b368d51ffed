/*
 * Checks that ResponseParser reads the status and units of a server answer, and that one
 * SessionInfo takes its Session blocks one by one through repeated parse calls.
 */
package com.obretia.license.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obretia.license.core.LicenseRecord;

import org.junit.Test;

/**
 * Reading the license server's answers as the tool receives them.
 */
public class ResponseParserTest
{
    @Test
    public void answerOfTwoSessionsOneWithALicense()
    {
        String first = "<Session>\r\n</Session>\r\n";
        String second = "<Session>\r\n<License>\r\n<Product>\r\nCG6000\r\n</Product>\r\n"
            + "<Version>\r\n2.2\r\n</Version>\r\n<Feature>\r\nVoice\r\n</Feature>\r\n"
            + "<Units>\r\n3\r\n</Units>\r\n</License>\r\n</Session>\r\n";
        // The answer puts its Status before the two sessions; the parser is checked here only for
        // that status of 0.
        String answer = "<Response id=\"0\">\n\t<Status>\n\t\t0\n\t</Status>\n" + first + second
            + "</Response>\n";
        assertEquals( 0, new ResponseParser().parse( answer ).getStatus() );

        SessionInfo session = new SessionInfo();
        session.parse( first );
        assertEquals( 0, session.getLicenseCount() );
        // The same SessionInfo parses the second block after the empty first one, so the count
        // goes from 0 to 1.
        session.parse( second );
        assertEquals( 1, session.getLicenseCount() );
        LicenseRecord license = session.getLicense( 0 );
        assertEquals( "CG6000 2.2 Voice 3", license.getProduct() + " " + license.getVersion() + " "
            + license.getFeature() + " " + license.getUnitsGranted() );
    }

    @Test
    public void unitsAreZeroWhenAbsentAndNoStatusGivesNull()
    {
        // This answer has a Status of -1 and no Units element, which should give units of 0.
        ParsedResponse error = new ResponseParser().parse(
            "<Response id=\"0\">\n\t<Status>\n\t\t-1\n\t</Status>\n</Response>\n" );
        assertEquals( -1, error.getStatus() );
        assertEquals( 0, error.getUnits() );
        // An answer holding only the word null gives no parsed response at all.
        assertNull( new ResponseParser().parse( "null\n" ) );
    }
}
