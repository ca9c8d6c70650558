/*
 * Registers, removes and looks up a named scan profile on a multifunction device by sending
 * hand-built HTTP/1.0 form posts over a raw socket, and picks a free shortcut number by parsing
 * the device's shortcuts report. The device port is chosen from the family id once, in the
 * constructor, and every request connects to it, while the serverPort argument only travels inside
 * the form as TCPPORT. upload first resolves the shortcut into settings through verifySetting and
 * then posts. removeProfile and exists post other scan types through the same protectedUpload,
 * whose reply is judged by verifyHTTPResponse.
 */
package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.app.ScanBackSettings;
import com.dranotia.app.ScanStatus;
import com.dranotia.data.ScanSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Vector;

public class HTTPProfile {

	/**
	 * Scan type codes sent as the SCANTYPE form field; verifyHTTPResponse also treats SCANTYPE=5
	 * echoed in a reply as success.
	 */
	public static final int SCANTYPE_REMOVE					= 4;
	public static final int SCANTYPE_ADD_PERMANENT			= 5;
	public static final int SCANTYPE_READ_ALL_PERMANENT_PROFILES = 6;
	
	
	/** The name of the profile. */
	protected String       			  			name;
	/** The scan settings for the profile. */
	protected ScanSettings 				settings;
	/** The port to use to connect to the MFP. */
	private int 							mfpPort;
	
	/**
	 * Only stored and handed back through getScanStatus and setScanStatus; nothing else in this
	 * class reads it.
	 */
	private ScanStatus scanStatus;

	public HTTPProfile(int familyId, String name,  ScanSettings settings)
	{
	    // An unknown family id throws IllegalArgumentException here, so no profile is built
	    // without a device port.
	    mfpPort = getHTTPPortFromFamilyId(familyId);
		this.name       = name;
		this.settings   = settings;
	}
	
	private int getHTTPPortFromFamilyId(int familyId)
	{
	    int port = 0;
        // Example: family 1 gives 10080, families 0, 2, 3 and 5 give 80, and family 4 throws.
        switch (familyId)
        {
        case 1:
            port = 10080;
            break;

        case 0:
        case 2:
        case 3:
        case 5:
            port = 80;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid family id: "+familyId);
        }
	    
	    return port;
	}

	public boolean upload(String mfpAddress, int serverPort, ScanBack scanBack) throws Exception
	{	
		
	    // Order matters: verifySetting writes the resolved shortcut into settings before
	    // protectedUpload formats them into the form body.
	    verifySetting(mfpAddress, serverPort, scanBack);
	    return protectedUpload(mfpAddress, serverPort, SCANTYPE_ADD_PERMANENT);
	}
	
