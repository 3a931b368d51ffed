package com.obretia.license.servertool;

import com.obretia.license.core.ProductIdManager;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.server.ServerConfig;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * ManagerFrame.java
 *
 * Starts the tool: the console with "-c", else this window, which shows the licenses of the
 * license server and opens the deployment and interface windows.
 */
public class ManagerFrame extends JFrame {

    /**
     * Connection to the license server, shared by the tool classes
     */
    public static Socket socket = null;

    /**
     * Port of the license server
     */
    public static int serverPort = ServerConfig.getPort();

    private LicenseManager manager = null;

    LicensePanel licensePanel = new LicensePanel(this);

    private JLabel statusLabel = new JLabel();

    /**
     * Builds the window
     */
    public ManagerFrame(LicenseManager manager) {
        super("NMS License Manager");
        this.manager = manager;

        getContentPane().setLayout(null);
        setSize(640, 480);
        setResizable(false);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        addButton("Deploy", 10, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openDeployFrame();
            }
        });
        addButton("Interfaces", 130, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NetworkInterfaceDialog dialog = new NetworkInterfaceDialog(ManagerFrame.this, ManagerFrame.this.manager);
                dialog.setVisible(true);
            }
        });
        addButton("Refresh", 250, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        statusLabel.setBounds(new Rectangle(10, 250, 613, 25));
        getContentPane().add(statusLabel, null);
        getContentPane().add(licensePanel, null);
    }

    private void addButton(String text, int x, ActionListener action) {
        JButton button = new JButton(text);
        button.setBounds(new Rectangle(x, 10, 110, 25));
        button.addActionListener(action);
        getContentPane().add(button, null);
    }

    /**
     * Opens the deployment window; this window is disabled until it closes
     */
    void openDeployFrame() {
        DeployFrame deployFrame = new DeployFrame(this, manager);
        deployFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        deployFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                setEnabled(true);
            }
        });
        setEnabled(false);
        deployFrame.setVisible(true);
    }

    /**
     * Connects to the server if needed and reloads the licenses
     */
    void refresh() {
        if (socket == null || socket.isClosed()) {
            try {
                socket = new Socket("localhost", serverPort);
            }
            catch (IOException e) {
                socket = null;
            }
        }
        reloadLicenses();
        updateStatus();
    }

    /**
     * Shows the licenses of the installed file and of the server
     */
    public void reloadLicenses() {
        try {
            licensePanel.refreshTree(manager);
        }
        catch (Exception e) {
        }
    }

    /**
     * Shows whether the server is reached and the product ID
     */
    public void updateStatus() {
        String server = (socket != null && !socket.isClosed()) ? "Server reached on port " : "Server not reached on port ";
        String productId = ProductIdManager.isProductIdSet() ? ProductIdManager.getPrefix() + ProductIdManager.getProductId() : "not set";
        statusLabel.setText(server + serverPort + ".   Product ID: " + productId);
    }

    /**
     * Closes the connection to the server
     */
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
        }
        socket = null;
        updateStatus();
    }

    /**
     * Starts the tool
     *
     * @param args "-c" and the console command, or nothing for the window
     */
    public static void main(String[] args) {
        new ServerConfig().load();
        serverPort = ServerConfig.getPort();
        final LicenseManager manager = new LicenseManager();
        manager.loadLicense();

        if (args.length > 0 && args[0].equals("-c")) {
            new ServerTool(manager, Arrays.copyOfRange(args, 1, args.length));
        }
        else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    ManagerFrame frame = new ManagerFrame(manager);
                    frame.setVisible(true);
                    frame.refresh();
                }
            });
        }
    }
}
