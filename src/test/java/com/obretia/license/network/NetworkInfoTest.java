/*
 * Checks MAC collection and the handling of a missing Path entry, each against a TestFolder made
 * current with use(). One test collects MACs and expects the first hash handed out after advance()
 * to be ETH0's ID. The other saves a server.cfg that holds only a port, then reloads it.
 */
package com.obretia.license.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obretia.license.TestFolder;
import com.obretia.license.server.ServerConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * NetworkInfo over the test folder's ifconfig listing, and the Path entry it is found by.
 */
public class NetworkInfoTest
{
    @Test
    public void collectMacCachesTheFirstMacsHash() throws Exception
    {
        new TestFolder().use();
        // NetworkInfo keeps its cache in static state, so it is cleared first so that a hash
        // cached by an earlier test in this JVM cannot decide the assertion.
        NetworkInfo.reset();
        NetworkInfo.collectMac();
        assertTrue( NetworkInfo.hasCachedHash() );
        NetworkInfo.advance();
        assertEquals( TestFolder.id( TestFolder.ETH0 ), NetworkInfo.nextHash() );
    }

    @Test
    public void savingWithoutPathKeepsItUnset() throws Exception
    {
        TestFolder folder = new TestFolder();
        folder.write( "server.cfg", "Port=17000;\r\n" );
        folder.use();
        new ServerConfig().save();
        String saved = new String( Files.readAllBytes( new File( folder.root, "server.cfg" ).toPath() ) );
        // Passing the file text as the message shows what was written if a Path entry appears.
        assertTrue( saved, !saved.contains( "Path" ) );
        new ServerConfig().load();
        assertNull( ServerConfig.getPath() );
    }
}