    public boolean removeProfile(String mfpAddress)
    {
        boolean success = false;
        try
        {
            // 9705 is only the TCPPORT value inside the form; the connection still goes to
            // mfpPort. An IOException is printed and reported as false, but a
            // NumberFormatException from verifyHTTPResponse still propagates.
            success = protectedUpload(mfpAddress, 9705, 
                                      HTTPProfile.SCANTYPE_REMOVE);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        
        return success;
    }

	protected boolean protectedUpload(String mfpAddress, int serverPort, int scanType) throws UnknownHostException, IOException
	{
	   return protectedUpload(mfpAddress, serverPort, scanType, null);
	}
	/**
	 * When postResponse is given, it is cleared and filled with the whole reply only on success;
	 * on failure it is left untouched.
	 */
	protected boolean protectedUpload(String mfpAddress, int serverPort, int scanType, StringBuffer postResponse) throws IOException, UnknownHostException
	{	
		// The body is SCANTYPE, NAME, the formatted settings as returned, then TCPPORT and CRLF,
		// e.g. "SCANTYPE=4&NAME=scan1&TCPPORT=9705\r\n" when settings is null; the name is
		// inserted as is, without encoding.
		String to_Dranotia = "SCANTYPE="+ scanType + "&NAME=" + name + "&";
		
		if(settings!=null)
			to_Dranotia +=  settings.getFormatted();
		
						
		
		to_Dranotia+= "TCPPORT="+serverPort+"\r\n";
		
		
		
		// Content-Length is the character count of the body as built so far, its CRLF included.
		int length = to_Dranotia.length();
		String req = "";
		

		req += "POST /netscan/post" + " HTTP/1.0\r\n";
		req += "Content-Type: application/x-www-form-urlencoded\r\n";
		req += "Accept: */*\r\n";
		req += "User-Agent: NetScan\r\n";
	
		
		req += "Host: ";
		req += mfpAddress;
		req += "\r\n";
		req += "Content-Length: ";
		req += length;
		req += "\r\n\r\n";
		req += to_Dranotia;
		req += "\r\n";

		
		// setup input and output streams.
		DataOutputStream 	outStream 	= null;
		BufferedReader   	inStream  	= null;
		Socket 				sender 		= null;	
		
		try
		{
			 // Connects to the port chosen from the family id, not to serverPort.
			 sender 	= new Socket(mfpAddress, mfpPort);
			 outStream 	= new DataOutputStream (sender.getOutputStream());
			 inStream 	=  new BufferedReader (new InputStreamReader(sender.getInputStream()));
					
			 outStream.writeBytes(req);
			 
			 String response = "";
			 String line;
			 // The loop ends only when the device closes the connection, as an HTTP/1.0 server
			 // does after replying; lines are joined with no separator, so verifyHTTPResponse gets
			 // the reply as one string.
			 while ((line = inStream.readLine()) != null) {
					response += line;
				}
			 
			 int status = verifyHTTPResponse(response);
			 // returns status == 0 for success.
			 
			 if(0 != status)
			 {
				 return false;
			 }
			 else if ( null != postResponse)
			 {
				 postResponse.setLength(0);
				 postResponse.append(response);
			 }
			 return true;
		} finally {
			
			if (sender != null) {
				// Closing the socket also closes the streams taken from it.
				sender.close();
			}
		}		
	}
	
	public ScanSettings getSettings()
	{
		return(settings);
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns 0 for success and a nonzero code otherwise; a reply not starting with the exact
	 * HTTP/1.0 200 OK status line yields 1 without printing anything.
	 */
	protected int verifyHTTPResponse (String response)
	{
		String result;
		int err = 0;
		if(!response.startsWith("HTTP/1.0 200 OK"))
		{
			err = 1;
		}
		
		if(err==0)
		{
			int ndx = response.indexOf("RESULT=");

			if(ndx!=-1)
			{				
				// Skips the seven characters of "RESULT=" and reads one digit: "...RESULT=3..."
				// gives 3, printed as Function Disabled. A non-digit there throws
				// NumberFormatException to the caller.
				ndx+=7;
				result = response.substring(ndx,ndx+1);			
				err = Integer.parseInt(result);
			}
			else 
			{
				// Without RESULT=, a reply echoing SCANTYPE=5 leaves err at 0; otherwise a Profile
				// Error heading gives 1 and any other page gives -1.
				ndx = response.indexOf("SCANTYPE=" + SCANTYPE_ADD_PERMANENT);
				if(ndx == -1)
				{
				    ndx = response.indexOf("<H2>Profile Error</H2>");
					if (-1 == ndx)
					{
					    // set error to be Application Error
					    err = -1;
					}
					else
					{
					    // set error to be MFP bad response
					    err = 1;
					}
				}
			}		
			 
			String error;
			// Each known code only prints a message; the code itself is returned unchanged.
			switch(err){
						
				case -1:
					error = "\nApplication Error\n";
					System.out.println(error);
					break;
				case 1:
					error = "\nMFP Error - Bad Field\n";
					System.out.println(error);
					break;
				case 2:
					error = "\nMFP Error - Max Storage Reached\n";
					System.out.println(error);
					break;
				case 3:
					error = "\nMFP Error - Function Disabled\n";
					System.out.println(error);
					break;
				case 4:
					error = "\nMFP Error - Duplicate Shortcut\n";
					System.out.println(error);
					break;
				case 5:
					error = "\nMFP Error - Invalid Value for Scan Type\n";					
					System.out.println(error);
					break;
				case 6:
					error = "\nMFP Error - Bad IP Address\n";					
					System.out.println(error);
					break;
				case 0:
					break;
				default:
					error = "\nMFP Error: " + err + "\n";
					System.out.println(error);
					break;
			}					
		}

		return err;
	
	}

	public boolean exists(String mfpAddress)
	{
        boolean bExists = false;
        try
        {
            StringBuffer postResponse = new StringBuffer();
            // Asks the device for all permanent profiles and captures the full reply; a failed
            // reply gives false, and an IOException is printed and gives false.
            if (!protectedUpload(mfpAddress, 
                                 9705, 
                                 HTTPProfile.SCANTYPE_READ_ALL_PERMANENT_PROFILES,
                                 postResponse))
            {
                return false;
            }
            else
            {
                // The trailing space rules out prefix matches: for name "scan", "NAME=scan " does
                // not match "NAME=scanner ".
                String searchString = "NAME=" + name + " ";
                if (null != postResponse &&
                    -1 != postResponse.indexOf(searchString))
                {
                    return true;
                }
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        return bExists;
	}
	
	/** 
	 * Method to get the available shortcut number
	 * @param mfpAddress the MFP address
	 * @param isettingShortcut the setting shortcut number
	 * @param minShortcut the low shortcut range
	 * @param maxShortcut the upper shortcut range
	 * @return the available shortcut number within the range
	 * @throws IOException the IO Exception 
	 * @throws UnknownHostException the unknown host name
	 */
	public int getAvailableShortcut(String mfpAddress, int isettingShortcut, int minShortcut, int maxShortcut) throws IOException, UnknownHostException {
		// The requested number comes back unchanged when it is free, when the report lists no
		// shortcuts, or when every number from minShortcut up to maxShortcut minus one is taken.
		int iShortcut = isettingShortcut;
		int iPos;
		int iTemp;
		int iCol = -1;
		int iTempSh = -1;
		String strTemp = "";
		String strShortcut = " ";
		// Upper bound is capped at 254; the search loop stops before the bound, so the bound
		// itself is never offered.
		if (maxShortcut > 254)
			maxShortcut = 254;		
		Vector nShortcutList = new Vector();
		
		
		DataOutputStream outStream = null;
		BufferedReader   inStream  = null;
		Socket 			 sender    = null;	
		nShortcutList.clear();
		
		//try - finally to catch the IO exception and still execute the finally clause.
		try
		{
			// compose the HTTP Version 1.1 GET command and headers
			String sCommand = "GET /port_0/reports/shortcuts HTTP/1.1 \r\n";
			sCommand += "Content-Type: application/x-www-form-urlencoded\r\n";
			sCommand += "Accept: */*\r\n";
			sCommand += "User-Agent: Document Server\r\n";
			sCommand +=  "Host: Document Server\r\n";
			// the device closes the connection after the report, which ends the read loop below
			sCommand += "Connection: close";
			sCommand += "\r\n\r\n";

		
			//instantiate socket and open output stream objects.				
			sender = new Socket(mfpAddress,mfpPort);
			InputStream instream = sender.getInputStream();
			InputStreamReader inReader = new InputStreamReader(instream);
			inStream = new BufferedReader(inReader); 
			OutputStream raw = sender.getOutputStream();
			outStream = new DataOutputStream(raw);
		
			// send the shortcuts report request to the MFP
			outStream.writeBytes(sCommand);
		
			while ((strTemp = inStream.readLine()) != null) {
				// Every line before the header is skipped, including the HTTP status line and
				// headers.
				if (iCol == -1) {
					// the header line with "#" and "Name" gives the shortcut column
					iPos = strTemp.indexOf("#");
					if (iPos == -1)
						continue;
					iTemp = strTemp.indexOf("Name");
					if (iTemp == -1)
						continue;
					iCol = iPos;
					continue;
				}
				if (strTemp.length() > iCol) {
					// Takes the text up to and including the "#" column: with "#" at index 2, the
					// row " 12 Scan" gives " 12", trimmed to 12. Rows that do not parse, such as
					// blanks or text, are skipped.
					strShortcut = strTemp.substring(0,iCol+1);
					strShortcut = strShortcut.trim();
					try
					{
						iTempSh = Integer.parseInt(strShortcut);
						nShortcutList.add(new Integer(iTempSh));
					} 
					catch (NumberFormatException nfe)
					{					
						iTempSh = -1;
					}
				}
			}
			if (nShortcutList.isEmpty())
			{
				return iShortcut;
			}
			// binarySearch needs a sorted list, hence the sort first; duplicate numbers do no
			// harm.
			Collections.sort(nShortcutList);
			
			int iSearch = Collections.binarySearch(nShortcutList,new Integer(iShortcut));

			// Example: taken {1, 2, 3}, requested 2, range 1 to 10. 2 is found, so the scan tries
			// 1, 2 and 3 and returns 4.
			if (iSearch >= 0)
			{
				for (int i = minShortcut; i < maxShortcut; i ++) 
				{
					iSearch = Collections.binarySearch(nShortcutList,new Integer(i));
					if (iSearch < 0) {
						iShortcut = i;
						break;
					}
				}
			}
		}		
		finally
		{
			try
			//close the streams and socket
			{
				// If the socket never opened, these references are still null; that exception and
				// any close error are swallowed, so an exception from the try block is the one
				// that reaches the caller.
				outStream.close();
				inStream.close();
				sender.close();
			}
			//ignore any exceptions.
			catch (Exception e){}
		}
		return iShortcut;
	}
	
	/** 
	 * Method to verify the setting settings.
	 * @param mfpAddress the MFP address
	 * @param serverPort the server port
	 * @param scanBack the ScanBack application
	 * @throws IOException the IO Exception 
	 * @throws UnknownHostException the unknown host name
	 */
	 public void verifySetting(String mfpAddress, int serverPort, ScanBack scanBack) throws IOException, UnknownHostException {

		 ScanBackSettings scanBackSettings = null;
		 // Without a ScanBack or its settings, the shortcut property is set to 0. settings must be
		 // non-null, because it is read and written below.
		 if (null != scanBack)
		 {
		     scanBackSettings = scanBack.getScanBackSettings();
		 }
		try {
			String value;
			int nShortcut = 0;
			if (null != scanBackSettings) {
				int minShortcut = scanBackSettings.getMinShortcut();
				int maxShortcut = scanBackSettings.getMaxShortcut();
				
				 // A missing shortcut property starts the search from 0.
				 value = settings.getProperty("shortcut");
				 if (value != null) {
					 nShortcut = Integer.parseInt(value);
				 }
				 if (scanBackSettings.isFirstAvailShortcut()) {				 
					 nShortcut = getAvailableShortcut(mfpAddress, nShortcut, minShortcut, maxShortcut);
				 }
			}
				 // Reached only if no NumberFormatException occurred; a non-numeric stored
				 // shortcut prints a message and leaves the property as it was.
				 settings.setProperty("shortcut",String.valueOf(nShortcut));
				 
		} catch(NumberFormatException ex){
			System.err.println("Failed to retrieve the shortcut.");
		}
	}

    public ScanStatus getScanStatus()
    {
        return scanStatus;
    }

    public void setScanStatus(ScanStatus scanStatus)
    {
        this.scanStatus = scanStatus;
    }
}
