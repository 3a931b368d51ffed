package com.obretia.license.servertool;

import com.obretia.license.document.IncompatibleLicenseException;
import com.obretia.license.core.LicenseExistsException;
import com.obretia.license.core.InvalidLicenseException;
import com.obretia.license.core.DeploymentException;
import com.obretia.license.core.ProductIdManager;
import com.obretia.license.core.LicensePaths;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.manager.ParsedResponse;
import com.obretia.license.manager.ProtocolTags;
import com.obretia.license.manager.ResponseParser;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * DeployFrame.java
 *
 * This frame lets the user choose license files and deploy them
 */
public class DeployFrame extends JFrame {

    /**
     * This list shows all the licenses that will be deployed
     */
    private JList licenseList      = new JList();

    /**
     * Add a license to the list
     */
    private JButton addButton      = new JButton();

    /**
     * Remove a license from the list
     */
    private JButton removeButton      = new JButton();

    /**
     * Deploys the licenses in the list
     */
    private JButton deployButton      = new JButton();

    /**
     * This panel holds the component list
     */
    private JPanel componentsPanel = new JPanel();

    /**
     * This border surrounds the component panel
     */
    private Border panelBorder;

    private TitledBorder titledBorder;

    private Border buttonBorder;

    /**
     * This is the ManagerFrame that this frame depends on
     */
    private ManagerFrame parent = null;


    /**
     * This is the installer that deploys the licenses
     */
    private LicenseManager installer = null;

    //----------------- variables
    Vector names         = new Vector(10,10);
    /**
     * names and paths are parallel lists: index i in both refers to the same file, so every add or
     * remove must touch both.
     */
    Vector paths   = new Vector(10,10);


    /**
     * This just sets up the basics
     */
    public DeployFrame(ManagerFrame parent, LicenseManager inst)  {
        super();
        setTitle("Deployment Tool");
        // Runs before parent and installer are set; the listeners it installs read those fields
        // only later, on user action.
        initialize();

        this.parent = parent;
        installer = inst;
    }

    /**
     * Builds the frame contents
     */
    private void initialize() {
        buildListPanel();
        buildButtons();

        getContentPane().setLayout(null);
        // Null layout with a fixed size: the components panel fills the left side, and the buttons
        // are stacked at x 210.
        setSize(330, 240);
        setResizable(false);
        getContentPane().add(componentsPanel, null);
        getContentPane().add(addButton, null);
        getContentPane().add(removeButton, null);
        getContentPane().add(deployButton, null);
    }

