package com.obretia.license.servertool;

import com.obretia.license.document.LicenseComponent;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.document.LicenseDocument;
import com.obretia.license.document.ProductLicense;
import com.obretia.license.document.ComponentList;
import com.obretia.license.core.LicenseRecord;
import com.obretia.license.manager.SessionInfo;
import com.obretia.license.manager.ResponseParser;
import com.obretia.license.manager.ParsedResponse;
import com.obretia.license.manager.ProtocolTags;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * LicensePanel.java
 *
 * This class shows the user the licenses currently in the license server
 */
public class LicensePanel extends JPanel {

    /**
     * This border's title reads "Server Status" even though the panel shows the license tree.
     */
    TitledBorder statusBorder;

    JScrollPane treeScroll = null;

    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Licenses");

    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

    JTree tree = new JTree(treeModel);

    ManagerFrame parentFrame = null;


    /**
     * This just sets up the basics
     */
    public LicensePanel(ManagerFrame parent)  {
        parentFrame = parent;

        // The panel uses a null layout, so the scroll pane's bounds are the only thing that
        // positions it.
        setupPanel();

        treeScroll = new JScrollPane(tree);
        // Sits inside the 613x150 panel: 10 + 593 leaves a 10 px right margin, and 20 + 122 leaves
        // 8 px below.
        treeScroll.setBounds(new Rectangle(10,20,593, 122));
        add(treeScroll, null);
    }

