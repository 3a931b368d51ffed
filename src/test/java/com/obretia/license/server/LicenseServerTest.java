/*
 * Talks over TCP to a license server started inside this JVM, after the voice license has been
 * installed as licenses/nmslm.lcs. ask() wraps a body in a Request with id 0 and collects the
 * answer lines up to the closing Response tag, which it leaves out. The tests check units per
 * product, feature and version, the error status for unmatched requests, the session count and the
 * tool's updateServer() result.
 */
package com.obretia.license.server;

import static org.junit.Assert.assertEquals;

import com.obretia.license.TestFolder;
import com.obretia.license.manager.ParsedResponse;
import com.obretia.license.manager.ResponseParser;
import com.obretia.license.servertool.ManagerFrame;
import com.obretia.license.servertool.ServerTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The license server of this JVM answering the requests of the tool.
 */
public class LicenseServerTest
{
    private static TestFolder folder;

    @BeforeClass
    public static void startServer() throws Exception
    {
        folder = new TestFolder();
        String voice = folder.voiceLicense();
        // The license text is copied in before startServer() so that it is in place when the
        // server starts.
        folder.write( "licenses/nmslm.lcs", new String( Files.readAllBytes( new File( voice ).toPath() ) ) );
        folder.startServer();
    }

    /** Sends one request on the connection and returns the whole answer. */
    private static String ask( Socket socket, String body ) throws Exception
    {
        // Requests go out as UTF-8, while the reader below decodes with the platform's default
        // charset.
        Writer out = new OutputStreamWriter( socket.getOutputStream(), "UTF8" );
        out.write( "<Request id=\"0\">\r\n" + body + "</Request>\r\n" );
        out.flush();
        // A new reader is made on each call, so anything it buffers past the closing tag is
        // dropped; this works because each request gets a single answer.
        BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
        String answer = "";
        String line;
        while( !( line = in.readLine() ).equals( "</Response>" ) )
            answer += line + "\n";
        return answer;
    }

    private static String units( String product, String feature, String version )
    {
        // Builds a Units request whose tab and CRLF layout matches the other request bodies here.
        return "\t<Units>\r\n\t\t<Product>\r\n\t\t\t" + product + "\r\n\t\t</Product>\r\n"
            + "\t\t<Feature>\r\n\t\t\t" + feature + "\r\n\t\t</Feature>\r\n"
            + "\t\t<Version>\r\n\t\t\t" + version + "\r\n\t\t</Version>\r\n\t</Units>\r\n";
    }

    @Test
    public void updateServerSyncsAndFailsWithoutServer() throws Exception
    {
        ManagerFrame.serverPort = folder.port;
        assertEquals( 0, ServerTool.updateServer() );
        // Closing the tool's socket makes the next call connect again, this time to a free port
        // with nothing listening, so updateServer() returns -1.
        ManagerFrame.socket.close();
        ManagerFrame.serverPort = TestFolder.freePort();
        assertEquals( -1, ServerTool.updateServer() );
    }

    @Test
    public void unitsOfDeployedAndUnknownFeaturesOnOneConnection() throws Exception
    {
        try( Socket socket = new Socket( "localhost", folder.port ) )
        {
            // All five requests share one connection, so an error status (-1) for an unknown
            // feature (Data), an undeployed version (2.1) or an unknown element does not end the
            // connection.
            ParsedResponse voice = new ResponseParser().parse( ask( socket, units( "CG6000", "Voice", "2.2" ) ) );
            assertEquals( 0, voice.getStatus() );
            assertEquals( 10, voice.getUnits() );
            assertEquals( 4, new ResponseParser().parse( ask( socket, units( "CG6000", "Fax", "2.2" ) ) ).getUnits() );
            assertEquals( -1, new ResponseParser().parse( ask( socket, units( "CG6000", "Data", "2.2" ) ) ).getStatus() );
            assertEquals( -1, new ResponseParser().parse( ask( socket, units( "CG6000", "Voice", "2.1" ) ) ).getStatus() );
            assertEquals( -1, new ResponseParser().parse( ask( socket, "\t<Unknown/>\r\n" ) ).getStatus() );
        }
    }

    @Test
    public void sessionsAnswerOneSessionPerOpenConnection() throws Exception
    {
        try( Socket first = new Socket( "localhost", folder.port );
             Socket second = new Socket( "localhost", folder.port ) )
        {
            // A request on the second connection makes sure the server has taken it up before
            // sessions are counted.
            ask( second, "\t<Sync>\r\n\t</Sync>\r\n" );
            String answer = "";
            // connections that other tests closed may take a moment to end
            for( int i = 0; i < 50 && answer.split( "<Session>" ).length != 3; i++ )
            {
                Thread.sleep( 100 );
                answer = ask( first, "\t<Sessions>\r\n\t</Sessions>\r\n" );
            }
            assertEquals( answer, "<Response id=\"0\">\n\t<Status>\n\t\t0\n\t</Status>\n"
                + "\t<Session>\n\t</Session>\n\t<Session>\n\t</Session>\n", answer );
        }
    }
}
