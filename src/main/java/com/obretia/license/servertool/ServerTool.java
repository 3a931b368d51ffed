/*
 * Runs a console front end for a license manager: the constructor reads the first argument,
 * performs one action (deploy a license file, open an interactive menu, change or show server
 * settings, reset the product ID, print license or interface information, or print help) and then
 * ends the process. Deployment goes through deployLicense, which hands the file to the
 * LicenseManager field and then sends a sync request to the local license server through
 * updateServer. License info combines the local license document with answers from the server,
 * using requests built from ProtocolTags over the socket kept in the static ManagerFrame.socket
 * field, which updateServer and printLicenseInfo both replace. Product ID state lives in the
 * static ProductIdManager, and every prompt reads from the one shared consoleInput reader.
 */
package com.obretia.license.servertool;

import com.obretia.license.core.DeploymentException;
import com.obretia.license.core.InvalidLicenseException;
import com.obretia.license.core.LicenseExistsException;
import com.obretia.license.core.LicenseRecord;
import com.obretia.license.core.LicensePaths;
import com.obretia.license.core.ProductIdManager;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.manager.ProtocolTags;
import com.obretia.license.manager.ParsedResponse;
import com.obretia.license.manager.ResponseParser;
import com.obretia.license.server.ServerConfig;
import com.obretia.license.manager.SessionInfo;
import com.obretia.license.document.LicenseComponent;
import com.obretia.license.document.ComponentList;
import com.obretia.license.document.IncompatibleLicenseException;
import com.obretia.license.document.LicenseDocument;
import com.obretia.license.document.ProductLicense;
import com.obretia.license.network.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Apart from the static updateServer, everything runs from the constructor, which never returns
 * normally because it ends in System.exit.
 */
public class ServerTool
{
    /**
     * Manager handed in by the caller; it deploys files, finds product IDs in files, reports the
     * license file path and reloads the license, and printLicenseInfo receives it as its argument.
     */
    private LicenseManager license = null;
    /**
     * Text printed once at startup and again by menu choice 6.
     */
    private final String banner = ("NMS License Manager tool." + "\n" 
            + "Version : 2.2" + "\n\n"
            + "Copyright 2004 NMS Communications." + "\n"
            + "All right reserved."
            );
    /**
     * Filled once by buildMenu; its size minus one gives the highest menu choice accepted, so the
     * seven entries allow 0 to 6, which must match the cases of handleMenuChoice.
     */
    private Vector menuItems = new Vector();
    /**
     * Built on first use by selectInterface and then kept: one numbered line per network interface
     * plus a final exit line, so its size minus one is the highest selection accepted.
     */
    private Vector interfaceItems = new Vector();
    /**
     * Highest TCP port number, used as the inclusive upper bound both for the '-s' argument and
     * for the port typed in the settings menu.
     */
    private static final int MAX_PORT = 65535;
    /**
     * Reads every answer typed or piped in: a reader made per prompt would buffer ahead and
     * lose the lines that follow.
     */
    private static final BufferedReader consoleInput = new BufferedReader(new InputStreamReader(System.in));
    
    /**
     * Creates the console tool.
     * @param _license :
     *             The license managed by the license server.
     * @param args :
     *             The console arguments.
     */
    public ServerTool(LicenseManager _license, Object[] args)
    {
        // The manager must be set before any action, since deployment, reset and info printing all
        // use it.
        this.license = _license;
        printBanner();
        
        // Here the ID is already set, so showProductId only prints it and never reaches its
        // interface selection.
        if(ProductIdManager.isProductIdSet())
        {
            showProductId();
        }
        if(args.length > 0)
        {
            // The arguments are copied into a Vector so that '-s' can be removed and the rest
            // passed on as the settings list; elements are compared through toString.
            Vector arg = new Vector(10, 10);
            for(int i = 0; i < args.length; i++) 
            {
                arg.add(args[i]);
            }
            // Only the first argument chooses the action; options such as '-i', '-l' and '-p'
            // ignore anything after it.
            if(arg.get(0).toString().equals("-i"))
            {
                runInteractiveMenu();
            }
            else if(arg.get(0).toString().equals("-d")) 
            {
                // '-d' needs exactly one file name after it; '-d a b' has three arguments and
                // prints the error instead.
                if(arg.size() == 2) 
                {
                    String f = arg.get(1).toString();
                    File license = new File(f);
                    // Deployment rule shared with the bare file name case and promptLicensePath:
                    // the file must exist; with a product ID already set it is deployed as is,
                    // otherwise a name containing '-eval' after its first character is deployed
                    // directly as an evaluation license, and any other name first has its product
                    // ID taken from the file by deployFile.
                    if(license.exists() && ProductIdManager.isProductIdSet())
                    {
                        deployLicense(f);
                    }
                    else if(license.exists()) 
                    {
                        // indexOf must be above zero, so 'lic-eval.xml' (index 3) counts, but a
                        // name that starts with '-eval' (index 0) does not.
                        if(f.indexOf("-eval") > 0)
                        {
                            deployLicense(f);
                        }
                        else 
                        {
                            deployFile(f);
                        }
                    }
                    else 
                    {
                        System.out.println("File not found.");
                    }
                }
                else 
                {
                    System.out.println("You must provide one license filename.");
                }
            }
            else if(arg.get(0).toString().equals("-s")) 
            {
                // Removing '-s' leaves only the settings: '-s 16000 false false false' becomes
                // four values, and '-s' alone becomes an empty list, which makes configureServer
                // just print the stored settings.
                arg.remove("-s");
                configureServer(arg);
            }
            else if(arg.get(0).toString().equals("-r")) 
            {
                if(arg.size() >= 2) 
                {
                    // Only 'y' in either case resets; any other second argument does nothing and
                    // the tool exits, while a missing one prints help.
                    if(arg.get(1).toString().toLowerCase().equals("y")) 
                    {
                        resetProductId();
                    }
                }
                else 
                {
                    printHelp();
                }
            }
            else if(arg.get(0).toString().equals("-l")) 
            {
                printLicenseInfo(this.license);
            }
            else if(arg.get(0).toString().equals("-p")) 
            {
                printInterfaceInfo();
            }
            else if(arg.get(0).toString().toCharArray()[0] != '-') 
            {
                    // A first argument not starting with '-' is taken as a license path and
                    // follows the same rule as '-d'.
                    String f = arg.get(0).toString();
                    File license = new File(f);
                    if(license.exists() && ProductIdManager.isProductIdSet())
                    {
                        deployLicense(f);
                    }
                    else if(license.exists()) 
                    {
                        if(f.indexOf("-eval") > 0)
                        {
                            deployLicense(f);
                        }
                        else 
                        {
                            deployFile(f);
                        }
                    }
                    else 
                    {
                        System.out.println("File not found.");
                    }
            }
            else 
            {
                // Unknown options beginning with '-' print the help.
                printHelp();
            }
        }
        else 
        {
            printHelp();
        }
        // Reached after every command-line action, so the process ends even when the action only
        // printed a message.
        System.exit(0);
    }
    