    /**
     * Sets the border, bounds and layout of the panel
     */
    private void setupPanel() {
        statusBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148,145,140)),"Server Status");

        setBorder(statusBorder);
        setBounds(new Rectangle(10, 290, 613, 150));
        setLayout(null);
    }

    /**
     * This is the statusing method
     */
    public void refreshTree(LicenseManager source) throws Exception {

        int i,j;

        //try to set the information for the tree
        try {
            // The tree is rebuilt from scratch on every call, so old children are cleared first to
            // avoid duplicate nodes.
            rootNode.removeAllChildren();
            DefaultMutableTreeNode tempNode;
            LicenseDocument doc = source.loadLicense().getDocument();
            ComponentList list;

            // Only an IOException from this call reaches the handler below that disconnects;
            // fetchSessions may also return null.
            Vector sessions = fetchSessions(ManagerFrame.socket);

            // A null session list, or a null field inside a session, lands in the
            // NullPointerException handler here. The session section then stops, and the license
            // section below still runs.
            try {
                //---------------- reset the root label
                rootNode.setUserObject("Licenses");

                //--------------- loop through the sessions
                for ( i = 0; i < sessions.size(); i++) {

                    SessionInfo info = (SessionInfo)sessions.get(i);

                    // Labels are 1-based, so index 0 shows as "Session 1".
                    tempNode = new DefaultMutableTreeNode("Session "+(i +1));
                    rootNode.add(tempNode);

                    try {
                        for (j = 0; j < info.getLicenseCount(); j++) {
                            LicenseRecord recd = info.getLicense(j);

                            DefaultMutableTreeNode licNode = new DefaultMutableTreeNode("License "+(j+1));
                            licNode.add(new DefaultMutableTreeNode("Product :\t"+recd.getProduct()));
                            licNode.add(new DefaultMutableTreeNode("Version :\t"+recd.getVersion()));
                            licNode.add(new DefaultMutableTreeNode("Feature :\t"+recd.getFeature()));
                            licNode.add(new DefaultMutableTreeNode("Units granted :\t"+recd.getUnitsGranted()));

                            tempNode.add(licNode);
                        }

                        // A session with no licenses gets a placeholder child, so it still renders
                        // as an expandable node.
                        if (tempNode.getChildCount() == 0) {
                            tempNode.add(new DefaultMutableTreeNode("No license granted"));
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException inner){
                    }

                }

            }
            catch (NullPointerException e) {
            }
            catch (ArrayIndexOutOfBoundsException outer){
            }

            //---------------- get the units available and granted
            LicenseComponent compon;


            // A null document or field escapes to the outer NullPointerException handler. Nodes
            // added so far stay, and finally still reloads the model.
            for (i= 0; i < doc.getProductLicenseCount(); i++)  {
                ProductLicense lic = doc.getProductLicense(i);
                list = null;

                tempNode = new DefaultMutableTreeNode(lic.getName().getValue());
                rootNode.add(tempNode);
                tree.scrollPathToVisible(new TreePath(tempNode.getPath()));

                tempNode.add(new DefaultMutableTreeNode("Product : "+lic.getProduct().getValue()));
                tempNode.add(new DefaultMutableTreeNode("Version : "+lic.getVersion().getValue()));

                //---------------- get the component list
                list = lic.getComponents();
                DefaultMutableTreeNode  node;

                //---------------- get the unit available
                for (j = 0; j <  list.getComponentCount(); j++) {
                    compon = list.getComponent(j);
                    // This costs one server round trip per feature. A negative result means either
                    // an error or a negative status from the server.
                    int total = queryUnitsAvailable(ManagerFrame.socket, lic.getProduct().getValue(), compon.getFeature().getValue(), lic.getVersion().getValue());

                    node = new DefaultMutableTreeNode(compon.getFeature().getValue());
                    tempNode.add (node);

                    //---------------------------------------- the server gave no answer,
                    //                  so use the value in the local source
                    if (total < 0) {
                        // With the fallback, total equals the local units, so the units in use
                        // come out as 0. Example: 10 local units and 3 reported available gives 7
                        // in use.
                        total = compon.getUnits().getIntValue();
                    }

                    //---------------------------------------- calculate the units in use
                    int use = compon.getUnits().getIntValue() - total;

                    //---------------------------------------- the server reports more units than we can have
                    if (total > compon.getUnits().getIntValue()) {
                        // Example: 5 local units and 8 reported available would give -3 in use.
                        // The count is forced to 0, and a sync is requested instead; its status is
                        // not checked here.
                        syncWithServer();
                        use = 0;
                    }

                    node.add(new DefaultMutableTreeNode("Units granted : "+use + "          "));
                    node.add(new DefaultMutableTreeNode("Units available : "+total+"          "));

                }
            }
        }
        catch (NullPointerException e) {  /* do nothing */}
        catch (IOException e) {
            // Handles any IOException reaching this point. The root label is replaced, but nodes
            // added before the failure remain.
            parentFrame.disconnect();
            rootNode.setUserObject("Information not available.");
        }
        finally{
            // Runs on every path, so the JTree always shows rootNode's current children, whether
            // complete or partial.
            treeModel.reload();
            treeScroll.updateUI();
        }


    }

    /**
     * Sends a sync request to the server and returns the status it answers with
     */
    private int syncWithServer() {
        BufferedWriter out;
        BufferedReader  in ;
        String request;

        //------------------------ build the request
        request = ProtocolTags.REQUEST_OPEN +" "+
                  ProtocolTags.ID_ATTRIBUTE+"=\""+0+"\">\r\n";

        // Same request shape as the other queries: id 0 and an empty sync element, with CRLF line
        // endings.
        request += "\t"+ProtocolTags.SYNC_OPEN+"\r\n\t"+ProtocolTags.SYNC_CLOSE+"\r\n";

        request += ProtocolTags.REQUEST_CLOSE+"\r\n";


        //------------------------ send the request
        try  {

            //---------------------------------------- set up write stream
            out = new BufferedWriter(new OutputStreamWriter(ManagerFrame.socket.
                                                            getOutputStream(),"UTF8"));

            //---------------------------------------- set up reader stream
            in = new BufferedReader(new InputStreamReader(ManagerFrame.socket.getInputStream()));


            //---------------------------------------- write out the data
            out.write(request);
            // Without the flush the BufferedWriter may keep the request, and the readLine below
            // would block waiting for a reply.
            out.flush();

            //----------------------------------------------------------
            //             the next section waits for input from the server
            //----------------------------------------------------------

            //---------------------------------------- read and loop through the response
            String inString = in.readLine();
            String response = inString+"\n";

            // Only the first line is waited for; after that, lines are collected only while data
            // is already available.
            while (in.ready()) {
                inString = in.readLine();
                response = response + inString+"\n";
            }

            ResponseParser reader = new ResponseParser();
            ParsedResponse fields;

            fields = reader.parse(response);
            return fields.getStatus();

        }

        //---------------- any errors, disconnect the client
        catch(IOException e){
            parentFrame.disconnect();
        }
        catch(NullPointerException f) {
        }

        // -1 is returned after an IOException (which also disconnects) or a NullPointerException.
        return -1;
    }


    /*=========================================================================
       private Vector fetchSessions(Socket sock)

       This method retrieves the sessions from the server. Creates a list of
        SessionInfo objects.

    =========================================================================*/
    private Vector fetchSessions(Socket sock) throws IOException {
        BufferedWriter  out = null;
        BufferedReader  in = null;
        String  request = null;
        // Stays null when UnknownHostException or NullPointerException is caught; refreshTree
        // copes with that through its own null handling.
        Vector  sessions = null;

        //------------------------------ build the session request string
        request = ProtocolTags.REQUEST_OPEN +" "+
                  ProtocolTags.ID_ATTRIBUTE+"=\""+0+"\">\r\n";

        // An empty sessions element asks the server for its whole session list.
        request += "\t"+ProtocolTags.SESSIONS_OPEN+"\r\n";
        request += "\t"+ProtocolTags.SESSIONS_CLOSE+"\r\n";
        request += ProtocolTags.REQUEST_CLOSE+"\r\n";

        //------------------------ send the request
        try  {

            //---------------------------------------- set up write stream
            out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(),"UTF8"));

            //---------------------------------------- set up reader stream
            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));


            //---------------------------------------- write out the data
            out.write(request);
            out.flush();

            //----------------------------------------------------------
            //             the next section waits for input from the server
            //----------------------------------------------------------

            //---------------------------------------- read and loop through the response
            String inString = in.readLine();
            String response = inString+"\n";

            while (in.ready()) {
                inString = in.readLine();
                response = response + inString+"\n";
            }


            //----------------------------------------------------------
            //               now that the entire message has been read,
            //                parse the data and build the object
            //----------------------------------------------------------

            sessions = parseSessions(response);

        }


        //---------------- any errors
        catch(java.net.UnknownHostException e) {

        }
        catch(IOException e) {
            // Rethrown so refreshTree can disconnect; the other queries here swallow their
            // IOException instead.
            throw e;
        }
        catch(NullPointerException f) {
        }

        return sessions;
    }


    /*=========================================================================
       private Vector parseSessions(String data)

       This method parses the response from the server and returns a list of
        SessionInfo objects
    =========================================================================*/
    private Vector parseSessions(String data) {
        // Starts with capacity 10 and grows by 10.
        Vector sessions = new Vector(10,10);
        SessionInfo sessInfo;

        //--------------------------- collects the tokens of one session
        String tagstring = "";
        String token = "";

        //--------------- make a stringTokenizer
        StringTokenizer toka = new StringTokenizer(data);

        //--------------- loop through the input string
        while ( toka.hasMoreTokens()) {

            token = toka.nextToken();

            // Tokens are split on whitespace, so the tag must stand alone. A tag with attributes
            // or inner spaces would not match, and text outside session tags is ignored.
            if (token.equals("<Session>")) {

                // Tokens are rejoined one per line with CRLF, so SessionInfo.parse never sees the
                // original spacing.
                tagstring = tagstring + token +"\r\n";

                while (!token.equals("</Session>")) {

                    token = toka.nextToken();

                    tagstring = tagstring + token +"\r\n";

                }

                sessInfo = new SessionInfo();
                sessInfo.parse(tagstring);

                sessions.add(sessInfo);

                // Reset so each session's text starts empty.
                tagstring = "";
            }
        }

        return sessions;
    }


    /**
     * Asks the server how many units of a feature are available; -1 on errors
     */
    private int queryUnitsAvailable(Socket sock,
                                     String product,
                                     String feature,
                                     String version) {
        BufferedWriter out;
        BufferedReader  in ;
        String          request;

        //------------------------ get number of units
        request = ProtocolTags.REQUEST_OPEN +" "+
                  ProtocolTags.ID_ATTRIBUTE+"=\""+0+"\">\r\n";

        request += "\t"+ProtocolTags.UNITS_OPEN+"\r\n";
          request += "\t\t"+ProtocolTags.PRODUCT_OPEN+"\r\n";
            // Values are inserted between the tags exactly as given.
            request += "\t\t\t"+product+"\r\n";
          request += "\t\t"+ProtocolTags.PRODUCT_CLOSE+"\r\n";
          request += "\t\t"+ProtocolTags.FEATURE_OPEN+"\r\n";
            request += "\t\t\t"+feature+"\r\n";
          request += "\t\t"+ProtocolTags.FEATURE_CLOSE+"\r\n";
          request += "\t\t"+ProtocolTags.VERSION_OPEN+"\r\n";
            request += "\t\t\t"+version+"\r\n";
          request += "\t\t"+ProtocolTags.VERSION_CLOSE+"\r\n";
        request += "\t"+ProtocolTags.UNITS_CLOSE+"\r\n";

        request += ProtocolTags.REQUEST_CLOSE+"\r\n";

        //------------------------ send the request
        try  {

            //---------------------------------------- set up write stream
            out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(),"UTF8"));

            //---------------------------------------- set up reader stream
            in = new BufferedReader(new InputStreamReader(sock.getInputStream()));


            //---------------------------------------- write out the data
            out.write(request);
            out.flush();

            //----------------------------------------------------------
            //             the next section waits for input from the server
            //----------------------------------------------------------

            //---------------------------------------- read and loop through the response
            String inString = in.readLine();
            String response = inString+"\n";

            while (in.ready()) {
                inString = in.readLine();
                response = response + inString+"\n";
            }

            ResponseParser reader = new ResponseParser();
            ParsedResponse fields;

            fields = reader.parse(response);
            int granted = fields.getUnits();
            int status = fields.getStatus();

            // A negative status takes precedence over the unit count, which makes refreshTree fall
            // back to the local units.
            if (status < 0) {
                return status;
            }

            return granted;
        }

        //---------------- any errors
        catch(java.net.UnknownHostException e) {

        }
        catch(IOException e) {

        }
        catch(NullPointerException f) {
        }

        // Also returned when parsing hits a NullPointerException.
        return -1;
    }
}
