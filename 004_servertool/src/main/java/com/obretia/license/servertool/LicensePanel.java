package com.obretia.license.servertool;

import com.obretia.license.core.License;
import com.obretia.license.model.Feature;
import com.obretia.license.model.FeatureList;
import com.obretia.license.model.Product;
import com.obretia.license.model.ServerInfo;
import com.obretia.license.model.ServerStatus;
import com.obretia.license.protocol.ProtocolTags;
import com.obretia.license.protocol.Reply;
import com.obretia.license.protocol.ReplyDecoder;
import com.obretia.license.protocol.Session;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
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
 * This panel displays license information
 */

public class LicensePanel extends JPanel {
	TitledBorder statusBorder;
	JScrollPane treeScroll = null;
	DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Licenses");
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	JTree tree = new JTree(treeModel);
	ManagerFrame managerFrame = null;

	/**
	 * Creates the panel.
	 *
	 * @param managerFrame The parent manager frame
	 */
	public LicensePanel(ManagerFrame managerFrame) {
		this.managerFrame = managerFrame;
		this.initLayout(); // Initialize GUI components
		// Built after initLayout; since the panel has no layout manager, the scroll pane appears
		// only through the bounds set next, which fit inside the 613 by 150 panel.
		treeScroll = new JScrollPane(tree);
		treeScroll.setBounds(new Rectangle(10, 20, 593, 122));
		this.add(treeScroll, null);
	}
	
	/**
	 * Initializes the panel
	 */
	private void initLayout() {
		statusBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Server Status");
		this.setBorder(statusBorder);
		this.setBounds(new Rectangle(10, 290, 613, 150));
		this.setLayout(null);
	}
	
	/**
	 * Rebuilds the license tree from the server status and the session data of the server
	 *
	 * @param status Object to work with
	 * @throws Exception
	 */
	public void refreshLicenses(ServerStatus status) throws Exception {
		try {
			// Cleared first so each refresh rebuilds the tree instead of appending to the previous
			// one.
			rootNode.removeAllChildren();
			// Get license server product data, version data, feature, and unit data
			ServerInfo info = status.getServerInfo();
			// Get session and license data
			Vector sessions = this.fetchSessions(ManagerFrame.socket);
			int sessionIndex = 0;
			try {
				rootNode.setUserObject("Licenses");
				for (int i = 0; i < sessions.size(); i++) {
					sessionIndex = i;
					Session session = ((Session)sessions.get(i));
					DefaultMutableTreeNode sessionNode = new DefaultMutableTreeNode("Session " + (i + 1));
					rootNode.add(sessionNode);
					// An index error inside one session keeps the license nodes added so far and
					// moves on to the next session.
					try {
						for (int j = 0; j < session.getLicenseCount(); j++) {
							License license = session.getLicense(j);
							DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode("License " + (j + 1));
							featureNode.add(new DefaultMutableTreeNode("Product :\t" + license.getProduct()));
							featureNode.add(new DefaultMutableTreeNode("Version :\t" + license.getVersion()));
							featureNode.add(new DefaultMutableTreeNode("Feature :\t" + license.getFeature()));
							featureNode.add(new DefaultMutableTreeNode("Units granted :\t" + license.getUnits()));
							sessionNode.add(featureNode);
						}
						// Gives a session without licenses a visible child so it does not show as
						// an empty leaf.
						if (sessionNode.getChildCount() == 0) sessionNode.add(new DefaultMutableTreeNode("No license granted"));
					} catch (ArrayIndexOutOfBoundsException exception) {
						// Incomplete session data - go on with the next session
					}
				}
			} catch (NullPointerException exception) {
				// No session data - go on with the products
			} catch (ArrayIndexOutOfBoundsException exception) {
				// Incomplete session data - go on with the products
			}
			// Update tree display
			for (int i = 0; i < info.getProductCount(); i++) {
				Product product = info.getProduct(i);
				DefaultMutableTreeNode productNode = new DefaultMutableTreeNode(product.getDisplayName().getValue());
				rootNode.add(productNode);
				tree.scrollPathToVisible(new TreePath(productNode.getPath()));
				productNode.add(new DefaultMutableTreeNode("Product : " +  product.getProductName().getValue()));
				productNode.add(new DefaultMutableTreeNode("Version : " + product.getVersion().getValue()));
				FeatureList featureList = product.getFeatureList();
				for (int j = 0; j < featureList.getFeatureCount(); j++) {
					Feature feature = featureList.getFeature(j);
					// Collect available units
					int availableUnits = this.fetchAvailableUnits(ManagerFrame.socket, product.getProductName().getValue(), feature.getName().getValue(), product.getVersion().getValue());
					DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode(feature.getName().getValue());
					productNode.add(featureNode);
					// Any negative result is an error code and is read as all units available. For
					// example, a count of 10 gives 10 available and 0 granted.
					if (availableUnits < 0) availableUnits = feature.getUnits().getCount();
					// Example: a count of 10 with 3 available gives 7 granted.
					int grantedUnits = feature.getUnits().getCount() - availableUnits;
					// More available than the feature's count would give a negative figure (count
					// 5 with 8 available gives -3), so granted is shown as 0 after a status
					// request on the socket.
					if (availableUnits > feature.getUnits().getCount()) {
						this.fetchStatus();
						grantedUnits = 0;
					}
					featureNode.add(new DefaultMutableTreeNode("Units granted : " + grantedUnits + "          "));
					featureNode.add(new DefaultMutableTreeNode("Units available : " + availableUnits + "          "));
				}
				sessionIndex++;
			}
		} catch (NullPointerException exception) {
			// Incomplete server data - show what has been collected
		} catch (IOException exception) { // Communications failure
			managerFrame.showCommunicationError(); // Update status bar with error
			this.rootNode.setUserObject("Information not available.");
		} finally {
			// Runs on success and on every failure, so the view always matches rootNode; an
			// exception not caught above still propagates after the reload.
			this.treeModel.reload();
			this.treeScroll.updateUI();
		}
	}
	