    /**
     * This method selects the product ID found in a license file and deploys the license.
     * 
     * @param licensePath : The license file path. 
     */
    private void deployFile(String licensePath) 
    {
        // findProductId reads the ID from the license file itself; a null result means none was
        // found and nothing is deployed.
        String productId = license.findProductId(licensePath);
        if(productId != null) 
        {
            // The ID is stored in ProductIdManager before deploying, so deployment and the printed
            // prefix use it, and it stays set for later actions.
            ProductIdManager.setProductId(productId);
            System.out.println("Using product ID: " + ProductIdManager.getPrefix() + ProductIdManager.getProductId());
            deployLicense(licensePath); 
        }
        else 
        {
            System.out.println("The license file cannot be deployed: could not find the product ID.");
        }
    }
    
    /**
     * This method print the help.
     *
     */
    private void printHelp()
	{
    	System.out.println("\nNMSLM Console Tool help");
    	System.out.println("Use 'nmslm_tool -c' with one of the following command:");
        System.out.println("'-i' to get the interactive menu");
    	System.out.println("'-p' to list the product ID on this system");
    	System.out.println("'<license filename>' to deploy a license " 
                            + "\n\t" + "\t" + "Example: nmslm_tool -c <license>");
        System.out.println("'-s [<server port> " 
                            + "<request trace enabled> " 
                            + "<response trace enabled> " 
                            + "<trace state>]' " 
                            + "\n\t" + "\t" + "to change server settings." 
                            + "\n\t" + "\t" + "Example: nmslm_tool -c -s 16000 false false false");
    	System.out.println("'-r y' to reset the product ID");
    	System.out.println("'-l' to view the license info");
    	
    	System.out.println("");

        // The same list '-p' prints is appended, so the help also shows the product IDs this
        // machine offers.
        this.printInterfaceInfo();
	}
	
	/**
	 * This method change the server settings.
     * 
     * @param settingList : 
     *            The new server settings.
	 */
	private void configureServer(Vector settingList)
	{
		// Loading first means the printout at the end shows the stored values when no arguments
		// are given.
		ServerConfig settings = new ServerConfig();
        settings.load(); 
        if(settingList.size() > 0) 
        {
            // All four settings or none: three values print this message and change nothing.
            if(settingList.size() != 4) 
            {
                System.out.println("Bad number of arguments. You must provide all 4 settings.");
                return;
            }
            String portNum = settingList.get(0).toString();
            String reqTrace = settingList.get(1).toString();
            String resTrace = settingList.get(2).toString();
            String traceState = settingList.get(3).toString();
            
            int port = 0;
            try{
                // A non-numeric port such as 'abc' throws NumberFormatException and stops here
                // without saving.
                port = Integer.parseInt(portNum);
            }
            catch(NumberFormatException ex) 
            {
                System.out.println("The server port entered is invalid.");
                return;
            }
            // Ports 1 to 65535 inclusive are accepted, so 0 or 70000 is rejected.
            IndexRange rangePort = new IndexRange(1, MAX_PORT);
            
            if(!rangePort.contains(port)) 
            {
                System.out.println("The server port entered is invalid.");
                return;
            }
            
            // isBooleanText ignores case, and Boolean.valueOf does too, so 'TRUE' is accepted and
            // stored as true, while 'yes' is rejected.
            if(!isBooleanText(reqTrace) ||
              !isBooleanText(resTrace) ||
              !isBooleanText(traceState)) 
            {
                System.out.println("The options were not valid. Use 'true' or 'false'.");
                return;
            }
           
            // Values are applied only after all four pass, so a bad value leaves the stored
            // settings untouched.
            settings.setPort(port);
            settings.setTraceRequest(Boolean.valueOf(reqTrace));
            settings.setTraceResponse(Boolean.valueOf(resTrace));
            settings.setTraceState(Boolean.valueOf(traceState).booleanValue());

            try 
            {
                // A failed save prints a message, and the settings are still printed below.
                settings.save();
            }
            catch(IOException ioe) 
            {
                System.out.println("A problem occured while saving settings.");
            }
        }
        // The printout reads ServerConfig's static getters, not the local settings object.
        System.out.println("Server config:");
        System.out.println("Server Port: " + ServerConfig.getPort());
        System.out.println("Request trace enabled: " + ServerConfig.isTraceRequest());
        System.out.println("Response trace enabled: " + ServerConfig.isTraceResponse());
        System.out.println("Trace state: " + ServerConfig.isTraceState());       
	}

