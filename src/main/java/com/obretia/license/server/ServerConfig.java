package com.obretia.license.server;

import com.obretia.license.core.LicensePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class is used to hold  <code>server.cfg</code>
 * configuration information and to load that configuration information
 * from the file.
 */
public class ServerConfig
{
    // configured path
    private static String path = null;

    // --- constants -------------------------------------------------------

    /** Default port number to communicate with */
    private static final int defaultPort = 16000;

    /** Default requests tracing switch */
    private static final boolean defaultTraceRequest = false;

    /** Default responses tracing switch */
    private static final boolean defaultTraceResponse = false;

    /** Default state tracing switch */
    private static final boolean defaultTraceState = false;

    /** Default switch to determine must server check for reconnection */
    private static final boolean defaultWaitReconnect = false;

    /** Default switch to determine must server check for productId
     * conflicts.
     */
    private static final boolean defaultCheckProductIdConflict = true;

     /** Default switch to determine must server go into standbyMode.
     */
    private static final boolean defaultStandbyMode = true;

    // --- class variables -------------------------------------------------

    /** Current server port number */
    private static int port = defaultPort;

    /** Current requests tracing status */
    private static boolean traceRequest = defaultTraceRequest;

    /** Current responses tracing status */
    private static boolean traceResponse = defaultTraceResponse;

    /** Current state tracing status */
    private static boolean traceState = defaultTraceState;

    /** Switch to determine must server check for reconnection */
    private static boolean waitReconnect = defaultWaitReconnect;

    /** Debug switch, read from the <code>nmslm.debug</code> system
     * property.*/
    private static boolean debug = false;

    /** Switch to determine must server check for productId conflicts.
     */
    private static boolean checkProductIdConflict =
        defaultCheckProductIdConflict;

    private static boolean standbyMode = defaultStandbyMode;

    // --- configuration tag literals --------------------------------------

    /** Port number literal */
    private static final String portKey = "Port";

    /** Requests tracing switch literal */
    private static final String traceRequestKey = "TraceRequest";

    /** Results tracing switch literal */
    private static final String traceResponseKey = "TraceResponse";

    /** State tracing switch literal */
    private static final String traceStateKey = "TraceState";

    /** Switch to determine must server check for reconnection */
    private static final String waitReconnectKey = "WaitReconnect";

    /** Switch to determine must server check for productId conflicts.
     */
    private static final String checkProductIdConflictKey =
        "CheckProductIdConflict";
    private static final String standbyModeKey = "StandbyMode";

    /** Configuration path literal */
    private static final String pathKey = "Path";

    /**
     * Platform separator used to join the configuration path: "/" on Unix-like systems, "\" on
     * Windows.
     */
    private static final String fileSeparator =
        System.getProperty( "file.separator" );

    /** Configuration file name literal */
    private static final String configFileName = "server.cfg";

    /** Loads configuration from a file. */
    public boolean load()
    {
        // Applies the Port entry; loadWithoutPort skips it.
        return loadFile( true );
    }

    /**
     * Loads configuration from a file.
     * @param loadPortNumber whether the port entry is applied
     */
    public boolean loadFile( boolean loadPortNumber )
    {
        // locates the configuration file in the directory of the base path
        String path = new File( LicensePaths.getBasePath() ).getParent();

        // creates a new instance of a file
        File f = new File( path + fileSeparator + configFileName );

        // Re-read from the system property on every load, not from the file; only the value
        // "true", in any case, turns it on.
        debug = Boolean.getBoolean( "nmslm.debug" );

        // attempts to read configuration information from the file
        int bufferLength = 1024 / 8;
        // The file lives in the parent directory of the base path, so a base path of /opt/lm/bin
        // gives /opt/lm/server.cfg.
        try
        {
            // The file is read in 128-character chunks and joined into one string.
            char[] buffer = new char[ bufferLength ];
            String text = new String( "" );
            FileReader fr = new FileReader( f );

            // all of the file is extracted and put into one string
            int chars = fr.read( buffer );
            // read() returns -1 for an empty file; this guard leaves the text empty, so nothing is
            // parsed.
            if( chars > 0 )
                text += new String( buffer, 0, chars );
            while( fr.ready() )
            {
                chars = fr.read( buffer );
                text += new String( buffer, 0, chars );
            }
            fr.close();

            // the text fetched from the file is interpreted
            parseConfig( text, loadPortNumber );
        }
        catch( FileNotFoundException fnfe )
        {
            // A missing file returns false and leaves every setting at its current value.
            return false;
        }
        catch( IOException ioe )
        {
            // A read error also returns false before parsing starts, so no setting changes.
            return false;
        }
        return true;
    }

