package com.obretia.license.servertool;

import com.obretia.license.core.LicensePaths;
import com.obretia.license.core.LicenseExistsException;
import com.obretia.license.core.InvalidLicenseException;
import com.obretia.license.core.DeploymentException;
import com.obretia.license.core.LicenseRecord;
import com.obretia.license.core.ProductIdManager;
import com.obretia.license.manager.LicenseManager;
import com.obretia.license.manager.ParsedResponse;
import com.obretia.license.manager.ProtocolTags;
import com.obretia.license.manager.ResponseParser;
import com.obretia.license.server.ServerConfig;
import com.obretia.license.manager.SessionInfo;
import com.obretia.license.document.ComponentList;
import com.obretia.license.document.IncompatibleLicenseException;
import com.obretia.license.document.LicenseComponent;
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
 * Console Main class.
 */
public class ConsoleTool
{
	private LicenseManager licenseStore = null;
	
	private final String banner =
		"Acme License Manager tool.\n" +
		"Version : 2.2" +
		"\n\nCopyright 2004 Acme Systems.\n" +
		"All right reserved.";
		
			
	private Vector mainMenuItems = new Vector();
	private Vector interfaceMenuItems = new Vector();
	private Vector settingsMenuItems = new Vector();
	
	private static final int maxPort = 65535;
	
	
	/**
	 * Console Main
	 *@param ls - license installer.
	 *@param args - command line arguments.
	 */
	public ConsoleTool (LicenseManager ls, Object[] args)
	{
		licenseStore = ls;
		Vector argsV = new Vector (10,10);
		String arg0 = null;
		
		printBanner();
		
		if (ProductIdManager.isProductIdSet())
			printProductId();
		
		if (args.length > 0)
		{
			for (int i = 0; i < args.length; i++)
				argsV.add(args[i]);
			
			arg0 = argsV.get(0).toString();
			
			if (arg0.equals ("-i"))
				runInteractiveMenu();
			else if (arg0.equals ("-d"))
			{
				if (argsV.size() == 2)
				{
					String filename = argsV.get(1).toString();
					
					File file = new File (filename);
					
					if (file.exists() && ProductIdManager.isProductIdSet())
					{
						deployLicense (filename);
					}
					else if (file.exists())
					{
						if (filename.indexOf ("-eval") > 0) //Should check the hashcode to make sure this is valid but that can be done later.
						{
							deployLicense (filename);
						}
						else
						{
							deployWithProductId (filename);
						}
					}
					else
						System.out.println ("File not found.");
				}
				else
					System.out.println ("You must provide one license filename.");
			}
			else if (arg0.equals ("-s"))
			{
				argsV.remove ("-s");
				configureServer (argsV);
			}
			else if (arg0.equals ("-r"))
			{
				if (argsV.size() >= 2)
				{
					if (argsV.get(1).toString().toLowerCase().equals("y"))
						resetProductId();
				}
				else
					printHelp();
			}
			else if (arg0.equals ("-l"))
				printLicenseInfo (licenseStore);
			else if (arg0.equals ("-p"))
				listAvailableInterfaces();
			else if (arg0.toCharArray()[0] != '-')
			{
				File file = new File (arg0);
				
				if (file.exists() && ProductIdManager.isProductIdSet())
				{
					deployLicense (arg0);
				}
				else if (file.exists())
				{
					if (arg0.indexOf ("-eval") > 0) //Should check the hashcode to make sure this is valid but that can be done later.
					{
						deployLicense (arg0);
					}
					else
					{
						deployWithProductId (arg0);
					}
				}
				else
					System.out.println ("File not found.");
			}
			else
				printHelp();
		}
		else
			printHelp();				
		
		System.exit (0);
	}
	
	
	/**
	 * Try to deploy file with it's provided product id.
	 *@param filename - file to deploy
	 */
	private void deployWithProductId (String filename)
	{
		//Check the file for a productId
		String productId = null;
		productId = licenseStore.findProductId (filename);
		
		if (productId != null)
		{
			ProductIdManager.setProductId (productId);
			
			System.out.println ("Using product ID: " + ProductIdManager.getPrefix() + ProductIdManager.getProductId());
			
			deployLicense (filename);
		}
		else
			System.out.println ("The license file cannot be deployed: could not find the product ID.");
	}
	
	
	/**
	 * Display command line mode usage.
	 *
	 */
	private void printHelp()
	{
		System.out.println ("\nACMELM Console Tool help");
		System.out.println ("Use 'acmelm_tool -c' with one of the following command:");
		System.out.println ("'-i' to get the interactive menu");
		System.out.println ("'-p' to list the product ID on this system");
		System.out.println ("'<license filename>' to deploy a license \n\t\tExample: acmelm_tool -c <license>");
		System.out.println ("'-s [<server port> <request trace enabled> <response trace enabled> <trace state>]' \n\t\tto change server settings.\n\t\tExample: acmelm_tool -c -s 16000 false false false");
		System.out.println ("'-r y' to reset the product ID");
		System.out.println ("'-l' to view the license info");		
		System.out.println ("");
		
		listAvailableInterfaces();
	}
	
	
	/**
	 * Modify the server settings.
	 *@param v - Vector of arguments.
	 */
	private void configureServer (Vector v)
	{
		//-s <server port> <request trace enabled> <response trace enabled> <trace state>
		ServerConfig ss = new ServerConfig();
		ss.load();
		
		if (v.size() > 0)
		{
			if (v.size() != 4)
			{
				System.out.println ("Bad number of arguments. You must provide all 4 settings.");
				return;
			}
			
			String port = v.get(0).toString();
			String requestTrace = v.get(1).toString();
			String responseTrace = v.get(2).toString();
			String traceState = v.get(3).toString();
			
			int portNumber = 0;
			
			try
			{
				portNumber = Integer.parseInt (port);
			}
			catch (NumberFormatException nfe)
			{				
				System.out.println ("The server port entered is invalid.");
				return;
			}

			IntRange ir = new ConsoleTool.IntRange(1, maxPort);
			
			if (!ir.contains(portNumber))
			{
				System.out.println ("The server port entered is invalid.");
				return;
			}
			
			if (! isBooleanString (requestTrace) ||
				! isBooleanString (responseTrace) ||
				! isBooleanString (traceState))
			{
				System.out.println ("The options were not valid. Use 'true' or 'false'.");
				return;
			}

			ss.setPort (portNumber);
			ss.setTraceRequest (Boolean.valueOf (requestTrace));
			ss.setTraceResponse (Boolean.valueOf (responseTrace));
			ss.setTraceState (Boolean.valueOf (traceState));
			
			try
			{
				ss.save();
			}
			catch (IOException ioe)
			{
				System.out.println ("A problem occured while saving settings.");
			}
		} //if (v.size() > 0)
		
		System.out.println ("Server config:");
		
		System.out.println ("Server Port: " + ServerConfig.getPort());		
		System.out.println ("Request trace enabled: " + ServerConfig.isTraceRequest());
		System.out.println ("Response trace enabled: " + ServerConfig.isTraceResponse());
		System.out.println ("Trace state: " + ServerConfig.isTraceState());
	}
	
	
	/**
	 * Tells if string is a boolean `true' or `false'.
	 *@param arg - s to test.
	 *@return true if string is `true' or 'false'
	 */
	private static boolean isBooleanString (String arg)
	{
		if (arg.toLowerCase().equals("true") ||
			arg.toLowerCase().equals("false"))
			return true;
		
		return false;
	}
	
	
	/**
	 * Ask the server to update itself with the licenses available.
	 *@return status code from the server, -1 if the server could not be reached.
	 */
	public static int updateServer()
	{
		int statusCode = 0;
		
		String request =
			ProtocolTags.REQUEST_OPEN + " " + ProtocolTags.ID_ATTRIBUTE + "=\"" + 0 + "\">\r\n";

		request += "\t" + ProtocolTags.SYNC_OPEN + "\r\n\t" + ProtocolTags.SYNC_CLOSE + "\r\n";

		request += ProtocolTags.REQUEST_CLOSE + "\r\n";
			
		try
		{
			ManagerFrame.socket = new Socket ("localhost",ManagerFrame.serverPort);

			BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(ManagerFrame.socket.getOutputStream(),"UTF8"));

			BufferedReader reader = new BufferedReader (new InputStreamReader(ManagerFrame.socket.getInputStream()));

			writer.write (request);
			writer.flush();

			String response = reader.readLine();
			response += "\n";

			while ( reader.ready() )
			{
				String temp = response;
				temp += reader.readLine();
				response = temp;
				response += "\n";
			}
			
			ResponseParser rp = new ResponseParser();
			
			ParsedResponse pr = rp.parse (response);
			
			statusCode = pr.getStatus();
		}
		catch (IOException ioe)
		{
			statusCode = -1;
		}
		catch (NullPointerException npe)
		{
			statusCode = -1;
		}
		