    /**
     * Tells if the text is a boolean value.
     * 
     * @param text : The text to test.
     * @return bool : True, if the text is a boolean value, false otherwise.
     */
    private static boolean isBooleanText(String text) 
    {
        // Compares the lowercased text with 'true' and 'false', so 'False' passes and ' true' with
        // a leading space fails.
        boolean bool = true;

        if(!text.toLowerCase().equals("true") && 
            !text.toLowerCase().equals("false"))
        {
            bool = false;
        }
        return bool;
    }

    /**
     * This method sends an update request to the license server.
     *
     * @return int : The status returned by the server, '-1' if the server could not be reached.
     */
    public static int updateServer()
	{
		// Starts at 0, the status deployLicense treats as success; a failure to connect, exchange
		// or parse becomes -1 through the catch blocks. Being static, it is also called by
		// resetProductId and printLicenseInfo.
		int result = 0;
		// Sync request with id 0 and an empty sync element, one element per CRLF-terminated
		// line.
		String command = ProtocolTags.REQUEST_OPEN + " "
						+ ProtocolTags.ID_ATTRIBUTE 
						+ "=\"" + 0 + "\">" 
						+ "\r\n";
		command = command 
					+ "\t" + ProtocolTags.SYNC_OPEN 
					+ "\r\n";
		command = command
					+ "\t" + ProtocolTags.SYNC_CLOSE 
					+ "\r\n";
		command = command
					+ ProtocolTags.REQUEST_CLOSE + "\r\n";	
		
		try
		{
			// Each call opens a new connection to the local server port and stores it in the
			// shared ManagerFrame.socket field, replacing any socket printLicenseInfo is using; a
			// refused connection throws IOException and yields -1.
			ManagerFrame.socket = new Socket("localhost", ManagerFrame.serverPort);
			// The request is written as UTF-8, while the reply is decoded with the platform
			// default charset.
			BufferedWriter sendCommand = new BufferedWriter(new OutputStreamWriter(ManagerFrame.socket.getOutputStream(), "UTF8"));
			BufferedReader getCommand = new BufferedReader(new InputStreamReader(ManagerFrame.socket.getInputStream()));
								
			sendCommand.write(command);
			// flush is needed because BufferedWriter holds the text until then, and the server
			// would not receive the request before readLine starts waiting.
			sendCommand.flush();
			// readLine blocks until the first reply line arrives; the loop then adds only lines
			// already available, since ready turns false once the received input runs out.
			String answer = getCommand.readLine();
			answer = answer + "\n";
			while((getCommand.ready()))
			{
				answer = answer + getCommand.readLine();
				answer = answer + "\n";
			}
			// ResponseParser turns the reply text into a status that is returned as is, so a
			// nonzero server status also reaches the caller.
			ResponseParser parser = new ResponseParser();
			ParsedResponse status = parser.parse(answer);
			result = status.getStatus();
		}
		catch(IOException ioe)
		{
			result = -1;
		}
		catch(java.lang.NullPointerException eNull)
		{
			result = -1;
		}
		return result;
	}
         
    /**
     * Display the command line tool banner info.
     *
     */
    private void printBanner()
    {
        System.out.println(banner);
    }
    
    /**
     * Prints the current product ID, or the product ID of an interface selected by the user.
     *
     */
    private void showProductId()
    {
        // With no product ID set, the user picks an interface and the ID that interface would give
        // is printed without being stored.
        if(ProductIdManager.isProductIdSet()) 
        {
            System.out.println("Current product ID: " + ProductIdManager.getPrefix() 
                               + ProductIdManager.getProductId());
        }
        else 
        {
            int select = selectInterface();
            if(select != 0)
            {
                // selectInterface numbers interfaces from 1, so choice 2 prints the entry at index
                // 1; this matches the menu only while md5All of readMacList lists entries in the
                // order listNicNames does.
                Vector vProductId = NetworkInfo.md5All(NetworkInfo.readMacList());
                System.out.println("The product ID is: " + ProductIdManager.getPrefix()
                                   + vProductId.get(select - 1).toString());
            }
        }
    }
    
    /**
     * Starts the interactive menu.
     *
     */
    private void runInteractiveMenu()
    {
        // The menu is built once; the loop has no exit of its own, and the process ends only
        // through choice 0 or the end of input in readChoice.
        buildMenu();
        int selection = 0;
        IndexRange range = new IndexRange(IndexRange.FIRST_INDEX, menuItems.size() - 1);
        while(true)
        {
            printMenu();
            selection = readChoice();
            // Out-of-range or non-numeric input is read again without reprinting the menu; typing
            // 9 or 'abc' (read as -1) simply waits for another line.
            while(!range.contains(selection))
            {
                selection = readChoice();
            }                
            handleMenuChoice(selection);
        }
    }
    
