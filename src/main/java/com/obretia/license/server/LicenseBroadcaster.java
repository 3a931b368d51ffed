package com.obretia.license.server;

import com.obretia.license.core.ProductIdManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used by server to broadcast a request on the network and send
 * the server details when a request is received.
 */
public class LicenseBroadcaster implements Runnable
{
    // Socket we use to sent and receive packets
    DatagramSocket socket = null;

    // current instance of <code>LicenseServerState</code>
    LicenseServerState licenseCheck = null;

    /**
     * One timer thread runs every timeout task; new Timer() starts a non-daemon thread, which
     * stays alive until the timer is cancelled.
     */
    Timer timer = new Timer();

    //broadcast timeout task
    TimerTask pendingTask = null;

    // Message templates
    private final static String requestTemplate = new StringBuffer().append
        (MessageTags.REQUEST_TAG + "\r\n\t" + MessageTags.SERVER_OPEN_TAG + "\r\n\t" + MessageTags.SERVER_CLOSE_TAG +
         "\r\n" + MessageTags.REQUEST_TAG + "\r\n").toString();

    /**
     * Replies are built as replyPrefix + identity + replySuffix, and replyPattern embeds these
     * same strings, so any change to the reply layout also changes what run() accepts as a
     * response.
     */
    private final static String replyPrefix = new StringBuffer().append
        (MessageTags.RESPONSE_OPEN_TAG +
         ">\r\n\t" + MessageTags.SERVER_OPEN_TAG + "\r\n\t\t" + MessageTags.ID_OPEN_TAG + "\r\n\t\t\t").toString();

    private final static String replySuffix = new StringBuffer().append
        ("\r\n\t\t" + MessageTags.ID_CLOSE_TAG + "\r\n\t" +
         MessageTags.SERVER_CLOSE_TAG + "\r\n" + MessageTags.RESPONSE_CLOSE_TAG + "\r\n").toString();

    /**
     * Group 1 captures the identity: two 4-digit lowercase hex blocks, each followed by '-', then
     * four more blocks with optional hyphens. "0a1b-2c3d-4e5f-6a7b-8c9d-0e1f" and
     * "0a1b-2c3d-4e5f6a7b8c9d0e1f" both match; uppercase hex does not.
     */
    private final static String replyPattern = new StringBuffer().append
        (replyPrefix + "(([0-9a-f]{4}-){2}(([0-9a-f]{4}-?){4}))" +
         replySuffix).toString();

    /** Time to wait for responses in milliseconds */
    public final static int scheduleDelay = 1000;
    public final static int broadcastInterval = 60000;

    /**
     * Constructs a new <code>LicenseBroadcaster</code>.
     *
     * @param licenseCheck The current instance of <code>LicenseServerState</code>
     */
    LicenseBroadcaster( LicenseServerState licenseCheck )
    {
        this.licenseCheck = licenseCheck;

        // try to bind to the server port to listen for requests
        try
        {
            // The same socket receives requests and responses and also sends broadcasts, so it
            // binds to the configured port; the configuration must be loaded before this
            // constructor runs.
            socket = new DatagramSocket( ServerConfig.getPort() );
            // Needed to send to a broadcast address such as 255.255.255.255.
            socket.setBroadcast( true );
        }
        catch( SocketException se )
        {
            // ignored; the socket stays unset
        }
    }

    /** Listens for requests and responds. This method is a thread. */
    public void run()
    {
        // sets up a packet to receive request
        byte[] buffer = new byte[2048];
        // Datagrams longer than 2048 bytes are cut to the buffer size.
        Arrays.fill( buffer, ( byte )0 );
        DatagramPacket packet = new DatagramPacket( buffer, buffer.length );

        // try to listen for requests
        while( true )
        {
            try
            {
                // wait for a client request
                socket.receive( packet );

                // get request message
                String message = new String( buffer, 0, packet.getLength() );

                // if request, send back to requestor server info
                if( message.indexOf( MessageTags.REQUEST_TAG ) == 0 )
                {
                    // A request must start with REQUEST_TAG and also contain SERVER_OPEN_TAG;
                    // other messages starting with REQUEST_TAG are dropped.
                    if( message.indexOf( MessageTags.SERVER_OPEN_TAG ) >= 0 )
                    {
                        // The reply goes to the sender's source address and port, not to the
                        // broadcast port.
                        replyToRequest( packet.getAddress().getHostAddress(),
                                        packet.getPort() );
                    }
                }

                // if a response carries our own id, mark it and cancel the timeout
                else if( message.indexOf( MessageTags.RESPONSE_OPEN_TAG ) == 0 )
                {
                    Pattern pattern = Pattern.compile( replyPattern );

                    Matcher matcher = pattern.matcher( message );

                    // matches() requires the whole datagram to fit the pattern, including the
                    // trailing CRLF of replySuffix. The captured identity must equal the id prefix
                    // plus licenseCheck.getId() exactly.
                    if( matcher.matches()
                        && ( new StringBuffer().append
                             ( ProductIdManager.getPrefix() ).append
                             ( licenseCheck.getId() ).toString() )
                        .equals( matcher.group( 1 ) ) )
                    {
                        licenseCheck.setResponseReceived( true );

                        // Cancelling stops the pending timeout from later resetting the flag to
                        // false after this match.
                        if( pendingTask != null )
                        {
                            pendingTask.cancel();
                            pendingTask = null;
                        }
                    }
                }

                // cleanup for next packet
                Arrays.fill( buffer, ( byte )0 );
                // receive() shrinks the packet length to the datagram just read; without this
                // reset the next datagram would be cut to that size.
                packet.setLength( buffer.length );
            }

            // timed out waiting for a request
            catch( SocketTimeoutException ste )
            {
                // ignore and go around again for next iteration
            }

            // unable to receive client request
            catch( IOException ioe )
            {}
        }
    }