		return statusCode;
	}

	/**
	 * Print the application banner.
	 */
	private void printBanner()
	{
		System.out.println (banner);
	}


	/**
	 * Print product id, or prompt to select NIC address when none is set.
	 */
	private void printProductId()
	{
		int choice = 0;
		
		if (ProductIdManager.isProductIdSet())
		{
			System.out.println ("Current product ID: " + ProductIdManager.getPrefix() + ProductIdManager.getProductId());
		}
		else
		{
			String errMsg = "";
			
			choice = selectInterface();
			
			if (choice == 0)
				return;
			
			
			Vector v[] = NetworkInfo.collectMacInfo();
		    
			Vector addresses = v[0];
			Vector selectedIds = v[1];
			Vector interfaces = v[2];

		    System.out.println ("The product ID is: " + ProductIdManager.getPrefix() + selectedIds.get (choice - 1).toString());
		}
	}
	

	/**
	 * Run in interactive mode.
	 *
	 */
	private void runInteractiveMenu()
	{
		buildMainMenu();
		IntRange ir = new IntRange(0, mainMenuItems.size() -1);
		
		while (true)
		{
			printMainMenu();
			
			int choice = readMenuInput();
			
			while (!ir.contains(choice))
				choice = readMenuInput();
			
			handleMenuChoice (choice);
		}
	}
	
	/*************************************
	* Main menu routines.
	*/
	/**
	 * Build menu.
	 */
	private void buildMainMenu()
	{
		mainMenuItems.add ("1- Deploy a license");
		mainMenuItems.add ("2- Change server settings");
		mainMenuItems.add ("3- View product ID");
		mainMenuItems.add ("4- Reset product ID");
		mainMenuItems.add ("5- Display license info");
		mainMenuItems.add ("6- About");
		mainMenuItems.add ("0- Exit");
	}
	
	
	/**
	 * Display menu.
	 *
	 */
	private void printMainMenu()
	{
		System.out.println ("\nACMELM Console tool:");
		for (int i = 0; i < mainMenuItems.size(); i ++)
			System.out.println (mainMenuItems.get(i).toString());
	}
	
	
	/**
	 * Read an integer from the console.
	 *@return int.
	 */
	private int readMenuInput()
	{
		BufferedReader br = new BufferedReader (new InputStreamReader(System.in));
		int choice = -1;
			
		try
		{
			choice = Integer.parseInt (br.readLine().trim());
		}
		catch (Exception e)
		{
			choice = -1; //fail if choice is not an int.
		}
		
		return choice;
	}
	
	
	/**
	 * Handle main menu choice.
	 *@param choice - selected choice.
	 */
	private void handleMenuChoice (int choice)
	{
		switch (choice)
		{
			case 0:
				System.exit(0);
				break;
			case 1:
				promptLicensePath();
				break;
			case 2:
				runServerSettingsMenu();
				break;
			case 3:
				printProductId();
				listAvailableInterfaces();
				break;
			case 4:
				if (confirmReset())
					resetProductId();
				break;
			case 5:
				showLicenseInfo();
				break;
			case 6:
				System.out.println ("");
				printBanner();
				break;
		}
	}
	
	
	/**
	 * Ask for user confirmation.
	 *@return true if user want to reset.
	 */
	private boolean confirmReset()
	{
		System.out.println ("\nWarning:\nResetting the product ID will remove the licenses currently installed." +
			"\n\nContinue?");
			
		System.out.println ("1- Yes");
		System.out.println ("0- No");
		
		IntRange ir = new IntRange(0,1);
		
		int option = readMenuInput();
		
		while (!ir.contains (option))
			option = readMenuInput();
		
		if (option == 1)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Prompt and deploy license from user input.
	 *
	 */
	private void promptLicensePath()
	{
		System.out.println ("\nEnter the path to the license file:");
		
		try
		{
			BufferedReader br = new BufferedReader (new InputStreamReader(System.in));
			
			String filename = br.readLine().trim();
			
			File file = new File (filename);
			
			if (file.exists() && ProductIdManager.isProductIdSet())
			{
				deployLicense (filename);
			}
			else if (file.exists())
			{
				if (filename.indexOf ("-eval") > 0) //Should check the hashcode to make sure this is valid but that can be done later.
					deployLicense (filename);
				else
					deployWithProductId (filename);
			}
			else
				System.out.println ("File not found.");
		}
		catch (Exception ex)
		{}
	}
	
	
	/*****************************************
	* Server menu
	*/
	/**
	 * Run the server settings menu.
	 *
	 */
	private void runServerSettingsMenu()
	{
		ServerConfig ss = new ServerConfig();
		ss.load();
		buildSettingsMenu (ss);
		
		IntRange ir = new IntRange(0, settingsMenuItems.size() -1);

		while (true)
		{
			buildSettingsMenu (ss);
			printSettingsMenu();
			int choice = readMenuInput();
			
			while (!ir.contains(choice))
				choice = readMenuInput();

		
			switch (choice)
			{
				case 0:
					return;
				case 1:
					promptNewPort (ss);
					break;
				case 2:
					ss.setTraceRequest (!ss.isTraceRequest());
					break;
				case 3:
					ss.setTraceResponse (!ss.isTraceResponse());
					break;
				case 4:
					ss.setTraceState (!ss.isTraceState());
					break;
				case 5:
					ss.resetDefaults();
					break;
				case 6:
					try
					{
						ss.save();
					}
					catch (Exception e)
					{}
					break;
					
			}
		}
	}
	
	
	
	/*************************************
	* Server Settings menu routines.
	*/
	/**
	 * Build menu.
	 */
	private void buildSettingsMenu (ServerConfig ss)
	{
		settingsMenuItems = new Vector();
		
		settingsMenuItems.add ("1- Server Port: "+ ss.getPort());
		settingsMenuItems.add ("2- Request trace enabled: "+ ss.isTraceRequest());
		settingsMenuItems.add ("3- Response trace enabled: "+ ss.isTraceResponse());
		settingsMenuItems.add ("4- Trace state: "+ ss.isTraceState());
		settingsMenuItems.add ("5- Reset default settings");
		settingsMenuItems.add ("6- Save settings");
		settingsMenuItems.add ("0- Exit menu");
	}
	
	
	/**
	 * Display menu.
	 *
	 */
	private void printSettingsMenu()
	{
		System.out.println ("\nCurrent server settings:");
		for (int i = 0; i < settingsMenuItems.size(); i ++)
			System.out.println (settingsMenuItems.get(i));
	}
	
	
	/**
	 * Read a port from the user input.
	 *@param ss - ServerSettings.
	 */
	private void promptNewPort (ServerConfig ss)
	{
		int choice = 0;
		IntRange ir = new IntRange(0,maxPort);
		
		System.out.println ("Enter new port (0 to exit):");
		
		try
		{
			BufferedReader br = new BufferedReader (new InputStreamReader(System.in));
			
			choice = Integer.parseInt (br.readLine().trim());
			
			if (choice == 0) return;
			
			if (ir.contains(choice))
				ss.setPort (choice);
			else
				System.out.println ("Invalid port number.\n");
		}
		catch (Exception ex)
		{
		}
	}
	
	/***************************************/
	/**
	 * Back up the deployed licenses and reset the product ID.
	 */
	private void resetProductId()
	{
		try
		{
			File licenseFile = new File (licenseStore.getLicenseFilePath());
			File backup = null;
			
			if (licenseFile.exists())
			{
				String filename = "";
				
				if (ProductIdManager.isProductIdSet())
				{
					filename = ProductIdManager.getPrefix() + ProductIdManager.getProductId() + ".lcs";
					backup = new File (LicensePaths.getLicenseDirectory() + filename);
				}
				else
				{
					filename = "default.lcs";
					backup = new File (LicensePaths.getLicenseDirectory() + filename);
				}
								
				
				if (backup.exists()) // old backup exists, remove.
					backup.delete();
				
				licenseFile.renameTo (backup); //backup current product ID licenses before reseting
				
				updateServer();
				
				System.out.println ("\nYour product ID has been reset.\n\nA backup " +
				"of your deployed licenses has been saved as:\n" + filename);
			}
			
			
			licenseStore.loadLicense();
			ProductIdManager.reset();
		}
		catch (Exception ex)
		{
		}
	}



	/**
	 * Display current license info.
	 *
	 */
	private void showLicenseInfo()
	{
		printLicenseInfo (licenseStore);
	}


	/**
	 * Prompt user to choose a network interface.
	 *@return int - selected choice.
	 */
	private int selectInterface()
	{
		if (interfaceMenuItems.isEmpty())
			buildInterfaceMenu();
			
		IntRange ir = new IntRange(0,interfaceMenuItems.size() - 1);

		printInterfaceMenu();
		
		int choice = readMenuInput();
		
		while (!ir.contains (choice))
			choice = readMenuInput();
			
		return choice;
	}
	

	/**
	 * Display menu.
	 */
	private void printInterfaceMenu()
	{
		System.out.println ("\nNetwork Interface Selection:");
		
		for (int i = 0; i < interfaceMenuItems.size(); i ++)
			System.out.println (interfaceMenuItems.get(i).toString());
	}


	/**
	 * Build menu.
	 */
	private void buildInterfaceMenu()
	{
		Vector v[] = NetworkInfo.collectMacInfo();
	    
		Vector addresses = v[0];
		Vector selectedIds = v[1];
		Vector interfaces = v[2];
		    
		for (int i = 0; i < interfaces.size(); i ++)
		{
			interfaceMenuItems.add ((i+1) + "- " + interfaces.get(i).toString() +
				"\t (Product ID: " + ProductIdManager.getPrefix() + selectedIds.get(i).toString() + ")");
		}
		interfaceMenuItems.add ("0- Exit menu");
	}
	
	/**
	 * List available interfaces.
	 *
	 */
	private void listAvailableInterfaces()
	{
		Vector v[] = NetworkInfo.collectMacInfo();
	    
		Vector addresses = v[0];
		Vector selectedIds = v[1];
		Vector interfaces = v[2];
		
		System.out.println ("\nAvailable Interfaces:");
		    
		for (int i = 0; i < addresses.size(); i ++)
		{
			System.out.println (interfaces.get(i).toString() + "\t (Product ID: " +
				ProductIdManager.getPrefix() + selectedIds.get(i).toString() + ")");
		}
	}

	/**
	 * Deploy a new license.
	 *@param filename - file to deploy.
	 */
	private void deployLicense (String filename)
	{
		System.out.println ("Deploying license " + filename);
		
		try
		{
			boolean evalLicense = false;
			
			if (filename.indexOf ("-eval") > 0) //Should check the hashcode to make sure this is valid but that can be done later.
				evalLicense = true;
			
			this.licenseStore.deploy (filename, evalLicense);
		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println ("File not found : " + filename);
		}
		catch (IOException ioe)
		{
			System.out.println ("IO Error while reading file : " + filename);
		}
		catch (LicenseExistsException le)
		{
			System.out.println (le.getMessage() + "\n" + "Do you want to overwrite the file? (Y/N)");
			BufferedReader br = new BufferedReader (new InputStreamReader(System.in));
			
			while (true)
			{
				try
				{
					String input = br.readLine();
					
					if (input.trim().toLowerCase().equals("n"))
					{
						System.out.println ("Deployment of license file(s) aborted.");
						System.exit (0);
					}
					else if (input.trim().toLowerCase().equals("y"))
						break;
				}
				catch (IOException ioe) {}
				
				System.out.println ("Do you want to overwrite it? (Y/N)");
			}
		}
		catch (InvalidLicenseException lfe)
		{
			System.out.println (lfe.getMessage() + "\n" + filename);
		}
		catch (IncompatibleLicenseException e)
		{
			System.out.println ("The new license could not be deployed. The license file " +
				"may not be compatible with your product ID.\nPlease contact your Acme salesman.");
		}
		catch (DeploymentException lle)
		{
			System.out.println ("Error while deploying the following license file : " + filename + "\n" +
				lle.getMessage());			
		}
		catch (Exception re)
		{
			System.out.println (re.getMessage());
		}
				
		System.out.println ("Updating Server...");
		
		if (updateServer() == 0)
			System.out.println ("Update complete.");
		else
			System.out.println ("Server unavailable.");
	}

	
	/**
	  * Display current license info.
	  *
	  */
	private void printLicenseInfo(LicenseManager licenseInstaller)
	{
		try
		{
			System.out.println ("");
			
			if (licenseInstaller.loadLicense() == null)
			{
				System.out.println ("Information not available.");
				return;
			}
			
			LicenseDocument licenseDocument = licenseInstaller.getLicenseFile().getDocument ();

			try
			{
				ManagerFrame.socket = new Socket ("localhost", ManagerFrame.serverPort);
			}
			catch (UnknownHostException uhe)
			{
				ManagerFrame.socket = new Socket();
			}
			catch (IOException ioe)
			{
				ManagerFrame.socket = new Socket();
			}

			int i = 0;
			
			Vector sessionVector = querySessions (ManagerFrame.socket);
			
			//Check the vector for sessions, if we can't get any session info
			//then we can't perform calculation.
			try
			{
				System.out.println ("Licenses");
				for (i = 0; i < sessionVector.size(); i++)
				{
					SessionInfo sessionCookie = (SessionInfo) sessionVector.get (i);
					System.out.println ("  Session " + (i + 1));
					
					try
					{
						for (int k = 0; k < sessionCookie.getLicenseCount(); k++)
						{
							LicenseRecord lr = sessionCookie.getLicense (k);
							System.out.println ("    License " + (k+1));
							System.out.println ("      Product :\t" + lr.getProduct());
							System.out.println ("      Version :\t" + lr.getVersion());
							System.out.println ("      Feature :\t" + lr.getFeature());
							System.out.println ("      Units granted :\t" + lr.getUnitsGranted());
						}
						if (sessionCookie.getLicenseCount() <= 0)
							System.out.println ("    No license granted");
					}
					catch (ArrayIndexOutOfBoundsException oob)
					{}
				}
			}
			catch (NullPointerException npe)
			{}
			catch (ArrayIndexOutOfBoundsException oob)
			{}
			
			
			
			for (int j = 0; j < licenseDocument.getProductLicenseCount(); j++)
			{
				i++;
				
				ProductLicense pl = licenseDocument.getProductLicense(j);
				
				System.out.println (pl.getName().getValue());
				System.out.println ("  Product : " + pl.getProduct().getValue());
				System.out.println ("  Version : " + pl.getVersion().getValue());
				
				ComponentList cl = pl.getComponents();
				
				for (int x = 0; x < cl.getComponentCount(); x ++)
				{
					LicenseComponent lc = cl.getComponent(x);
					
					int unitsAvailable = queryUnitsAvailable (ManagerFrame.socket, pl.getProduct().getValue(), lc.getFeature().getValue(), pl.getVersion().getValue());
					
					System.out.println ("  " + lc.getFeature().getValue());
					
					//If unitsAvailable is negative then the server could not provide the information,
					//wich could mean the server isn't running.
					if (unitsAvailable < 0)
						 unitsAvailable = lc.getUnits().getIntValue();
					
					int unitsGranted = lc.getUnits().getIntValue() - unitsAvailable;
					
					if (unitsAvailable > lc.getUnits().getIntValue())
					{
						updateServer();
						unitsGranted = 0;
					}
					
					System.out.println ("    Units granted : " + unitsGranted + "          ");
					System.out.println ("    Units available : " + unitsAvailable + "          ");
					
				} //for each LicenseComponent.
			} //for each productLicense.
		}
		catch (Exception ex)
		{
			System.out.println ("Information not available.");
		}
	}


	/**
	 * Ask server for session informations.
	 *@param socket - Socket connection to the server
	 *@return Vector of session Objects.
	 */
	private Vector querySessions (Socket socket) throws IOException
	{
		Vector result = null;
		
		String requestCookie =
			ProtocolTags.REQUEST_OPEN + " " + ProtocolTags.ID_ATTRIBUTE + "=\"" + 0 + "\">\r\n";

		requestCookie += "\t"+ ProtocolTags.SESSIONS_OPEN + "\r\n";

		requestCookie += "\t" + ProtocolTags.SESSIONS_CLOSE + "\r\n";

		requestCookie += ProtocolTags.REQUEST_CLOSE + "\r\n";
			
		
		String response = null;
		
		try
		{
			BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(socket.getOutputStream(),"UTF8"));

			BufferedReader reader = new BufferedReader (new InputStreamReader(socket.getInputStream()));

			writer.write (requestCookie);
			writer.flush();

			response = reader.readLine();
			response += "\n";

			while ( reader.ready() )
			{
				String tmp = response;
				tmp += reader.readLine();
				response = tmp;
				response += "\n";
			}
			
			result = parseSessions (response);
		}
		catch (UnknownHostException hostEx)
		{
			//Couldn't find/connect to host.
		}
		catch (IOException ioEx)
		{
			//Bad socket or communication errors.
			throw ioEx;
		}
		catch (NullPointerException npe)
		{
			result = null;
		}
		
		return result;
	}


	/**
	 * Create sessionCookie objects out of the xml Session cookie's in response.
	 *@param response - String xml document.
	 *@return Vector of SessionInfo.
	 */
	private Vector parseSessions (String response)
	{
		Vector result = new Vector (10,10);
		
		StringTokenizer st = new StringTokenizer (response);
		String element = null;
		
		while (st.hasMoreTokens())
		{
			element = st.nextToken();
			
			if (element.equals ("<Session>"))
			{
				String s = new String ("");
				
				s += element + "\r\n";
				
				while (!element.equals ("</Session>"))
				{
					element = st.nextToken();
					
					s += element + "\r\n";
				}
				
				SessionInfo si = new SessionInfo();
			
				si.parse (s);
			
				result.add (si);
			}
		}
		
		return result;
	}


	/**
	 * Ask server the number of units available for this componentFeature.
	 *@param ms - an open Socket
	 *@param productFeature  - String, product name.
	 *@param componentFeature - String, component feature name.
	 *@param version - String, product version.
	 *@return int - units available, or a negative value on error.
	 */
	private int queryUnitsAvailable (Socket ms, String productFeature, String componentFeature, String version)
	{
		int sessionCookie = 0;
		int units = 0;
		int statusCode = 0;
		int result = 0; //units.

		String requestCookie =
			ProtocolTags.REQUEST_OPEN + " " + ProtocolTags.ID_ATTRIBUTE + "=\"" + 0 + "\">\r\n";

		requestCookie += "\t" + ProtocolTags.UNITS_OPEN + "\r\n";

		requestCookie += "\t\t" + ProtocolTags.PRODUCT_OPEN + "\r\n";

		requestCookie += "\t\t\t" + productFeature + "\r\n";

		requestCookie += "\t\t" + ProtocolTags.PRODUCT_CLOSE + "\r\n";


		requestCookie += "\t\t" + ProtocolTags.FEATURE_OPEN + "\r\n";

		requestCookie += "\t\t\t" + componentFeature + "\r\n";

		requestCookie += "\t\t" + ProtocolTags.FEATURE_CLOSE + "\r\n";


		requestCookie += "\t\t" + ProtocolTags.VERSION_OPEN + "\r\n";

		requestCookie += "\t\t\t" + version + "\r\n";

		requestCookie += "\t\t" + ProtocolTags.VERSION_CLOSE + "\r\n";


		requestCookie += "\t" + ProtocolTags.UNITS_CLOSE + "\r\n";

		requestCookie += ProtocolTags.REQUEST_CLOSE + "\r\n";
		
		try
		{
			BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(ms.getOutputStream(),"UTF8"));

			BufferedReader reader = new BufferedReader (new InputStreamReader(ms.getInputStream()));
				
			writer.write (requestCookie);
			writer.flush();

			String response = reader.readLine();
			response += "\n";

			while ( reader.ready() )
			{
				String tmp = response;
				tmp += reader.readLine();
				response = tmp;
				response += "\n";
			}
			
			ResponseParser rp = new ResponseParser();
			
			ParsedResponse pr = rp.parse (response);
			
			units = pr.getUnits();
			statusCode = pr.getStatus();
			
			if (statusCode < 0) 
			{
				result = statusCode; //Return error msg.
			}
			else
				result = units;
		}
		catch (UnknownHostException uhe)
		{
			//Couldn't find or connect to host
			result = -1;
		}
		catch (IOException ioe)
		{
			//Bad socket or communication error
			result = -1;
		}
		catch (NullPointerException npe)
		{
			result = -1;
		}

		return result;
	}



	 /**
	 * A class representing a range of integers.  This class is used for argument checking
	 * for methods that take integer arguments.
	 */
	private class IntRange
	{
	    public static final int ORIGIN = 0;


	    /**
	     * Construct an IntRange.
	     * @param min The minimum value
	     * @param max The maximum value
	     */
	    public IntRange(int min, int max)
	    {
		if (min < ORIGIN) {
		    this.min = ORIGIN;
		} else {
		    this.min = min;
		}
		this.max = max;
	    }


	    /**
	     * Does this IntRange min/max contain the value supplied?
	     *@param value The value to be contained
	     * @return boolean <code>true</code> if this IntRange contains the value supplied
	     */
	     
	    public boolean contains(int value)
	    {
		if (value >= min && value <= max) {
		    return true;
		} else {
		    return false;
		}
	    }


	    private int min, max;
	}


}