    /**
     * Builds the interactive menu.
     *
     */
    private void buildMenu() 
    {
        // The number at the start of each entry must match a case label in handleMenuChoice, and
        // the entry count sets the accepted range.
        menuItems.add("1- Deploy a license");
        menuItems.add("2- Change server settings");
        menuItems.add("3- View product ID");
        menuItems.add("4- Reset product ID");
        menuItems.add("5- Display license info");
        menuItems.add("6- About");
        menuItems.add("0- Exit");
    }
    
    /**
     * Display the interactive menu.
     *
     */
    private void printMenu()
    {
        System.out.println("\nNMSLM Console tool:");
        for(int i = 0; i < menuItems.size(); i++) 
        {
            System.out.println(menuItems.get(i).toString());
        }
    }
    
    /**
     * This method returns the next user choice.
     * 
     * @return The next user choice.
     */
    private int readChoice()
    {
        int choice = -1;
        try 
        {
            // One reader serves every prompt. End of input exits; any other failure gives -1,
            // which no range built by IndexRange accepts.
            choice = Integer.parseInt(consoleInput.readLine().trim());
        }
        catch(NullPointerException e)
        {
            // readLine gave null: no more choices can come.
            System.exit(0);
        }
        catch(Exception e){}
        return choice;
    }
    
    /**
     * Handle the user selection of the interactive menu.
     * 
     * @param choice : The selected choice.
     */
    private void handleMenuChoice(int choice)
    {
        // Only 0 to 6 arrive here, as runInteractiveMenu checks the range first; choice 3 prints
        // the current or selected product ID and then the full interface list.
        switch(choice)
        {
            case 0 :
                System.exit(0);
                break;
            case 1 :
                promptLicensePath();
                break;
            case 2 : 
                serverSettingsMenu();
                break;
            case 3 : // View ProductId
                showProductId();
                printInterfaceInfo();
                break;
            case 4 :
                // Reset runs only after the user answers 1 in confirmReset, since it moves the
                // deployed license file away.
                if(confirmReset())
                {
                    resetProductId();
                }
                break;
            case 5 :
                showLicenseInfo(); 
                break;
            case 6 :
                System.out.println("");
                printBanner();
                break;
        }
        
     }
    
    /**
     * Confirm that the product ID must be reset.
     * 
     * @return 'true' if the product ID must be reset, 'false' otherwise.
     */
    private boolean confirmReset()
    {
        // Reads repeat until 0 or 1 is typed; anything else, including non-numeric text read as
        // -1, is silently read again.
        System.out.println("\nWarning:" +
                "\nResetting the product ID will remove the licenses currently installed." +
                "\n\nContinue?");
        System.out.println("1- Yes");
        System.out.println("0- No");

        IndexRange range = new IndexRange(IndexRange.FIRST_INDEX, 1);
        
        int userSelection = readChoice();

        while(!range.contains(userSelection))
        {
            userSelection = readChoice();
        }
        if(userSelection == 1 ) 
        {
            return true;
        }
        return false;
    }

    /**
     * This method displays the prompt for getting the path of the license file.
     *
     */
    private void promptLicensePath() {
        // Uses the same deployment rule as the command line. At end of input readLine gives null,
        // trim throws, the catch returns silently to the menu, and the next readChoice then ends
        // the process.
        System.out.println("\nEnter the path to the license file:");
        
        try {
            String path;
            path = consoleInput.readLine();
            // Trimming drops spaces around a typed or pasted path before the existence check.
            path = path.trim();
            File license = new File(path);
            if(license.exists() && ProductIdManager.isProductIdSet()) 
            {
                deployLicense(path);
            }
            else if(license.exists()) 
            {
                if(path.indexOf("-eval") > 0)
                    {
                        deployLicense(path);
                    }
                    else 
                    {
                        deployFile(path);
                    }
            }
            else 
            {
                System.out.println("File not found.");
            }
        }
        catch(Exception e) {}
    }

    /**
     * This method displays the server settings menu.
     */
    private void serverSettingsMenu() {
        // Works on one loaded ServerConfig; changes stay in memory until choice 6 saves them, and
        // choice 0 returns without saving.
        ServerConfig settings = new ServerConfig();
        settings.load();     
        // The first build only sizes the range, giving 0 to 6 for the seven entries.
        buildSettingsMenu(settings);
        IndexRange range = new IndexRange(IndexRange.FIRST_INDEX, settingsItems.size() - 1);
        while(true)
        {
                // Rebuilding on each pass makes the displayed values reflect the toggle or port
                // change made in the previous pass.
                buildSettingsMenu(settings);
                printSettings();
                int selection = readChoice();
                while(!range.contains(selection))
                {
                    selection = readChoice();
                }
                switch(selection)
                {
                    case 0 :
                        return;
                    case 1 :
                        changePort(settings);
                        break; 
                    case 2 :
                        // Each toggle reads the current value from ServerConfig's static getter
                        // and sets its opposite, so true becomes false and the next pass shows it.
                        settings.setTraceRequest(!ServerConfig.isTraceRequest());
                        break;
                    case 3 :
                        settings.setTraceResponse(!ServerConfig.isTraceResponse());
                        break;
                    case 4 :
                        settings.setTraceState(!ServerConfig.isTraceState());
                        break;
                    case 5 :
                        // Called on the class rather than on the loaded settings; nothing is saved
                        // here.
                        ServerConfig.resetDefaults();
                        break;
                    case 6 :
                        // A failed save is reported, and the menu keeps the values in memory.
                        try 
                        {
                            settings.save();
                        }
                        catch(Exception e)
                        {
                            System.out.println("A problem occured while saving settings.");
                                
                        }
                            break;
                }
            }
    }
    