    /**
     * Builds the panel holding the license list
     */
    private void buildListPanel() {
        //----------------------------------------- update the buttons when the selection changes
        ListSelectionListener removeAction = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Enabling of Remove and Deploy follows the list selection through this listener.
                updateButtons();
            }
        };

        // panelBorder is never assigned, so the TitledBorder falls back to the look-and-feel
        // default border.
        titledBorder = new TitledBorder(panelBorder, "License Components");
        componentsPanel.setBorder(titledBorder);
        componentsPanel.setOpaque(true);
        componentsPanel.setBounds(new Rectangle(5,5,196,207));
        componentsPanel.setLayout(null);

        licenseList.setBorder(BorderFactory.createEtchedBorder());
        licenseList.setBounds(new Rectangle(8,20,180,180));
        licenseList.setDragEnabled(false);
        licenseList.addListSelectionListener(removeAction);

        componentsPanel.add(licenseList, null);
    }

    /*=================================================================
       private void buildButtons()

       This method isn't too interesting.  It just sets the buttons up
    =================================================================*/
    private void buildButtons() {
        //---------------------------------------- deploys the listed licenses
        ActionListener deployAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deployLicenses();
            }
        };

        //---------------------------------------- allows the user to add a license file
        ActionListener addAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addLicenseFile();
            }
        };


        //---------------------------------------- allows the user to remove a licence from the list
        ActionListener removeAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        };

        //---------------------------------------- add button
        addButton.setBounds(new Rectangle(210,125,100,25));
        addButton.setText("Add");
        addButton.addActionListener(addAction);

        //---------------------------------------- deploy button
        deployButton.setBounds(new Rectangle(210,155,100,25));
        deployButton.setText("Deploy");
        deployButton.addActionListener(deployAction);
        // Stays disabled until an entry is selected.
        deployButton.setEnabled(false);

        //---------------------------------------- remove button
        removeButton.setBounds(new Rectangle(210,185,100,25));
        removeButton.setText("Remove");
        removeButton.addActionListener(removeAction);
        removeButton.setEnabled(false);

    }


    /**
     * Removes the selected license from the list
     */
    private void removeSelected() {
        int row = -1;
        row = licenseList.getSelectedIndex();

        // With nothing selected, both buttons are disabled and the lists are left untouched.
        if ( row < 0) {
            removeButton.setEnabled(false);
            deployButton.setEnabled(false);
            return;
        }

        try {
            //----------------------- delete the names
            names.remove(row);
            // The same row is removed from both lists to keep them aligned.
            paths.remove(row);

            //----------------------------------------- refresh the list
            licenseList.setListData(names);

            // Reselecting the first entry keeps the buttons enabled while entries remain.
            if (names.size() > 0) {
                licenseList.setSelectedIndex(0);
            }
            else {
                licenseList.setSelectedIndex(-1);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Lets the user choose a license file and adds it to the list
     */
    private void addLicenseFile() {
        JFileChooser chooser = new JFileChooser(LicensePaths.getLicenseDirectory());


        chooser.setFileFilter(new LicenseFileFilter());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        //----------------------------- open the select file dialog
        int    returnVal = chooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                //----------------------- get the name and add it to the list
                if (!names.contains(chooser.getSelectedFile().getName())) {

                    names.add(chooser.getSelectedFile().getName());
                    paths.add(chooser.getSelectedFile().getCanonicalPath());


                    //----------------------------------------- add the element to the list
                    licenseList.setListData(names);
                    // Selecting an entry fires the listener, which enables Remove and Deploy.
                    licenseList.setSelectedIndex(0);

                }
            }
            catch(FileNotFoundException e) {
            }
            catch(IOException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE );

            }


        }

    }

    /**
     * Deploys every license in the list
     */
    private void deployLicenses() {
        //---------------- make sure a valid product id is known
        if (!ProductIdManager.isProductIdSet()) {

            boolean evalFound = false;

            //---------------- loop through and find a product id
            for (int i = 0; i < paths.size(); i++) {
                // A match at index 0 does not count. Eval files are never searched for a product
                // ID; they only allow the deploy to continue without one.
                if (paths.get(i).toString().indexOf("-eval") > 0 ) {
                    evalFound = true;
                }
                else {
                    String prod = installer.findProductId(paths.get(i).toString());

                    if (prod != null) {
                        ProductIdManager.setProductId(prod);
                        // The first product ID found wins, and later files are not searched.
                        break;
                    }
                }
            }

            // The error is raised only when no ID was found and no eval file is listed.
            if (!ProductIdManager.isProductIdSet() && evalFound == false)  {

                JOptionPane.showMessageDialog(parent, "No product ID could be found.", "Error", JOptionPane.ERROR_MESSAGE );
                parent.setEnabled(true);
                this.dispose();

            }
        }

        //---------------------------------------- try to deploy all the licenses
        for (int i = 0; i < paths.size(); i++) {
            // A closed dialog returns CLOSED_OPTION, which moves on to the next file; only an
            // explicit No stops the batch.
            int  check = JOptionPane.NO_OPTION;
            String path = (String)paths.get(i);

            boolean isEvalLic = false;

            if (path.indexOf("-eval") > 0) {
                isEvalLic = true;
            }

            //--------------------------------- try to deploy the licenses
            try{
                //----------------------------------------- install the license/entitlement
                installer.deploy(path, isEvalLic);
            }

            //----------------------------------------- error handling
            catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), "File not found",  JOptionPane.ERROR_MESSAGE);
            }
            catch(IOException e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), "IO Error",  JOptionPane.ERROR_MESSAGE);
            }
            catch(LicenseExistsException lic) {
                //---------------- the license already exists, so warn the user
                check =
                    JOptionPane.showConfirmDialog(parent,
                                                  (lic.getMessage()+"\n"+"Do you want to overwrite the file?"), "License error.", JOptionPane.YES_NO_OPTION);

                //---------------- if yes, overwrite and try again
                if ( check == JOptionPane.YES_OPTION) {
                    // Overwrite is switched on before the retry, and nothing here switches it off
                    // again for later files.
                    installer.enableOverwrite();

                    try  {
                        installer.deploy(path,isEvalLic);
                    }
                    catch(IncompatibleLicenseException e) {
                        JOptionPane.showMessageDialog(parent, "The new license could not be deployed. The license file may not be compatible with your product ID.\nPlease contact your Acme salesman.", "License Error",  JOptionPane.ERROR_MESSAGE);
                    }
                    catch(InvalidLicenseException e) {
                        JOptionPane.showMessageDialog(parent,lic.getMessage()+"\n"+path, "License Error",  JOptionPane.ERROR_MESSAGE);
                    }
                    catch (FileNotFoundException e) {
                        JOptionPane.showMessageDialog(parent, lic.getMessage(), "File not found",  JOptionPane.ERROR_MESSAGE);
                    }
                    catch(IOException e) {
                        JOptionPane.showMessageDialog(parent, lic.getMessage(), "IO Error",  JOptionPane.ERROR_MESSAGE);
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog(parent, lic.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
                    }

                }
                else if (check == JOptionPane.NO_OPTION) {
                    // Answering No abandons all remaining files, but the sync and parent refresh
                    // below still run.
                    break;
                }
            }
            //----------------------------------------- error handling
            catch (InvalidLicenseException e) {
                // These handlers come after the LicenseExistsException catch, so the language
                // requires that none of these types extends LicenseExistsException.
                JOptionPane.showMessageDialog(parent, e.getMessage()+"\n"+path, "License Error",  JOptionPane.ERROR_MESSAGE);
            }
            catch(IncompatibleLicenseException e) {
                JOptionPane.showMessageDialog(parent, "The new license could not be deployed. The license file may not be compatible with your product ID.\nPlease contact your Acme salesman.", "License Error",  JOptionPane.ERROR_MESSAGE);
            }
            catch (DeploymentException e)  {
                // names.get(i) matches paths.get(i) because the two lists are kept parallel.
                JOptionPane.showMessageDialog(parent, "Error while deploying the following license file : "+names.get(i)+"\n"+e.getMessage(), "License Error", JOptionPane.ERROR_MESSAGE);
            }
            catch(Exception e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), "Error",  JOptionPane.ERROR_MESSAGE);
            }
        }


        // Both calls block, so the parent reloads only after the server has answered the sync
        // request.
        syncWithServer();
        refreshParent();
        parent.setEnabled(true);
        this.dispose();
    }


    /**
     * Enables the buttons only while a license is selected
     */
    private void updateButtons() {
        // Both buttons follow the selection together.
        boolean deploy = true;

        int row = -1;
        row = licenseList.getSelectedIndex();

        if ( row < 0) {
            deploy = false;
        }

        removeButton.setEnabled(deploy);
        deployButton.setEnabled(deploy);
    }

    /**
     * Lets the parent frame reload its information
     */
    private void refreshParent() {
        // Exceptions are swallowed so deployLicenses always reaches dispose.
        try {
            parent.reloadLicenses();
            parent.updateStatus();
        }
        catch (Exception e) {
        }
    }

    /**
     * Sends a sync request to the server and returns the status it answers with
     */
    private int syncWithServer() {
        BufferedWriter out;
        BufferedReader  in ;
        String          request;

        //------------------------ build the request
        request = ProtocolTags.REQUEST_OPEN +" "+
                  ProtocolTags.ID_ATTRIBUTE+"=\""+0+"\">\r\n";

        // The same sync request that LicensePanel sends: id 0 and an empty sync element.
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

            return fields.getStatus();
        }

        //---------------- any errors, disconnect the client
        catch(IOException e) {
            // An IOException disconnects the parent; a NullPointerException just returns -1.
            parent.disconnect();
            return -1;
        }
        catch(NullPointerException f) {
        }

        return -1;
    }

}
