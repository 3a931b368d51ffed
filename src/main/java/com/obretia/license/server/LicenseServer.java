/*
 * Runs the license server. main loads the configuration and the installed license, starts the
 * discovery thread and a timer that broadcasts each interval, then accepts TCP connections forever
 * with one LicenseServer thread each. Each thread gathers lines up to a closing Request tag and
 * passes them to answer, which is synchronized on the class so Sync reloads and Units lookups
 * never interleave. The LicenseManager and the session Vector are static and shared by all
 * threads.
 */
package com.obretia.license.server;

import com.obretia.license.core.ProductIdManager;
import com.obretia.license.document.ComponentList;
import com.obretia.license.document.LicenseComponent;
import com.obretia.license.document.LicenseDocument;
import com.obretia.license.document.ProductLicense;
import com.obretia.license.manager.LicenseFile;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.manager.ProtocolTags;
import com.obretia.license.manager.ResponseParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The license server. It answers the Sync, Sessions and Units requests of the tool over TCP,
 * one thread per connection, and takes part in the discovery broadcast of
 * <code>LicenseBroadcaster</code>.
 */
public class LicenseServer implements Runnable
{
    /** The installed license */
    private static final LicenseManager license = new LicenseManager();

    /** Open connections, one session each */
    private static final Vector sessions = new Vector();

    /** Connection of this session */
    private final Socket socket;

    /**
     * One instance is made per accepted socket, and it owns that socket until run closes it.
     */
    LicenseServer( Socket socket )
    {
        this.socket = socket;
    }

    /** Loads server.cfg and the license, starts the discovery and serves the port. */
    public static void main( String[] args ) throws IOException
    {
        // Loaded first because loadLicense traces by its switches and LicenseServerState reads its
        // standby switches when created.
        new ServerConfig().load();
        // Sets the product ID before the broadcaster starts answering with getId.
        loadLicense();

        final LicenseBroadcaster broadcaster =
            new LicenseBroadcaster( new LicenseServerState() );
        new Thread( broadcaster ).start();
        // Delay 0 sends the first broadcast at once, then repeats every broadcastInterval
        // milliseconds; an IOException in one round is printed and later rounds still run.
        new Timer().schedule( new TimerTask()
        {
            public void run()
            {
                try
                {
                    broadcaster.broadcast();
                }
                catch( IOException ioe )
                {
                    System.out.println( "Broadcast failed: " + ioe.getMessage() );
                }
            }
        }, 0, LicenseBroadcaster.broadcastInterval );

        ServerSocket server = new ServerSocket( ServerConfig.getPort() );
        System.out.println( "License server listening on port " + ServerConfig.getPort() );
        while( true )
            new Thread( new LicenseServer( server.accept() ) ).start();
    }

    /** Reads requests up to their closing tag and writes one answer to each. */
    public void run()
    {
        // Registered before reading, so a Sessions request counts this connection while it is
        // open.
        sessions.add( this );
        try
        {
            BufferedReader in = new BufferedReader(
                new InputStreamReader( socket.getInputStream(), "UTF8" ) );
            Writer out = new OutputStreamWriter( socket.getOutputStream(), "UTF8" );
            String request = "";
            String line;
            while( ( line = in.readLine() ) != null )
            {
                request += line + "\r\n";
                // readLine strips line ends, so CRLF is added back; the buffer is answered and
                // cleared at each closing tag, allowing several requests per connection.
                if( line.trim().equals( ProtocolTags.REQUEST_CLOSE ) )
                {
                    trace( ServerConfig.isTraceRequest(), request );
                    String response = answer( request );
                    trace( ServerConfig.isTraceResponse(), response );
                    out.write( response );
                    out.flush();
                    request = "";
                }
            }
        }
        catch( IOException ioe )
        {
            // the tool went away
        }
        finally
        {
            // Done in finally so a connection ending by EOF or by IOException leaves the session
            // list either way.
            sessions.remove( this );
            try
            {
                socket.close();
            }
            catch( IOException ioe )
            {
            }
        }
    }