    /**
     * Builds the server settings menu. 
     * 
     * @param fSettings : The server settings.
     */
    private void buildSettingsMenu(ServerConfig fSettings)
    {
            // A new Vector is built on each call, so entries never pile up across passes; the
            // numbers must match the switch in serverSettingsMenu.
            settingsItems = new Vector();
            settingsItems.add("1- Server Port: " + ServerConfig.getPort());
            settingsItems.add("2- Request trace enabled: " + ServerConfig.isTraceRequest());
            settingsItems.add("3- Response trace enabled: " + ServerConfig.isTraceResponse());
            settingsItems.add("4- Trace state: " + ServerConfig.isTraceState());
            settingsItems.add("5- Reset default settings");
            settingsItems.add("6- Save settings");
            settingsItems.add("0- Exit menu");
    }

    /**
     * Replaced on each buildSettingsMenu call; printSettings prints whatever the last build
     * produced.
     */
    private Vector settingsItems = new Vector();
    /**
     * Display the settings menu.
     *
     */
    private void printSettings()
    {   
        System.out.println("\nCurrent server settings:");   
        for(int i = 0; i < settingsItems.size(); i++) 
        {
            System.out.println(settingsItems.get(i));
        }
    }
    /**
     * This method changes the server port.
     * 
     * @param fSettings : The server settings.
     */
    private void changePort(ServerConfig fSettings)
    {     
        // The range runs 0 to 65535, but 0 is handled first as the exit value, so only 1 to 65535
        // can be set.
        IndexRange range = new IndexRange(IndexRange.FIRST_INDEX, MAX_PORT);

        int userSelection = 0;
        System.out.println("Enter new port (0 to exit):");
        try 
        {
            String path;
            // End of input makes trim throw and non-numeric text makes parseInt throw; both are
            // caught below and leave the port unchanged without a message.
            path = consoleInput.readLine();
            path = path.trim();
            userSelection = Integer.parseInt(path);
            if(userSelection != 0)
            {
                if(range.contains(userSelection))
                {
                    fSettings.setPort(userSelection);
                }
                else 
                {
                    // Only out-of-range numbers such as 70000 print this.
                    System.out.println("Invalid port number.\n");
                }
            } 
         }
         catch(Exception e) {}
        
    }
    
    /**
     * This method resets the product id.
     *
     */
    private void resetProductId() {
        // Moves the deployed license file to a backup, tells the server, reloads the license and
        // clears the product ID. The backup name is built before ProductIdManager.reset because it
        // uses the current ID; with no ID set it is 'default.lcs'. Any exception is swallowed, so
        // a failure prints nothing.
        try {        
            File license = new File(this.license.getLicenseFilePath());
            File backupFile = null;
            if(license.exists()) {
                String backupName = "";
                if(ProductIdManager.isProductIdSet()) {
                    backupName = ProductIdManager.getPrefix() 
                                        + ProductIdManager.getProductId()
                                        + ".lcs";
                    backupFile = new File(LicensePaths.getLicenseDirectory() 
                                            + backupName);
                }
                else {
                    backupName = "default.lcs";
                    backupFile = new File(LicensePaths.getLicenseDirectory() 
                                            + backupName);
                }
                // An older backup with the same name is deleted first, since File.renameTo may
                // fail when the target already exists.
                if(backupFile.exists()) {
                    backupFile.delete();
                }
                license.renameTo(backupFile);
                
                // The sync request goes out after the move, so the server is asked to update while
                // the license file is gone; its status is not checked.
                updateServer();
                System.out.println("\nYour product ID has been reset.\n"
                                + "\nA backup of your deployed licenses has been saved as:\n"
                                + backupName);
            }
                
            // Runs even when no license file existed, so the reset then only reloads and clears
            // the ID, printing no message.
            this.license.loadLicense();
            ProductIdManager.reset();
        }
        catch(Exception e){}
        
    }
    
    /**
     * Displays the license info.
     *
     */
    private void showLicenseInfo() {
        printLicenseInfo(license);
    }

    /**
     * This method lets the user select the network interface.
     * 
     * @return The interface index.
     */
    private int selectInterface()
    {
        // With two interfaces the items are '1- ...', '2- ...' and '0- Exit menu', so the range is
        // 0 to 2 and 0 means no interface was chosen.
        int selection = 0;

        // The list is built once per tool run and reused on later calls.
        if(interfaceItems.isEmpty()) 
        {
            buildInterfaceMenu();
        }

        IndexRange range = new IndexRange(0, interfaceItems.size() - 1);
        printInterfaces();
        selection = readChoice();
        while(!range.contains(selection))
        {
            selection = readChoice();
        }

        return selection;
    }

    /**
     * Display the available network interfaces.
     *
     */
    private void printInterfaces()
    {
        System.out.println("\nNetwork Interface Selection:");
        
        for(int i = 0; i < interfaceItems.size(); i++) {
            System.out.println(interfaceItems.get(i).toString());
        }
    }

