package com.dranotia.mfp;

import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.coreproxy.CoreSessionProxy;
import com.dranotia.data.MFP;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Creates/populates an MFP object.
 */
public class MFPFactory {

	private static MFPFactory	_instance;

	private MFPFactory() {
		super();
	}

	/**
	 * Created lazily on the first call.
	 */
	public static MFPFactory getInstance() {

		if (_instance == null) {
			_instance = new MFPFactory();
		}
		return _instance;
	}

	/**
	 * Returns the "npaFamilyId" attribute from the MFP device.
	 * 
	 * @param mfpAddress
	 *            IP Address of the MFP.
	 * @param familyType
	 *            Dranotia Family Type
	 * @return the npa family id, or -1 if it could not be read
	 */
	protected int getNpaFamilyId(String mfpAddress, int familyType) {

		int npaFamilyId = -1;
		// Only positive family types are queried. A family of 0 or -1 returns -1 without opening a
		// session.
		if (familyType > 0) {
			CoreSessionProxy proxy = null;
			try {
				proxy = new CoreSessionProxy(mfpAddress);
				Element result = proxy.getAttribute("system",
						"npaFamilyId");
				npaFamilyId = result.intValue();
			} catch (Exception e) {
				npaFamilyId = -1;
				// fall through...

			} finally {
				// Runs on success and on failure, so the session is always released once it has
				// been created.
				if (proxy != null)
					proxy.releaseSession();
			}
		}

		return npaFamilyId;
	}

	/**
	 * Initialize the MFP device.
	 * 
	 * @param mfpAddress
	 *            IP Address of the MFP.
	 * @return mfp reference to the MFP, an overloaded constructor is called
	 *         which initializes all data members. failure to procure an MFP
	 *         reference results in a return of null
	 */
	public MFP getMFP(String mfpAddress) {

		MFP mfp = null;

		int familyId = -1;

		try {
			
			// Test for a legacy device on port 10080.
			familyId = getFamilyType(mfpAddress, 10080);
			// -1 means the port 10080 probe got a reply that was not an MFP, and no further probe
			// is made. Family 1 is returned directly. Any other family, or an exception such as a
			// refused connection, falls through to port 80.
			if (familyId == -1)
				return null;
			if (familyId == 1) {
				int npaID = getNpaFamilyId(mfpAddress, familyId);
				mfp = new MFP(mfpAddress, familyId);
				mfp.setNpaId(npaID);
				return mfp;
			}
			
		} catch (Exception e) {
			//fall through
		}

		// Test on port 80.
		try {
			// Here every non-negative family, including 0 for "not reported", produces an MFP.
			familyId = getFamilyType(mfpAddress, 80);
			if (familyId == -1)
				return null;
			else if (familyId >= 0) {
				int npaID = getNpaFamilyId(mfpAddress, familyId);
				mfp = new MFP(mfpAddress, familyId);
				mfp.setNpaId(npaID);
				return mfp;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// fall through
		}

		// Ask the device for its family type through a core session.
		CoreSessionProxy proxy = null;
		// Reached only when the port 80 probe threw. On failure this returns mfp, which is null
		// unless the MFP was already constructed.
		try {
			proxy = new CoreSessionProxy(mfpAddress);
			// to get the familyId, pass ListElem w/ no args
			Element result = proxy.callMethod("system",
					"familyType", new ListElem());
			familyId = result.intValue();

			int npaID = getNpaFamilyId(mfpAddress, familyId);

			mfp = new MFP(mfpAddress, familyId);
			mfp.setNpaId(npaID);

			return mfp;

		}
		catch (Exception e) {
			return mfp;
		}
		finally {
			if (proxy != null)
				proxy.releaseSession();
		}
	}

	/**
	 * Send an "http get" to the MFP device, read its capabilities and return
	 * its Dranotia family ID.
	 * 
	 * @param inAddress
	 *            device IP address
	 * @param inPort
	 *            port to connect to
	 * @return the family id, 0 if the family is not reported, -1 if it is not
	 *         a supported device
	 * @throws IOException
	 */
	private int getFamilyType(String inAddress, int inPort) throws IOException {

		int familyType = -1;
		boolean isMFP = false;
		String line = null;

		String request = "GET /netscan/capabilites HTTP/1.0\r\n";
		request += "Content-Type: application/x-www-form-urlencoded\r\n";
		request += "Accept: */*\r\n";
		request += "User-Agent: Document Server\r\n";
		request += "Host: Document Server";
		request += "\r\n\r\n";

		// create the stream objects and set them to null
		// so we can close them in the finally block.
		DataOutputStream outStream = null;
		BufferedReader inStream = null;
		Socket connection = null;

		try {

			connection = new Socket(inAddress, inPort);

			outStream = new DataOutputStream(connection.getOutputStream());
			inStream = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));

			outStream.writeBytes(request);

			// Under HTTP/1.0 the device closes the connection after the reply, which ends this
			// loop.
			while ((line = inStream.readLine()) != null) {

				if (	line.startsWith( "MINRES" )
						|| line.startsWith( "MAXRES" )) {
					
					if ( !line.equalsIgnoreCase("<P>Scanner Not Found</P>") )					
						isMFP = true;
				}
				
				if ( line.startsWith("FAMILY")) {
					
					// "FAMILY=5" yields 5. A non-numeric value throws NumberFormatException out of
					// this method.
					String[] keyValue = line.split("=");
					if ( keyValue[0].startsWith("FAMILY")) {
						familyType = Integer.parseInt(keyValue[1]);
					}
				}
			}

		} finally {
			// close the connection
			if (connection != null) {
				connection.close();
			}
		}

		// A reply with a MINRES or MAXRES line but no FAMILY line yields 0. Without those lines
		// the result is -1 even if FAMILY was present.
		if ( isMFP ) {
			if ( familyType == -1 )
				familyType = 0;
		}
		else
			familyType = -1;

		return familyType;
	}
}