	/**
	 * This method is called to get the managers status
	 *
	 * @return The status count, or -1 on error
	 */
	private int fetchStatus() {
		int statusError = -1;
		int status = statusError;
		// Every request in this class uses request id 0.
		String openTag = ProtocolTags.REQUEST_START + " " + ProtocolTags.REQUEST_ID + "=\"" + 0 + "\">\r\n";
		String message = openTag + "\t" + ProtocolTags.STATUS_START + "\r\n\t" + ProtocolTags.STATUS_END + "\r\n";
		message += ProtocolTags.REQUEST_END + "\r\n";
		BufferedWriter xmlWriter;
		BufferedReader xmlReader;
		String response = null;
		try {
			// The wrappers are left open because closing either would close ManagerFrame.socket,
			// which all later requests reuse.
			xmlWriter = new BufferedWriter(new OutputStreamWriter(ManagerFrame.socket.getOutputStream(), "UTF8"));
			xmlReader = new BufferedReader(new InputStreamReader(ManagerFrame.socket.getInputStream()));
			xmlWriter.write(message);
			xmlWriter.flush();
			// readLine blocks for the first line; further lines are taken only while ready()
			// reports buffered input, so the reply ends at the first gap in incoming data. If the
			// stream has ended, the text becomes "null\n".
			response = new String(xmlReader.readLine() + "\n");
			while (xmlReader.ready()) {
				response += xmlReader.readLine() + "\n";
			}
			ReplyDecoder decoder = new ReplyDecoder();
			Reply reply = decoder.decode(response);
			status = reply.getStatus();
		} catch (IOException exception) { // Communications failure
			managerFrame.showCommunicationError(); // Update status bar with error
			status = statusError;
		} catch (NullPointerException exception) {
			status = statusError;
		}
		return status;
	}
	