    /**
     * Builds the available interfaces menu.
     *
     */
    private void buildInterfaceMenu() 
    {
        // Each interface name is paired with the entry at the same index of the md5All list; the
        // menu number is index plus one, which showProductId undoes by subtracting one.
        Vector productIds = NetworkInfo.md5All(NetworkInfo.readMacList());
        Vector interfaces = NetworkInfo.listNicNames();

        for(int i =0; i < interfaces.size(); i++) 
        {
                interfaceItems.add((i+1) + "- " 
                                + interfaces.get(i).toString()
                                + "\t (Product ID: " + ProductIdManager.getPrefix() + productIds.get(i).toString() + ")");
        }
        // The exit line is added last, so the list is never empty and the range in selectInterface
        // always includes 0.
        interfaceItems.add("0- Exit menu");
            
    }
    
    /**
     * Display the available interfaces and their corresponding product ID.
     *
     */
    private void printInterfaceInfo() 
    {
        // Loops over the MAC list size while reading names from listNicNames at the same index, so
        // both lists must line up entry by entry.
        Vector available = NetworkInfo.readMacList();
        Vector productIds = NetworkInfo.md5All(available);
        Vector interfaces = NetworkInfo.listNicNames();

        System.out.println("\nAvailable Interfaces:");
        for (int i = 0; i < available.size(); i++) 
        {
            System.out.println(interfaces.get(i).toString() +
                    "\t (Product ID: " + ProductIdManager.getPrefix() + productIds.get(i).toString() + ")");
        }
    }

