/*
 * Runs LicenseBroadcaster threads on loopback ports and drives the standby decision through the
 * nmslm.broadcastport system property, which picks where a standby's broadcast goes. After
 * broadcast(), each test waits past scheduleDelay and then checks canReply(), the line printed to
 * System.out and, with discover(), whether the server answers a request. The prefixed product ID
 * is computed once for the class and is shared by all tests. Each test gets its own capture buffer
 * as System.out.
 */
package com.obretia.license.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obretia.license.TestFolder;
import com.obretia.license.core.ProductIdManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discovery between license servers on loopback: a server on standby stays on standby while an
 * active server with the same product ID answers its broadcast.
 */
public class DiscoveryTest
{
    /**
     * A discovery request; a broadcaster that can reply answers it with text containing the
     * prefixed product ID.
     */
    private static final String request = "<Request>\r\n\t<Server>\r\n\t</Server>\r\n<Request>\r\n";

    /**
     * Prefix plus ETH0's ID: the text the broadcasters print and answer with.
     */
    private static String productId;

    /**
     * JUnit makes a new instance for each test, so this buffer holds only the current test's
     * output, and the exact-equality checks on printed text depend on that.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void setUp() throws Exception
    {
        new TestFolder().use();
        // Every broadcaster in this class serves ETH0's ID, so the active and standby servers
        // conflict unless an answer carries another ID.
        ProductIdManager.setProductId( TestFolder.id( TestFolder.ETH0 ) );
        productId = ProductIdManager.getPrefix() + ProductIdManager.getProductId();
    }

    @Before
    public void capture()
    {
        // Autoflush pushes each printed line into the buffer before the assertions read it.
        System.setOut( new PrintStream( printed, true ) );
    }

    /** Starts a broadcaster on a free port; on standby as server.cfg's defaults say, or active. */
    private static LicenseBroadcaster start( boolean standby ) throws Exception
    {
        // LicenseBroadcaster is built without this config, so these settings reach it only through
        // state that ServerConfig instances share.
        ServerConfig config = new ServerConfig();
        config.setStandbyMode( standby );
        // A free port for each broadcaster lets the two servers of a test bind side by side.
        config.setPort( TestFolder.freePort() );
        LicenseBroadcaster broadcaster = new LicenseBroadcaster( new LicenseServerState() );
        Thread thread = new Thread( broadcaster );
        // As a daemon thread, the broadcaster's loop does not keep the JVM running after the tests
        // end.
        thread.setDaemon( true );
        thread.start();
        return broadcaster;
    }

    /** Sends a discovery request to the broadcaster and returns its answer, or null. */
    private static String discover( LicenseBroadcaster broadcaster ) throws Exception
    {
        try( DatagramSocket client = new DatagramSocket() )
        {
            // A server that stays silent makes receive() time out after 1.5 s, and that is turned
            // into the null result.
            client.setSoTimeout( 1500 );
            byte[] bytes = request.getBytes();
            client.send( new DatagramPacket( bytes, bytes.length, InetAddress.getByName( "127.0.0.1" ),
                                             broadcaster.socket.getLocalPort() ) );
            // Answers longer than 2048 bytes would be cut at that length.
            DatagramPacket answer = new DatagramPacket( new byte[ 2048 ], 2048 );
            client.receive( answer );
            return new String( answer.getData(), 0, answer.getLength() );
        }
        catch( SocketTimeoutException ste )
        {
            return null;
        }
    }

    @Test
    public void standbyServerStaysOnStandbyWhileAnActiveOneAnswers() throws Exception
    {
        LicenseBroadcaster active = start( false );
        LicenseBroadcaster standby = start( true );
        // The standby's broadcast goes to the active server's port, so the active server answers
        // it with the same product ID.
        System.setProperty( "nmslm.broadcastport", "" + active.socket.getLocalPort() );
        standby.broadcast();
        // The wait outlasts the scheduled decision by half a second, so the standby has already
        // chosen before the asserts run.
        Thread.sleep( LicenseBroadcaster.scheduleDelay + 500 );

        assertFalse( standby.licenseCheck.canReply() );
        assertEquals( "This server stands by for " + productId + "\n", printed.toString() );
        assertTrue( discover( active ).contains( productId ) );
        // A server on standby ignores requests, so discover() times out and gives null.
        assertEquals( null, discover( standby ) );
    }

    @Test
    public void standbyServerServesWhenNoneAnswers() throws Exception
    {
        LicenseBroadcaster standby = start( true );
        // it hears its own broadcast only
        System.setProperty( "nmslm.broadcastport", "" + standby.socket.getLocalPort() );
        standby.broadcast();
        Thread.sleep( LicenseBroadcaster.scheduleDelay + 500 );

        assertTrue( standby.licenseCheck.canReply() );
        assertEquals( "This server now serves " + productId + "\n", printed.toString() );
        assertTrue( discover( standby ).contains( productId ) );
    }

    @Test
    public void answerWithAnotherIdChangesNothing() throws Exception
    {
        LicenseBroadcaster standby = start( true );
        try( DatagramSocket other = new DatagramSocket() )
        {
            other.setSoTimeout( 1000 );
            System.setProperty( "nmslm.broadcastport", "" + other.getLocalPort() );
            standby.broadcast();
            DatagramPacket received = new DatagramPacket( new byte[ 2048 ], 2048 );
            other.receive( received );
            byte[] answer = ( "<Response>\r\n\t<Server>\r\n\t\t<Id>\r\n\t\t\t"
                + ProductIdManager.getPrefix() + "0000-0000-0000-0000"
                + "\r\n\t\t</Id>\r\n\t</Server>\r\n</Response>\r\n" ).getBytes();
            // Replying to the packet's source address reaches the standby's own socket.
            other.send( new DatagramPacket( answer, answer.length, received.getSocketAddress() ) );
        }
        Thread.sleep( LicenseBroadcaster.scheduleDelay + 500 );

        assertTrue( standby.licenseCheck.canReply() );
        assertEquals( "This server now serves " + productId + "\n", printed.toString() );
    }

    @Test
    public void withoutConflictCheckAServerStartsActive() throws Exception
    {
        // The setting is shared state, so finally restores it and later tests still run the
        // conflict check.
        new ServerConfig().setCheckProductIdConflict( false );
        try
        {
            // With the check off, even a server started on standby can reply at once, without any
            // broadcast or wait.
            assertTrue( start( true ).licenseCheck.canReply() );
        }
        finally
        {
            new ServerConfig().setCheckProductIdConflict( true );
        }
    }
}
