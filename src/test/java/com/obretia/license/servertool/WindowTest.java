/*
 * Drives the Swing window, the deployment window and the interface dialog against a license server
 * started in this JVM. Before the tests, the ETH0 product ID is set and the voice license is
 * deployed through a LicenseManager that all the tests share. Components are built on the event
 * thread with invokeAndWait, and the results come out through one-element arrays because lambdas
 * capture only effectively final locals. tree() flattens the license tree into indented text, and
 * find() locates components, so the checks need no screen interaction. The product ID is static
 * shared state, so the dialog test puts it back to ETH0.
 */
package com.obretia.license.servertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obretia.license.TestFolder;
import com.obretia.license.core.ProductIdManager;
import com.obretia.license.manager.LicenseManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window, its deployment window and its interface dialog, with a license server running
 * (needs an X display: run under xvfb-run).
 */
public class WindowTest
{
    private static TestFolder folder;
    private static LicenseManager manager = new LicenseManager();

    @BeforeClass
    public static void startServer() throws Exception
    {
        folder = new TestFolder();
        folder.startServer();
        // The window's connections go to this port.
        ManagerFrame.serverPort = folder.port;
        ProductIdManager.setProductId( TestFolder.id( TestFolder.ETH0 ) );
        manager.deploy( folder.voiceLicense(), false );
    }

    /** @return the text of the tree: one line per node, indented by depth */
    private static String tree( ManagerFrame frame )
    {
        String text = "";
        Enumeration nodes = frame.licensePanel.rootNode.preorderEnumeration();
        while( nodes.hasMoreElements() )
        {
            DefaultMutableTreeNode node = ( DefaultMutableTreeNode )nodes.nextElement();
            // Each depth level adds two spaces (a node at depth 2 gets four), and trim() removes
            // padding in the node text, so the expected strings hold only this indentation.
            text += "  ".repeat( node.getLevel() ) + node.getUserObject().toString().trim() + "\n";
        }
        return text;
    }

    /** @return the first component of the type in the container */
    private static < T > T find( Container container, Class< T > type, String text )
    {
        for( Component c : container.getComponents() )
        {
            // The cast to AbstractButton happens only when text is given, so a text may be passed
            // only for button types; with null, any instance of the type matches.
            if( type.isInstance( c ) && ( text == null || text.equals( ( ( AbstractButton )c ).getText() ) ) )
                return type.cast( c );
            // The search is depth-first in component order; a matching subtree is searched a
            // second time to return its result.
            if( c instanceof Container && find( ( Container )c, type, text ) != null )
                return find( ( Container )c, type, text );
        }
        return null;
    }

    @Test( timeout = 30000 )
    public void windowShowsTheDeployedLicenseAndItsUnits() throws Exception
    {
        ManagerFrame[] frame = new ManagerFrame[ 1 ];
        SwingUtilities.invokeAndWait( () -> {
            frame[ 0 ] = new ManagerFrame( manager );
            frame[ 0 ].refresh();
        } );
        // invokeAndWait has returned, so the tree built by refresh() is complete when it is read
        // here.
        String tree = tree( frame[ 0 ] );
        assertTrue( tree, tree.contains( "Licenses\n  Session 1\n    No license granted\n" ) );
        assertTrue( tree, tree.contains( "  CG6000 board\n    Product : CG6000\n    Version : 2.2\n"
            + "    Voice\n      Units granted : 0\n      Units available : 10\n"
            + "    Fax\n      Units granted : 0\n      Units available : 4\n" ) );
        frame[ 0 ].dispose();
    }

    @Test( timeout = 30000 )
    public void deployFrameDeploysAListedFile() throws Exception
    {
        String path = folder.license( "data.lcs", ProductIdManager.getPrefix() + TestFolder.id( TestFolder.ETH0 ),
                                      "CG3000", "1.1", "Data", "6" );
        ManagerFrame[] frame = new ManagerFrame[ 1 ];
        DeployFrame[] deploy = new DeployFrame[ 1 ];
        SwingUtilities.invokeAndWait( () -> {
            frame[ 0 ] = new ManagerFrame( manager );
            frame[ 0 ].refresh();
            frame[ 0 ].openDeployFrame();
            // The deployment window is taken as the last entry of Frame.getFrames(), which is
            // taken to be the one openDeployFrame() just created.
            deploy[ 0 ] = ( DeployFrame )java.awt.Frame.getFrames()[ java.awt.Frame.getFrames().length - 1 ];
            // Filling names and paths directly, then setting the list data from names, makes index
            // 0 stand for data.lcs without a file chooser.
            deploy[ 0 ].names.add( "data.lcs" );
            deploy[ 0 ].paths.add( path );
            find( deploy[ 0 ].getContentPane(), JList.class, null ).setListData( deploy[ 0 ].names );
            find( deploy[ 0 ].getContentPane(), JList.class, null ).setSelectedIndex( 0 );
            // doClick() runs the deployment on the event thread, inside this invokeAndWait, so its
            // effects are visible once the call returns.
            find( deploy[ 0 ].getContentPane(), AbstractButton.class, "Deploy" ).doClick();
        } );
        String tree = tree( frame[ 0 ] );
        assertTrue( tree, tree.contains( "  CG3000 board\n    Product : CG3000\n    Version : 1.1\n"
            + "    Data\n      Units granted : 0\n      Units available : 6\n" ) );
        // After deploying, the main window is enabled again and the deployment window is disposed.
        assertTrue( frame[ 0 ].isEnabled() );
        assertTrue( !deploy[ 0 ].isDisplayable() );
        frame[ 0 ].dispose();
    }

    @Test( timeout = 30000 )
    public void interfaceDialogSelectsTheCurrentProductId() throws Exception
    {
        // With ETH1 current, the dialog should select the second interface; ETH0 is set again at
        // the end for the other tests.
        ProductIdManager.setProductId( TestFolder.id( TestFolder.ETH1 ) );
        NetworkInterfaceDialog[] dialog = new NetworkInterfaceDialog[ 1 ];
        SwingUtilities.invokeAndWait( () -> dialog[ 0 ] = new NetworkInterfaceDialog( null, manager ) );
        JList list = find( dialog[ 0 ].getContentPane(), JList.class, null );
        assertEquals( 2, list.getModel().getSize() );
        assertEquals( "eth0 eth1", list.getModel().getElementAt( 0 ) + " " + list.getModel().getElementAt( 1 ) );
        assertEquals( 1, list.getSelectedIndex() );
        assertEquals( ProductIdManager.getPrefix() + TestFolder.id( TestFolder.ETH1 ),
                      find( dialog[ 0 ].getContentPane(), JTextField.class, null ).getText() );
        ProductIdManager.setProductId( TestFolder.id( TestFolder.ETH0 ) );
        dialog[ 0 ].dispose();
    }
}