    /**
     * This method deploys a new license.
     * 
     * @param licensePath : The license path.
     */
    private void deployLicense(String licensePath)
    {
        // A '-eval' match after the first character marks the deployment as evaluation, the same
        // test the callers use. Every outcome except a redeployed overwrite ends with a server
        // update at the bottom.
        System.out.println("Deploying license " + licensePath);
        try {
            boolean evaluation = false;
            if(licensePath.indexOf("-eval") > 0)
            {    
                evaluation = true;
            }
            // deploy reports each kind of failure as its own exception, and each catch below turns
            // it into a message instead of stopping the tool.
            license.deploy(licensePath, evaluation);
        }catch (FileNotFoundException e) {
            System.out.println("File not found : " + licensePath);
        }
        catch (IOException e) {
            System.out.println("IO Error while reading file : " + licensePath);
        }
        catch (LicenseExistsException e) { 
            System.out.println(e.getMessage() + "\n"
                +"Do you want to overwrite the file? (Y/N)");           
            // Stays false until 'y' is read, so the loop keeps asking.
            boolean response = false;
            // Only "y", "n" or the end of input ends the prompt, with any case and spaces ignored. "n"
            // and the end of input exit; "y" leaves the loop and deploys again with overwrite enabled.
            do {
                try{
                    String line = consoleInput.readLine();
                    if(line == null || line.trim().toLowerCase().equals("n")) {
                       
                        System.out.println("Deployment of license file(s) aborted.");
                            
                        System.exit(0);
                    }
                    else if(line.trim().toLowerCase().equals("y")){
                            response = true;
                    }
                }catch(IOException ioe){}
                if(!response) {
                    System.out.println("Do you want to overwrite it? (Y/N)");                   
                }           
            } while(!response);          
            // Overwrite is enabled on the manager before the second attempt so that attempt
            // replaces the existing license; the return means the server update below runs once,
            // inside the recursive call.
            license.enableOverwrite();
            deployLicense(licensePath);
            return;
        }
        catch (InvalidLicenseException e) {
            System.out.println(e.getMessage() + "\n" + licensePath);
        }
        catch (IncompatibleLicenseException e) {
            System.out.println( "The new license could not be deployed. The license file may not be compatible with your product ID.\n"
                               + "Please contact your NMS salesman.");
        }
        catch (DeploymentException e) {
            System.out.println("Error while deploying the following license file : " 
                            + licensePath + "\n" + e.getMessage());
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Reached after success and after each handled failure, so the server is synced in both
        // cases.
        int serverStatus = 0;
        System.out.println("Updating Server...");
        // Only status 0 counts as complete; -1 from an unreachable server and any other nonzero
        // status both print 'Server unavailable.'
        if((serverStatus = updateServer()) == 0)
        {
            System.out.println("Update complete.");
        }
        else
        {
            System.out.println("Server unavailable.");
        }
    }
    
    /**
     * Prints the license info on the console.
     * 
     * @param license : The current license.
     */
    private void printLicenseInfo(LicenseManager license) 
    {

        // Prints two sections: the sessions the server reports, then each product and feature of
        // the local license document with units granted and available. Any exception reaching the
        // outer catch, such as a failed session request, replaces the rest with 'Information not
        // available.'
        try {
            System.out.println("");
            if(license.loadLicense() == null) 
            {
                System.out.println("Information not available.");
                return;
            }
            LicenseDocument licenseDocument = license.getLicenseFile().getDocument();
            try 
            {
                // The connection goes into the shared ManagerFrame.socket field; fetchSessions and
                // every queryUnits call below read that field.
                ManagerFrame.socket = new Socket("localhost", ManagerFrame.serverPort);
            }
            catch(UnknownHostException uhe) 
            {
                // An unconnected socket stands in when the server cannot be reached. fetchSessions
                // then fails with an IOException, and the outer catch prints "Information not
                // available."
                ManagerFrame.socket = new Socket();
            }
            catch(IOException ioe) 
            {
                ManagerFrame.socket = new Socket();
            }
            // v is null when fetchSessions absorbs a NullPointerException; v.size() then throws
            // one, which the catch below absorbs so only the session list is skipped.
            Vector v = fetchSessions(ManagerFrame.socket);
            int position = 0;
            try {
                System.out.println("Licenses");
                for(int i = 0; i < v.size(); i++) 
                {
                    position = i;
                    SessionInfo session = (SessionInfo)v.get(i);
                    System.out.println("  Session " + (i+1));
                    try 
                    {
                        // An ArrayIndexOutOfBoundsException while reading records stops only the
                        // current session's list.
                        for(int j = 0; j < session.getLicenseCount(); j++) 
                        {
                            LicenseRecord feature = session.getLicense(j);
                            System.out.println("    License " + (j+1));
                            System.out.println("      Product :\t" + feature.getProduct());
                            System.out.println("      Version :\t" + feature.getVersion());
                            System.out.println("      Feature :\t" + feature.getFeature());
                            
                            System.out.print("      Units granted :\t");
                            System.out.println(feature.getUnitsGranted());
                        }
                        // A session with a count of zero or less prints this line instead of
                        // records.
                        if(session.getLicenseCount() <= 0) 
                        {
                            System.out.println("    No license granted");
                        }
                    }
                    catch(ArrayIndexOutOfBoundsException aioobe) 
                    {
                    }
                }
            }
            catch(java.lang.NullPointerException eNull)
            {
            }
            catch(ArrayIndexOutOfBoundsException aioobe) 
            {
            }
            // The document, not the server, decides which products and features are listed.
            for(int i = 0; i < licenseDocument.getProductLicenseCount(); i++){
                ProductLicense product = licenseDocument.getProductLicense(i);
                System.out.println( product.getName().getValue());
                System.out.println("  Product : " + product.getProduct().getValue());
                System.out.println("  Version : " + product.getVersion().getValue());
                
                ComponentList featureList = product.getComponents();
                for(int j = 0; j<featureList.getComponentCount(); j++){
                    LicenseComponent feature = featureList.getComponent(j);
                    // ManagerFrame.socket is read again for each feature, so once updateServer
                    // below replaces it, later queries go over the new connection.
                    int units = queryUnits(ManagerFrame.socket, product.getProduct().getValue(), feature.getFeature().getValue(), product.getVersion().getValue());
                    System.out.println("  " + feature.getFeature().getValue());
                    // A negative result means no usable count came back, so the document's total
                    // is used, which shows 0 granted and the full total available.
                    if(units < 0){
                        units = feature.getUnits().getIntValue();
                    }
                    
                    // Granted is total minus available: with 10 units in the document and 3
                    // reported, 7 are granted and 3 available.
                    int granted = feature.getUnits().getIntValue() - units;
                    
                    // When the server reports more than the document holds, for example 12 against
                    // 10, a sync is sent and granted is shown as 0 while available still shows 12.
                    if(units > feature.getUnits().getIntValue()) 
                    {
                        updateServer();
                        granted = 0;
                    }

                    System.out.println("    Units granted : " 
                                    + granted + "          ");
                    System.out.println("    Units available : " 
                                    + (units) + "          ");
                    
                }
                position++;
                
            }
        }
        catch(Exception e) {
            System.out.println("Information not available.");
        }
        
    }

    /**
     * Asks the server for its current sessions.
     *
     * @param client : The connection to the server.
     * @return The sessions, or null if no answer could be read.
     */
    private Vector fetchSessions(Socket client)
    throws IOException 
    {
        // Sends a sessions request with id 0 and returns what parseSessions builds; an IOException
        // is rethrown to printLicenseInfo, while a NullPointerException leaves the result null.
        BufferedWriter sendCommand;
        Vector result = null;
        String command = ProtocolTags.REQUEST_OPEN + " " 
            + ProtocolTags.ID_ATTRIBUTE 
            + "=\"" + 0 + "\">" 
            + "\r\n";
        command = command + "\t" 
            + ProtocolTags.SESSIONS_OPEN 
            + "\r\n";
        command = command + "\t" 
            + ProtocolTags.SESSIONS_CLOSE 
            + "\r\n";
        command = command 
            + ProtocolTags.REQUEST_CLOSE 
            + "\r\n";
        try 
        {
            // The new writer and reader wrap the same socket streams that queryUnits later wraps
            // again, so the requests share one connection.
            sendCommand = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), "UTF8"));
            
            BufferedReader getCommand = new BufferedReader(new InputStreamReader(client.getInputStream()));
            
            sendCommand.write(command);
            sendCommand.flush();
                
            // Same reading scheme as updateServer: block for the first line, then add only lines
            // already available.
            String answer = getCommand.readLine();
            answer = answer + "\n";
            while((getCommand.ready())) 
            {
                answer = answer + getCommand.readLine();
                answer = answer + "\n";
            }
            
