package com.obretia.license.servertool;

import com.obretia.license.core.ProductIdManager;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.network.NetworkInfo;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This dialog provides a list of all available network interfaces.
 */

public class NetworkInterfaceDialog extends JDialog {
	private JList interfaceList = new JList();
	private JScrollPane interfaceScroll = new JScrollPane();
	private JButton okButton = new JButton();
	private JPanel interfacePanel = new JPanel();
	private JTextField productIdField = new JTextField();
	private JLabel productIdLabel = new JLabel();
	private Border border;
	private TitledBorder titledBorder;
	private Vector macAddresses;
	private Vector displayItems = new Vector(5, 5); // Used to store the items diplayed in the list box
	private Vector listData; // Used to store the interface names displayed in the list box
	private ManagerFrame parent = null;
	private LicenseManager licenseData = null;

	/**
	 * Creates the dialog
	 *
	 * @param parent The parent frame of this dialog
	 * @param licenseData Data to work with or update
	 */
	public NetworkInterfaceDialog(ManagerFrame parent, LicenseManager licenseData) {
		super();
		this.setTitle("Network Interface Selection");
		// Runs before parent and licenseData are assigned, so nothing reached from initialize may
		// read those two fields.
		this.initialize();
		this.parent = parent;
		this.licenseData = licenseData;
	}

	/**
	 * Initialize the dialog
	 */
	private void initialize() {
		// Only index 0 (the MAC addresses, handed to md5All) and index 2 (the interface names
		// shown in the list) are read from the returned array.
		Vector[] interfaces = NetworkInfo.collectMacInfo();
		macAddresses = interfaces[0];
		listData = interfaces[2];
		this.initInterfaceList();
		this.initOkButton();
		// With no layout manager every child is placed by its own bounds; the 390 by 220 size fits
		// the panel (x 5 to 261) and the button (x 270 to 370).
		this.getContentPane().setLayout(null);
		this.setSize(390, 220);
		this.setResizable(false);
		this.getContentPane().add(interfacePanel, null);
		this.getContentPane().add(okButton, null);
	}

	/**
	 * Initialize the interface list
	 */
	private void initInterfaceList() {
		final ListSelectionListener listListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				NetworkInterfaceDialog.this.updateProductId();
			}
		};
		titledBorder = new TitledBorder(border, "Available Interfaces");
		interfacePanel.setBorder(titledBorder);
		interfacePanel.setOpaque(true);
		interfacePanel.setBounds(new Rectangle(5, 5, 256, 187));
		interfacePanel.setLayout(null);
		interfaceList.setBorder(BorderFactory.createEtchedBorder());
		interfaceList.setDragEnabled(false);
		interfaceList.addListSelectionListener(listListener);
		interfaceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		interfaceScroll.setViewportView(interfaceList);
		interfaceScroll.setBounds(new Rectangle(8, 20, 240, 120));
		productIdLabel.setText("Product ID:");
		productIdLabel.setBounds(new Rectangle(8, 140, 240, 20));
		productIdField.setBounds(new Rectangle(8, 160, 240, 20));
		productIdField.setEditable(false);
		interfacePanel.add(productIdLabel, null);
		interfacePanel.add(productIdField, null);
		interfacePanel.add(interfaceScroll, null);
		// interfaceData, listData and displayItems are kept index-aligned, so a list row number
		// also picks the interface id and its product id text; interfaceData needs at least
		// listData.size() entries.
		Vector interfaceData = NetworkInfo.md5All(macAddresses);
		for (int i = 0; i < listData.size(); i++) {
			displayItems.add(ProductIdManager.getPrefix() + interfaceData.get(i).toString());
		}
		interfaceList.setListData(listData);
		if (ProductIdManager.isProductIdSet()) { // Select the default interface and set the product string
			// The id's position in interfaceData doubles as the list row to select.
			int index = interfaceData.indexOf(ProductIdManager.getProductId());
			// The selection listener is already registered, so this also calls updateProductId;
			// the next line sets the same text.
			interfaceList.setSelectedIndex(index);
			productIdField.setText(displayItems.get(index).toString());
		} else { // No default interface is set
			productIdField.setText("N/A");
		}
	}

	/**
	 * Initialize the Ok button
	 */
	private void initOkButton() {
		final ActionListener okListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing writes nothing back into licenseData.
				NetworkInterfaceDialog.this.dispose();
			}
		};
		okButton.setBounds(new Rectangle(270, 165, 100, 25));
		okButton.setText("Ok");
		okButton.addActionListener(okListener);
	}

	/**
	 * Update the Product ID field with the selected interface in the list
	 */
	private void updateProductId() {
		boolean enabled = true;
		int index = interfaceList.getSelectedIndex();
		// A negative index means no row is selected, for example after the selection is cleared.
		if (index < 0) {
			productIdField.setText("N/A");
		} else {
			productIdField.setText(displayItems.get(index).toString());
		}
		okButton.setEnabled(enabled);
	}
}