    /** This method broadcasts a request to the receiver defined by system
     * properties. If not defined then it uses the server port and broadcasts
     * to everyone on the local network.
     *
     * @exception UnknownHostException if the broadcast host cannot be resolved
     * @exception IOException if the packet cannot be sent
     */
    public void broadcast() throws UnknownHostException, IOException
    {
        // sets up values for broadcast address and port (from system
        // properties) if they exist

        String host = "255.255.255.255";
        // Defaults to the listening port, so servers listening on the same port receive the
        // request.
        int port = ServerConfig.getPort();

        if( System.getProperty( "nmslm.broadcasthost" ) != null )
        {
            host = System.getProperty( "nmslm.broadcasthost" );
        }

        if( System.getProperty( "nmslm.broadcastport" ) != null )
        {
            // A non-numeric nmslm.broadcastport throws NumberFormatException, which is not among
            // the declared exceptions.
            port = Integer.parseInt
                ( System.getProperty( "nmslm.broadcastport" ) );
        }

        // if the broadcast is being done, cancel it and start another one...
        if( pendingTask != null )
        {
            // Only the newest timeout may fire; an older one left active could mark the new round
            // as unanswered.
            pendingTask.cancel();
        }

        pendingTask = new TimeoutTask( this, licenseCheck );
        // The timeout is scheduled before the packet is sent, so a fast response finds pendingTask
        // set and can cancel it. Each round has scheduleDelay (1000 ms) to be answered.
        timer.schedule( pendingTask, scheduleDelay );

        // and send the client request
        sendPacket( requestTemplate, host, port );
    }

    /** This method sends request packets for both client and server broadcast
     *  messages.
     *
     * @param data        The message to be sent
     * @param host        The hostname on the network to which to send the
     *                    packet
     * @param port        The port number on the host to which to send the packet
     * @throws UnknownHostException
     * @throws IOException */
    private void sendPacket( String data, String host, int port )
        throws UnknownHostException, IOException
    {
        // Encoded with the platform default charset, the same one run() uses to decode.
        byte[] bytes = data.getBytes();
        // Accepts a host name or a literal address; a name that cannot be resolved throws
        // UnknownHostException.
        InetAddress byName = InetAddress.getByName( host );
        DatagramPacket packet = new DatagramPacket
            ( bytes, bytes.length, byName, port );
        socket.send( packet );
    }

    /** This method replies to the incoming client broadcast message.
     *
     * @param address    Hostname of the message sender
     * @param port       Port number to send the reply to
     * @throws IOException */
    private void replyToRequest( String address, int port ) throws IOException
    {
        // Requests are answered only while licenseCheck allows replies; otherwise they are dropped
        // without notice.
        if( licenseCheck.canReply() )
        {
            String identity = new StringBuffer().append
                (ProductIdManager.getPrefix()).append
                (ProductIdManager.getProductId()).toString();

            // When the alternate id is used it replaces the primary id; the prefix stays the same.
            if( licenseCheck.usesAlternateId() )
            {
                identity = new StringBuffer().append
                    ( ProductIdManager.getPrefix() ).append
                    ( ProductIdManager.getAlternateId() ).toString();
            }

            sendPacket
                ( new StringBuffer().append
                  ( replyPrefix ).append
                  ( identity ).append
                  ( replySuffix ).toString(), address, port );
        }
    }


    /** This class marks that no response was received once the timeout
     * occurs. */
    private static class TimeoutTask extends TimerTask
    {
        // Broadcaster this task is associated with
        private final LicenseBroadcaster broadcaster;

        LicenseServerState callback = null;

        public TimeoutTask( LicenseBroadcaster broadcaster, LicenseServerState callback )
        {
            this.broadcaster = broadcaster;
            this.callback = callback;
        }

        public void run()
        {
            // Runs on the timer thread after scheduleDelay, unless a matching response or a newer
            // broadcast cancels it first.
            callback.setResponseReceived( false );
        }
    }
}