    /** @return the whole answer to one request */
    private static synchronized String answer( String request )
    {
        // Text between the first id=" and the next quote is echoed back, or 0 when absent; for
        // example <Request id="7"> gives 7.
        String id = ResponseParser.valueBetween( request, ProtocolTags.ID_ATTRIBUTE + "=\"", "\"" );
        // A request with none of the three tags, or a Units query with no license, keeps -1 and an
        // empty body.
        int status = -1;
        String body = "";
        try
        {
            // Substring checks run in the order Sync, Sessions, Units, so only the first tag found
            // is answered.
            if( request.indexOf( ProtocolTags.SYNC_OPEN ) >= 0 )
            {
                loadLicense();
                status = 0;
            }
            else if( request.indexOf( ProtocolTags.SESSIONS_OPEN ) >= 0 )
            {
                // this server grants no units, so the sessions hold no License blocks
                status = 0;
                // One empty Session element per open connection, the asking tool's own included.
                for( int i = 0; i < sessions.size(); i++ )
                    body += "\t" + ProtocolTags.SESSION_OPEN + "\r\n\t" + ProtocolTags.SESSION_CLOSE + "\r\n";
            }
            else if( request.indexOf( ProtocolTags.UNITS_OPEN ) >= 0 )
            {
                // Null values from missing tags never match in unitsOf, so they give -1.
                int units = unitsOf(
                    ResponseParser.valueBetween( request, ProtocolTags.PRODUCT_OPEN, ProtocolTags.PRODUCT_CLOSE ),
                    ResponseParser.valueBetween( request, ProtocolTags.FEATURE_OPEN, ProtocolTags.FEATURE_CLOSE ),
                    ResponseParser.valueBetween( request, ProtocolTags.VERSION_OPEN, ProtocolTags.VERSION_CLOSE ) );
                // Zero units is a success; only a negative result keeps the error status.
                if( units >= 0 )
                {
                    status = 0;
                    body = "\t" + ProtocolTags.UNITS_OPEN + "\r\n\t\t" + units + "\r\n\t"
                        + ProtocolTags.UNITS_CLOSE + "\r\n";
                }
            }
        }
        catch( RuntimeException re )
        {
            // a license or request it cannot read
            status = -1;
        }
        // Example for 5 units: Response id="0", then Status 0 and Units 5, each tag and value on
        // its own indented CRLF line.
        return MessageTags.RESPONSE_OPEN_TAG + " " + ProtocolTags.ID_ATTRIBUTE + "=\""
            + ( id == null ? "0" : id ) + "\">\r\n\t" + ProtocolTags.STATUS_OPEN + "\r\n\t\t"
            + status + "\r\n\t" + ProtocolTags.STATUS_CLOSE + "\r\n" + body
            + MessageTags.RESPONSE_CLOSE_TAG + "\r\n";
    }

    /** @return the licensed units of a feature, or -1 when it has no license */
    private static int unitsOf( String product, String feature, String version )
    {
        // With no loaded license the document is null, the loop is skipped and -1 is returned.
        LicenseFile file = license.getLicenseFile();
        LicenseDocument document = file == null ? null : file.getDocument();
        for( int i = 0; document != null && i < document.getProductLicenseCount(); i++ )
        {
            ProductLicense productLicense = document.getProductLicense( i );
            // Product and version must equal the trimmed file text exactly, and the first
            // component with the feature wins. Non-numeric Units throws NumberFormatException,
            // which answer turns into status -1.
            if( !productLicense.getProduct().getValue().equals( product )
                || !productLicense.getVersion().getValue().equals( version ) )
                continue;
            ComponentList components = productLicense.getComponents();
            for( int j = 0; j < components.getComponentCount(); j++ )
            {
                LicenseComponent component = components.getComponent( j );
                if( component.getFeature().getValue().equals( feature ) )
                    return component.getUnits().getIntValue();
            }
        }
        return -1;
    }

    /** Loads the installed license; without one, no product ID is set. */
    private static void loadLicense()
    {
        // LicenseManager.loadLicense sets the ID only when the file holds one, so with no file the
        // reset clears any earlier ID.
        LicenseFile file = license.loadLicense();
        if( file == null )
            ProductIdManager.reset();
        trace( ServerConfig.isTraceState(), file == null ? "No license loaded."
               : "License loaded: " + file.getDocument().getProductLicenseCount()
                 + " product license(s) for " + ProductIdManager.getPrefix() + ProductIdManager.getProductId() );
    }

    /** Prints the text when the trace switch is on. */
    private static void trace( boolean on, String text )
    {
        if( on )
            System.out.println( text );
    }
}