    /** Saves configuration to a file. */
    public void save() throws IOException
    {
        // Only Port, the three trace switches and, off Windows, a known Path are written. WaitReconnect,
        // CheckProductIdConflict and StandbyMode are not saved, so a later load leaves them at
        // their in-memory values.
        String text = new String("");

        // the operating system name decides whether the path entry is stored
        String osName = System.getProperty("os.name").toLowerCase();

        //port information
        text += portKey + "=" + ServerConfig.getPort() + ";" + "\r\n";

        // tracing information
        text += traceRequestKey + "=" + Boolean.toString(
            ServerConfig.isTraceRequest() ) + ";" + "\r\n";
        text += traceResponseKey + "=" + Boolean.toString(
            ServerConfig.isTraceResponse() ) + ";" + "\r\n";
        text += traceStateKey + "=" + Boolean.toString(
            ServerConfig.isTraceState() ) + ";" + "\r\n";

       // If we not running a win32 operating system store the path entry.
        if (osName.indexOf("windows") == -1 && ServerConfig.getPath() != null)
            text += pathKey + "=" + ServerConfig.getPath() + ";" + "\r\n";

        // computes server.cfg path
        String path = new File( LicensePaths.getBasePath() ).getParent();

        // creates server.cfg file
        File f = new File( path + fileSeparator + configFileName );

        // writes content to the file
        FileWriter fw = new FileWriter( f );

        // FileWriter replaces the whole file and writes in the platform default charset.
        fw.write( text );
        fw.flush();
        fw.close();
    }

    /** Loads configuration from a file without the port entry. */
    public void loadWithoutPort()
    {
        // The result is discarded; the in-memory port is kept even if the file names another one.
        loadFile( false );
    }

    /** Parses configuration information.
     *  @param s Configuration text fetched from the file */
    private void parseText( String s )
    {
        parseConfig( s, true );
    }

    /** Parses configuration information.
     *  @param s Configuration text fetched from the file */
    private void parseConfig( String s, boolean loadPortNumber )
    {
        // '=' and ';' are delimiters along with whitespace, so "Port=16000;" and "Port = 16000 ;"
        // give the same tokens. A value cannot contain any of these characters, so a Path with a
        // space keeps only its first word.
        StringTokenizer st = new StringTokenizer( s, " \t\n\r\f=;" );
        try
        {
            // Keys are matched case-sensitively. Boolean values other than "true", in any case,
            // read as false.
            while( st.hasMoreTokens() )
            {
                String key = st.nextToken();
                // When loadPortNumber is false, no branch matches "Port", so its value is read as
                // the next key and skipped. Unknown keys and their values are skipped the same
                // way.
                if( key.equals( portKey ) &&
                    loadPortNumber )
                    setPort( Integer.valueOf( st.nextToken() )
                             .intValue() );
                else if( key.equals( traceRequestKey ) )
                    setTraceRequest( Boolean.valueOf( st.nextToken() )
                                     .booleanValue() );
                else if( key.equals( traceResponseKey ) )
                    setTraceResponse( Boolean.valueOf( st.nextToken() )
                                      .booleanValue() );
                else if( key.equals( traceStateKey ) )
                    setTraceState( Boolean.valueOf( st.nextToken() )
                                   .booleanValue() );
                else if( key.equals( pathKey ) )
                    setPath( st.nextToken() );
                else if( key.equals( waitReconnectKey ) )
                    setWaitReconnect
                        ( Boolean.valueOf( st.nextToken() ).booleanValue() );
                else if( key.equals( checkProductIdConflictKey ) )
                    setCheckProductIdConflict
                        ( Boolean.valueOf( st.nextToken() ).booleanValue() );
                else if( key.equals( standbyModeKey ) )
                    setStandbyMode
                        ( Boolean.valueOf( st.nextToken() ).booleanValue() );
            }
        }
        catch( NumberFormatException nfe )
        {
            // A bad Port value resets every switch to its default, including entries already
            // parsed from the same file; Path is not reset.
            ServerConfig.resetDefaults();
        }
    }

