package com.obretia.license;

import com.obretia.license.core.ProductIdManager;
import com.obretia.license.network.NetworkInfo;
import com.obretia.license.server.LicenseServer;
import com.obretia.license.server.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * An installation in a temporary folder: bin/ (the base path), server.cfg, licenses/ and an
 * ifconfig that prints an old-style listing of two interfaces.
 */
public class TestFolder
{
    public static final String ETH0 = "00:0C:29:3E:5B:11";
    public static final String ETH1 = "00:0C:29:3E:5B:22";

    public final File root;
    public final File bin;
    public final int port;

    public TestFolder() throws IOException
    {
        root = Files.createTempDirectory( "nmslm" ).toFile();
        bin = new File( root, "bin" );
        bin.mkdir();
        port = freePort();
        File ifconfig = write( "ifconfig", "#!/bin/sh\ncat <<'END'\n"
            + "eth0      Link encap:Ethernet  HWaddr " + ETH0 + "  \n"
            + "          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1\n\n"
            + "eth1      Link encap:Ethernet  HWaddr " + ETH1 + "  \n"
            + "          UP BROADCAST MULTICAST  MTU:1500  Metric:1\n\nEND\n" );
        ifconfig.setExecutable( true );
        write( "server.cfg", "Port=" + port + ";\r\nPath=" + root + "/;\r\n" );
    }

    public static int freePort() throws IOException
    {
        try( ServerSocket s = new ServerSocket( 0 ) )
        {
            return s.getLocalPort();
        }
    }

    /** @return the id (without prefix) that NetworkInfo makes of a MAC of the listing */
    public static String id( String mac )
    {
        Vector macs = new Vector();
        macs.add( mac.toLowerCase() );
        return NetworkInfo.md5All( macs ).get( 0 ).toString();
    }

    public File write( String name, String text ) throws IOException
    {
        File f = new File( root, name );
        f.getParentFile().mkdirs();
        Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return f;
    }

    /**
     * Writes a license file of one product license.
     * @param productId the ProductId attribute, none when <code>null</code>
     * @param features feature names and units, in pairs
     * @return its path
     */
    public String license( String name, String productId, String product, String version,
                           String... features ) throws IOException
    {
        String text = "<License" + ( productId == null ? "" : " ProductId=\"" + productId + "\"" )
            + ">\n  <ProductLicense>\n    <Name>" + product + " board</Name> <Product>" + product
            + "</Product> <Version>" + version + "</Version>\n    <Components>\n";
        for( int i = 0; i < features.length; i += 2 )
            text += "      <Component> <Feature>" + features[ i ] + "</Feature> <Units>"
                + features[ i + 1 ] + "</Units> </Component>\n";
        return write( name, text + "    </Components>\n  </ProductLicense>\n</License>\n" ).getPath();
    }

    /** A license of CG6000 2.2, Voice 10 and Fax 4, made for eth0 */
    public String voiceLicense() throws IOException
    {
        return license( "voice.lcs", ProductIdManager.getPrefix() + id( ETH0 ), "CG6000", "2.2",
                        "Voice", "10", "Fax", "4" );
    }

    /** @return the command that runs a main class in a child JVM on this folder */
    private Vector command( String mainClass, String... args )
    {
        Vector command = new Vector();
        command.add( System.getProperty( "java.home" ) + "/bin/java" );
        command.add( "-Dnmslm.basepath=" + bin );
        command.add( "-Dnmslm.broadcasthost=127.0.0.1" );
        command.add( "-cp" );
        command.add( System.getProperty( "java.class.path" ) );
        command.add( mainClass );
        for( String arg : args )
            command.add( arg );
        return command;
    }

    /** Runs a main class in a child JVM on this folder and returns what it printed. */
    public String run( String mainClass, String input, String... args ) throws Exception
    {
        File log = new File( root, "run.log" );
        Process p = new ProcessBuilder( command( mainClass, args ) ).redirectErrorStream( true )
            .redirectOutput( log ).start();
        // all at once, as piped, then the end of input
        try( OutputStream in = p.getOutputStream() )
        {
            in.write( input.getBytes( StandardCharsets.UTF_8 ) );
        }
        // one that never ends is stopped, and shows what it printed till then
        if( !p.waitFor( 60, TimeUnit.SECONDS ) )
            p.destroyForcibly().waitFor();
        return new String( Files.readAllBytes( log.toPath() ), StandardCharsets.UTF_8 );
    }

    /** Starts the license server of this folder in a child JVM; its output goes to server.log. */
    public Process server() throws Exception
    {
        Process p = new ProcessBuilder( command( "com.obretia.license.server.LicenseServer" ) )
            .redirectErrorStream( true ).redirectOutput( new File( root, "server.log" ) ).start();
        awaitServer();
        return p;
    }

    /** Runs the tool's console through its launcher: <code>nmslm_tool -c args</code>. */
    public String tool( String input, String... args ) throws Exception
    {
        String[] all = new String[ args.length + 1 ];
        all[ 0 ] = "-c";
        System.arraycopy( args, 0, all, 1, args.length );
        return run( "com.obretia.license.servertool.ManagerFrame", input, all );
    }

    /** Makes this folder the installation of this JVM. */
    public void use()
    {
        System.setProperty( "nmslm.basepath", bin.getPath() );
        new ServerConfig().load();
    }

    /** Starts the license server of this folder in this JVM and waits until it listens. */
    public void startServer() throws Exception
    {
        use();
        Thread server = new Thread( () -> {
            try
            {
                LicenseServer.main( new String[ 0 ] );
            }
            catch( IOException e )
            {
                throw new RuntimeException( e );
            }
        } );
        server.setDaemon( true );
        server.start();
        awaitServer();
    }

    private void awaitServer() throws Exception
    {
        for( int i = 0; i < 100; i++ )
        {
            try( Socket s = new Socket( "localhost", port ) )
            {
                return;
            }
            catch( IOException e )
            {
                Thread.sleep( 100 );
            }
        }
        throw new IOException( "the license server did not start" );
    }
}