	/**
	 * This method is called to fetch a list of session data
	 *
	 * @param socket Socket to fetch the data from
	 * @return Collection of session data
	 * @throws IOException
	 */
	private Vector fetchSessions(Socket socket) throws IOException {
		Vector timezone = null;
		String openTag = ProtocolTags.REQUEST_START + " " + ProtocolTags.REQUEST_ID + "=\"" + 0 + "\">\r\n";
		String message = openTag + "\t" + ProtocolTags.SESSIONS_START + "\r\n";
		message += "\t" + ProtocolTags.SESSIONS_END + "\r\n";
		message += ProtocolTags.REQUEST_END + "\r\n";
		BufferedWriter xmlWriter;
		BufferedReader xmlReader;
		String response = null;
		try {
			xmlWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
			xmlReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			xmlWriter.write(message);
			xmlWriter.flush();
			response = new String(xmlReader.readLine() + "\n");
			while (xmlReader.ready()) {
				response += xmlReader.readLine() + "\n";
			}
			timezone = this.parseSessions(response); // No exceptions - Connect succeeded
		} catch (UnknownHostException exception) {
			timezone = null; // UnknownHostException - Error handled - stop processing
		} catch (IOException exception) { // Communications failure
			throw exception;
		} catch (NullPointerException exception) {
			timezone = null; // NullPointerException - Error handled - stop processing
		}
		return timezone; //Return parsed response
	}
	
	/**
	 * This method is called to parse session information from the reply
	 *
	 * @param response The XML reply from the session request
	 * @return Collection of session information
	 */
	private Vector parseSessions(String response) {
		Vector zoneTable = new Vector(10, 10);
		String element = new String("");
		// Tokens are split on whitespace, so the Session tags must stand as separate tokens; each
		// token of a session is put on its own line before Session.parse.
		StringTokenizer tokenizer = new StringTokenizer(response);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equals("<Session>")) {
				element = new String("");
				element += (token + "\r\n");
				while (!token.equals("</Session>")) {
					token = tokenizer.nextToken();
					element += (token + "\r\n");
				}
				Session session = new Session();
				session.parse(element);
				zoneTable.add(session);
			}
		}
		return zoneTable; //No exceptions - return session list
	}
	
	/**
	 * This method is called to get the available units for a feature
	 *
	 * @param socket The socket to perform work on
	 * @param product The products name
	 * @param feature The features name
	 * @param version The version
	 * @return The available units ( >= 0) or an error code.
	 */
	private int fetchAvailableUnits(Socket socket, String product, String feature, String version) {
		int availableUnits = 0;
		int errorCode = 0;
		String openTag = ProtocolTags.REQUEST_START + " " + ProtocolTags.REQUEST_ID + "=\"" + 0 + "\">\r\n";
		String message = openTag + "\t" + ProtocolTags.UNITS_START + "\r\n";
		message += "\t\t" + ProtocolTags.PRODUCT_START + "\r\n";
		message += "\t\t\t" + product + "\r\n";
		message += "\t\t" + ProtocolTags.PRODUCT_END + "\r\n";
		message += "\t\t" + ProtocolTags.FEATURE_START + "\r\n";
		message += "\t\t\t" + feature + "\r\n";
		message += "\t\t" + ProtocolTags.FEATURE_END + "\r\n";
		message += "\t\t" + ProtocolTags.VERSION_START + "\r\n";
		message += "\t\t\t" + version + "\r\n";
		message += "\t\t" + ProtocolTags.VERSION_END + "\r\n";
		message += "\t" + ProtocolTags.UNITS_END + "\r\n";
		message += ProtocolTags.REQUEST_END + "\r\n";
		BufferedWriter xmlWriter;
		BufferedReader xmlReader;
		String response = null;
		Reply reply;
		try {
			xmlWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
			xmlReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			xmlWriter.write(message);
			xmlWriter.flush();
			response = new String(xmlReader.readLine() + "\n");
			while (xmlReader.ready()) {
				response += xmlReader.readLine() + "\n";
			}
			ReplyDecoder decoder = new ReplyDecoder();
			reply = decoder.decode(response);
			availableUnits = reply.getAvailableUnits();
			errorCode = reply.getStatus();
			// A negative status is returned in place of the unit count; the caller treats every
			// negative value as an error.
			if (errorCode < 0) {
				return errorCode;
			} else {
				return availableUnits;
			}
		} catch (UnknownHostException exception) {
			availableUnits = -1;
		} catch (IOException exception) {
			availableUnits = -1;
		} catch (NullPointerException exception) {
			availableUnits = -1;
		}
		return availableUnits;
	}
}