    /** Resets configuration variables back to their default values */
    public static void resetDefaults()
    {
        // The setters are instance methods that write static fields, so this throwaway instance
        // changes the shared configuration.
        ServerConfig c = new ServerConfig();
        c.setPort( defaultPort );
        c.setTraceRequest( defaultTraceRequest );
        c.setTraceResponse( defaultTraceResponse );
        c.setTraceState( defaultTraceState );
        c.setWaitReconnect( defaultWaitReconnect );
        c.setCheckProductIdConflict( defaultCheckProductIdConflict );
        c.setStandbyMode( defaultStandbyMode );
    }

    /** Returns port number to communicate with
     *  @return port number */
    public static int getPort(){ return port; }

    /** Returns requests tracing switch
     *  @return requests tracing switch */
    public static boolean isTraceRequest()
    {
        return traceRequest;
    }

    /** Returns results tracing switch
     *  @return results tracing switch */
    public static boolean isTraceResponse()
    {
        return traceResponse;
    }

    /** Returns state tracing switch
     *  @return state tracing switch */
    public static boolean isTraceState()
    {
        return traceState;
    }

    /**
     * Returns the configured path.
     * @return configured path
     */
    public static String getPath()
    {
        return path;
    }

    /**
     * Returns switch to determine must server wait for reconnection
     * @return wait for reconnection switch
     */
    public static boolean isWaitReconnect()
    {
        return waitReconnect;
    }

    /**
     * Returns switch to determine must server check for productId conflicts
     * @return check for productId conflicts switch
     */
    public static boolean isCheckProductIdConflict()
    {
        return checkProductIdConflict;
    }

    public static boolean isStandbyMode(){ return standbyMode; }

    /**
     * Returns is debug switch on
     * @return <code>true</code> if debugging is on.
     */
    public static boolean isDebug()
    {
        return debug;
    }

    /** Sets port to communicate with
     *  @param port port number to communicate with */
    public void setPort( int port ){ this.port = port; }

    /** Sets requests tracing switch
     *  @param trace requests tracing switch */
    public void setTraceRequest( boolean trace )
    {
        this.traceRequest = trace;
    }

    /** Sets requests results switch
     *  @param trace sets requests results switch */
    public void setTraceResponse( boolean trace )
    {
        this.traceResponse = trace;
    }

    /** Sets state tracing switch
     *  @param trace state tracing switch */
    public void setTraceState( boolean trace )
    {
        this.traceState = trace;
    }

    /**
     * Sets the configured path
     * @param path configured path
     */
    public void setPath( String path )
    {
        this.path = path;
    }

    /**
     * Sets switch to determine must server check for reconnection
     * @param wait new switch value to determine must server check for reconnection
     */
    public void setWaitReconnect( boolean wait )
    {
        waitReconnect = wait;
    }

    /**
     * Sets switch to determine must server check for productId conflicts
     * @param check new switch value to determine must server check for
     * productId conflicts
     */
    public void setCheckProductIdConflict( boolean check )
    {
        checkProductIdConflict = check;
    }

    public void setStandbyMode(boolean flag){
        standbyMode = flag;
    }
}
