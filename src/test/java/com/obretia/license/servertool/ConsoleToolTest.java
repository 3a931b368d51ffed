/*
 * Runs each console command as a child JVM through folder.tool(), which takes the text fed to
 * standard input and then the arguments, and returns what the tool printed. Each test uses a fresh
 * TestFolder, so deployed licenses and server.cfg do not carry over between tests. Tests that list
 * licenses first start a server process with folder.server() and destroy it in finally. The
 * expected product IDs are ETH0's and ETH1's IDs with the prefix, as the tool prints them.
 */
package com.obretia.license.servertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obretia.license.TestFolder;
import com.obretia.license.core.ProductIdManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The console commands, each run as "nmslm_tool -c ..." through the launcher in a child JVM.
 */
public class ConsoleToolTest
{
    /**
     * The tool prints product IDs with the prefix, so the expected strings carry it too.
     */
    private final String eth0 = ProductIdManager.getPrefix() + TestFolder.id( TestFolder.ETH0 );
    private final String eth1 = ProductIdManager.getPrefix() + TestFolder.id( TestFolder.ETH1 );

    @Test
    public void deployTakesTheProductIdFromTheFileAndListsItsFeatures() throws Exception
    {
        TestFolder folder = new TestFolder();
        // Destroying the server in finally stops the child process even when an assertion fails.
        Process server = folder.server();
        try
        {
            // A license file passed as the only argument is deployed, and the tool takes the
            // product ID from it.
            String out = folder.tool( "", folder.voiceLicense() );
            assertTrue( out, out.contains( "Using product ID: " + eth0 ) );
            assertTrue( out, out.contains( "Updating Server...\nUpdate complete." ) );

            out = folder.tool( "", "-l" );
            assertTrue( out, out.contains( "Current product ID: " + eth0 ) );
            assertTrue( out, out.contains( "Licenses\n  Session 1\n    No license granted\n" ) );
            // (?s) lets .* match across lines, and \s+ absorbs whatever indentation the tree
            // listing uses.
            assertTrue( out, out.matches( "(?s).*CG6000 board\\s+Product : CG6000\\s+Version : 2.2\\s+"
                + "Voice\\s+Units granted : 0\\s+Units available : 10\\s+"
                + "Fax\\s+Units granted : 0\\s+Units available : 4.*" ) );
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void evaluationLicenseDeploysWithoutProductId() throws Exception
    {
        TestFolder folder = new TestFolder();
        // A null product ID gives an evaluation license, which -d deploys before any server is
        // running.
        String path = folder.license( "demo-eval.lcs", null, "CG2000", "1.0", "Conference", "2" );
        String out = folder.tool( "", "-d", path );
        assertTrue( out, out.contains( "Deploying license " + path ) );

        Process server = folder.server();
        try
        {
            out = folder.tool( "", "-l" );
            assertFalse( out, out.contains( "Current product ID" ) );
            assertTrue( out, out.matches( "(?s).*Conference\\s+Units granted : 0\\s+Units available : 2.*" ) );
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void deployRefusesWhatItCannotInstall() throws Exception
    {
        TestFolder folder = new TestFolder();
        String voice = folder.voiceLicense();
        // The voice license is deployed first, so the later attempts to deploy it again hit the
        // overwrite prompt.
        folder.tool( "", voice );

        // A license made for ETH1 does not match the current ETH0 ID and is reported as possibly
        // incompatible.
        String other = folder.license( "other.lcs", eth1, "CG6500", "1.0", "Voice", "1" );
        assertTrue( folder.tool( "", other ).contains( "may not be compatible with your product ID" ) );

        String text = folder.write( "text.lcs", "not a license" ).getPath();
        assertTrue( folder.tool( "", text ).contains( "The file is not a valid license file:\n" + text ) );

        // Answering "n" to the overwrite prompt aborts the deployment.
        String out = folder.tool( "n\n", voice );
        assertTrue( out, out.contains( "is already deployed.\nDo you want to overwrite the file? (Y/N)" ) );
        assertTrue( out, out.contains( "Deployment of license file(s) aborted." ) );
        // no answer at all, the same
        out = folder.tool( "", voice );
        assertTrue( out, out.endsWith( "(Y/N)\nDeployment of license file(s) aborted.\n" ) );

        // answered yes, the product license is replaced
        String more = folder.license( "more.lcs", eth0, "CG6000", "2.2", "Voice", "30" );
        // "x" is neither yes nor no, so the tool asks again and "y" then overwrites; the installed
        // file has 30 units and no Fax, so it was replaced rather than merged.
        folder.tool( "x\ny\n", more );
        String installed = new String( Files.readAllBytes(
            new File( folder.root, "licenses/nmslm.lcs" ).toPath() ) );
        assertTrue( installed, installed.contains( "<Units>30</Units>" ) );
        assertFalse( installed, installed.contains( "Fax" ) );
    }

    @Test
    public void resetKeepsABackupAndForgetsTheProductId() throws Exception
    {
        TestFolder folder = new TestFolder();
        folder.tool( "", folder.voiceLicense() );
        // "-r y" confirms the reset; the backup file is named after the prefixed ETH0 ID.
        String out = folder.tool( "", "-r", "y" );
        assertTrue( out, out.contains( "A backup of your deployed licenses has been saved as:\n" + eth0 + ".lcs" ) );
        assertTrue( new File( folder.root, "licenses/" + eth0 + ".lcs" ).exists() );
        assertFalse( new File( folder.root, "licenses/nmslm.lcs" ).exists() );
        assertFalse( folder.tool( "", "-l" ).contains( "Current product ID" ) );
    }

    @Test
    public void helpAndInterfacesListTheProductIds() throws Exception
    {
        TestFolder folder = new TestFolder();
        // With no arguments, the tool prints its help text.
        String out = folder.tool( "" );
        assertTrue( out, out.contains( "Use 'nmslm_tool -c' with one of the following command:" ) );
        assertTrue( out, out.contains( "'-r y' to reset the product ID" ) );

        out = folder.tool( "", "-p" );
        assertTrue( out, out.contains( "Available Interfaces:\neth0\t (Product ID: " + eth0
            + ")\neth1\t (Product ID: " + eth1 + ")" ) );
    }

    @Test
    public void serverSettingsAreSavedAndChecked() throws Exception
    {
        TestFolder folder = new TestFolder();
        // Arguments after -s are port, request trace, response trace and trace state, in the order
        // the listing below prints them back.
        folder.tool( "", "-s", "17000", "true", "false", "true" );
        String out = folder.tool( "", "-s" );
        assertTrue( out, out.contains( "Server Port: 17000\nRequest trace enabled: true\n"
            + "Response trace enabled: false\nTrace state: true" ) );
        // the saved file keeps the interfaces' folder
        assertTrue( folder.tool( "", "-p" ).contains( "eth1\t (Product ID: " + eth1 + ")" ) );

        // Each bad input is refused: one argument, port 65536 (above 65535), and "yes" as a flag.
        // The final listing shows that none of them changed the saved settings.
        assertTrue( folder.tool( "", "-s", "1" ).contains( "Bad number of arguments." ) );
        assertTrue( folder.tool( "", "-s", "65536", "true", "true", "true" )
            .contains( "The server port entered is invalid." ) );
        assertTrue( folder.tool( "", "-s", "16000", "true", "yes", "true" )
            .contains( "The options were not valid. Use 'true' or 'false'." ) );
        assertTrue( folder.tool( "", "-s" ).contains( "Server Port: 17000" ) );
    }

    @Test
    public void interactiveMenuShowsAboutThenExits() throws Exception
    {
        TestFolder folder = new TestFolder();
        // "9" is not a menu choice and "6" shows About; a split into three parts means the About
        // text appears exactly twice.
        String out = folder.tool( "9\n6\n0\n", "-i" );
        assertTrue( out, out.contains( "NMSLM Console tool:\n1- Deploy a license" ) );
        assertEquals( out, 3, out.split( "NMS License Manager tool." ).length );
    }

    @Test
    public void menuReadsPipedAnswersToTheEndAndReportsAFailedSave() throws Exception
    {
        TestFolder folder = new TestFolder();
        File cfg = new File( folder.root, "server.cfg" );
        // A folder in place of server.cfg makes the save fail.
        cfg.delete();
        cfg.mkdir();
        // settings, save, back to the main menu, then the end of input
        String out = folder.tool( "2\n6\n0\n", "-i" );
        assertTrue( out, out.contains( "6- Save settings\n0- Exit menu\nA problem occured while saving settings." ) );
        // Three parts mean the main menu is shown twice, at the start and after leaving settings;
        // then the input runs out and the tool ends.
        assertEquals( out, 3, out.split( "NMSLM Console tool:" ).length );
    }

    @Test
    public void networkTraceNamesEachInterfaceAndKeepsTheSettings() throws Exception
    {
        TestFolder folder = new TestFolder();
        // Path points at the folder, and running NetworkInfo's main prints each interface with its
        // MAC and leaves the other entries in place.
        folder.write( "server.cfg", "Port=17000;\r\nTraceRequest=true;\r\nPath=" + folder.root + "/;\r\n" );
        String out = folder.run( "com.obretia.license.network.NetworkInfo", "" );
        assertEquals( "nic[0]=eth0 MAC=00:0c:29:3e:5b:11\nnic[1]=eth1 MAC=00:0c:29:3e:5b:22\n", out );
        String cfg = new String( Files.readAllBytes( new File( folder.root, "server.cfg" ).toPath() ) );
        assertTrue( cfg, cfg.contains( "Port=17000;" ) && cfg.contains( "TraceRequest=true;" ) );
    }
}