            result = parseSessions(answer);
            
        }catch(UnknownHostException uhe) {}
        catch(IOException ioe) 
        {
            throw ioe;
        }
        catch(java.lang.NullPointerException eNull) {}
        
        return result;
    }

    /**
     * Builds a session for each <Session> block of the server answer.
     */
    private Vector parseSessions(String command) 
    {
        // Splits the answer on whitespace, StringTokenizer's default, and rebuilds each block from
        // a '<Session>' token through the next '</Session>' token, one token per CRLF line, for
        // SessionInfo.parse; '<Session> <Id>4</Id> </Session>' becomes three lines. Only a token
        // exactly equal to '<Session>' opens a block, and an answer ending before '</Session>'
        // makes nextToken throw NoSuchElementException, which reaches the outer catch of
        // printLicenseInfo.
        Vector sessionList = new Vector(10, 10);
        String tmp = null;
        String sessionString = null;
        SessionInfo session = null;
        StringTokenizer sTokenizer = new StringTokenizer(command);
        
        while(sTokenizer.hasMoreTokens()) {
            tmp = sTokenizer.nextToken();
            
            if(tmp.equals("<Session>"))
            {
                sessionString = new String("");
                sessionString = sessionString + tmp + "\r\n";
                while(!(tmp.equals("</Session>")))
                {
                    tmp = sTokenizer.nextToken();
                    sessionString = sessionString + tmp + "\r\n";
                }
                session = new SessionInfo();
                session.parse(sessionString);
                sessionList.add(session);
            }
        }     
                    
        return sessionList;       
    }
    
    /**
     * Asks the server for the units of a feature.
     *
     * @return The units, the negative status of the server on error, or -1 if no answer could be read.
     */
    private int queryUnits(Socket client, String product, String feature, String version) 
    {
        // Asks for the units of one product, feature and version, each value on its own line
        // inside its tag. The server's unit count is returned unless the status is negative, in
        // which case the status is returned instead, so status -2 gives -2; connection or parse
        // failures give -1, and the caller treats any negative value as no answer.
        int result = 0;
        int units = 0;
        
        String command = (ProtocolTags.REQUEST_OPEN 
                + " " + ProtocolTags.ID_ATTRIBUTE 
                + "=\"" 
                + 0 
                + "\">" 
                + "\r\n");
        command = (command 
                    + "\t" + ProtocolTags.UNITS_OPEN 
                    + "\r\n");
        command = (command 
                    + "\t\t" + ProtocolTags.PRODUCT_OPEN 
                    + "\r\n");
        command = (command 
                    + "\t\t\t" + product 
                    + "\r\n");
        command = (command 
                    + "\t\t"
                    + ProtocolTags.PRODUCT_CLOSE 
                    + "\r\n");
        command = (command 
                    + "\t\t"
                    + ProtocolTags.FEATURE_OPEN 
                    + "\r\n");
        command = (command 
                    + "\t\t\t"
                    +  feature
                    + "\r\n");
        command = (command 
                    + "\t\t"  + ProtocolTags.FEATURE_CLOSE
                    + "\r\n");
        command = (command 
                    + "\t\t" + ProtocolTags.VERSION_OPEN 
                    + "\r\n");
        command = (command 
                    + "\t\t\t" + version 
                    + "\r\n");
        command = (command 
                    + "\t\t" + ProtocolTags.VERSION_CLOSE
                    + "\r\n");
        command = (command 
                    + "\t" + ProtocolTags.UNITS_CLOSE 
                    + "\r\n");
                    
        command = (command 
                    + ProtocolTags.REQUEST_CLOSE 
                    + "\r\n");
        
        BufferedWriter sendCommand;
        
        try 
        {
            sendCommand = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), "UTF8"));
            
            BufferedReader getCommand = new BufferedReader(new InputStreamReader(client.getInputStream()));
            
            sendCommand.write(command);
            sendCommand.flush();
                
            String answer = getCommand.readLine();
            answer = answer + "\n";
            while((getCommand.ready())) 
            {
                answer = answer + getCommand.readLine();
                answer = answer + "\n";
            }
            
            ResponseParser parser = new ResponseParser();
            ParsedResponse status = parser.parse(answer);
            // A positive nonzero status still returns the unit count; only negative statuses
            // replace it.
            units = status.getUnits();
            int statusCode = status.getStatus();
            if(statusCode < 0)
            {
                units = statusCode;
            }
            result = units;
            
        }catch(UnknownHostException uhe) 
        {
            result = -1;
        }
        catch(IOException ioe) 
        {
            result = -1;
        }
        catch(java.lang.NullPointerException eNull) 
        {
            result = -1;
        }
        
        return result;
    }
    
    /**
     * Inclusive integer range used to validate every menu and port choice; a lower bound below 0
     * is raised to 0.
     */
    private class IndexRange
    {
        /**
         * Lowest value any range allows; the menus number their exit choice 0, so ranges start
         * here.
         */
        public static final int FIRST_INDEX = 0;
        private int first;
        private int last;
        
        public IndexRange(int _first, int _last)
        {
            // Clamping means new IndexRange(-5, 3) covers 0 to 3, so a negative value such as
            // readChoice's -1 is never inside.
            if(_first < FIRST_INDEX)
            {
                this.first = FIRST_INDEX;
            }
            else
            {
                this.first = _first;
            }
            last = _last;
        }
        
        public boolean contains(int index)
        {
            // Both ends are inclusive: for 0 to 6, 0 and 6 pass and 7 fails; if last is below
            // first, nothing passes.
            if(index < this.first || index > this.last)
            {
                return false;
            }
        
            return true;
        }
    }
}
