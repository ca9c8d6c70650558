package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

/**
 * This class communicates with an MFP device.
 */
public class MFPCommunication {

	private WelcomeScreen	welcomeScreen;
	private MFP				mfp;

	/**
	 * default constructor initialize the MFP Communication object
	 */
	public MFPCommunication(MFP mfp) {

		super();
		this.mfp = mfp;

		int family = this.mfp.getFamily();

		// Get the welcome screen implementation for the appropriate MFP family
		// type. If the MFP family is unknown or unsupported then welcome screen
		// support will not be enabled
		switch (family) {

		// Family 1 gets the legacy screen and the listed families the advanced one. Any other
		// family leaves welcomeScreen null, so icon upload and removal return false without
		// contacting the device.
		case 1:

			welcomeScreen = new LegacyWelcomeScreen();
			break;

		case 3:
		case 5:
		case 7:
		case 13:
		case 17:
		case 19:

			welcomeScreen = new AdvancedWelcomeScreen();
			break;

		default:

			break;
		}
	}

	/**
	 * Upload an icon to the Touch screen interface of the MFP device.
	 * 
	 * @param scanContext
	 *            scan context holding the profile name.
	 * @return true if successful
	 */
	public boolean uploadIcon(ScanContext scanContext) {

		boolean result = false;

		String upIconPath = mfp.getUpIconPath();
		String downIconPath = mfp.getDownIconPath();
		String label = scanContext.getProfileName();
		String profileName = label;
		String mfpIpAddr = mfp.getAddress();
		InputStream up;
		InputStream down;

		// Default icons load from the classpath and custom icons from the file system. A missing
		// custom file returns false before anything is sent to the device.
		if (mfp.isDefaultUpIcon())
			up = getClass().getResourceAsStream(upIconPath);
		else {
			try {
				up = new FileInputStream(upIconPath);
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return result;
			}
		}

		if (mfp.isDefaultDnIcon())
			down = getClass().getResourceAsStream(downIconPath);
		else {
			try {
				down = new FileInputStream(downIconPath);
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				try {
					if (up != null)
						up.close();
				} catch (IOException ioe) {
				}
				return result;
			}
		}

		MFPIcon icon = new MFPIcon(up, down, label);

		if (welcomeScreen != null) {

			String modifiedName = profileName;
			int family = mfp.getFamily();

			if (	family == 13
					|| family == 19
					|| family == 17) {
				// For families 13, 17 and 19, every character that is not a word character or '*'
				// becomes '_', so "My Scan-1" becomes "My_Scan_1". Other families pass the
				// profile name unchanged.
				modifiedName = profileName.replaceAll("[^\\w\\*]", "_");

			}

			result = welcomeScreen.uploadIcon(mfpIpAddr, icon, modifiedName,
					label);
		}

		return result;
	}

	/**
	 * Remove the icon for the profile name.
	 * 
	 * @param profileName
	 *            Name of the icon to remove.
	 * @return true if icon was removed successfully
	 */
	public boolean removeIcon(String profileName) {
		boolean result = false;

		String mfpIpAddr = mfp.getAddress();

		if (welcomeScreen != null) {

			int family = mfp.getFamily();

			String modifiedName = profileName;
			if (	family == 13
					|| family == 19
					|| family == 17) {
				modifiedName = profileName.replaceAll("[^\\w\\*]", "_");
			}
			result = welcomeScreen.removeIcon(mfpIpAddr, modifiedName);
		}

		return result;
	}

	/**
	 * Upload the profile to the MFP Device.
	 * 
	 * @param scanContext
	 *            scan context holding the profile name, settings and port.
	 * @param scanBack
	 *            scan callback.
	 * @return true if successful
	 */
	public boolean uploadProfile(ScanContext scanContext, ScanBack scanBack) {

		boolean result = false;

		int family = mfp.getFamily();

		String profileName = scanContext.getProfileName();
		if (!mfp.hasTouchScreen())
			profileName = profileName.replace('\n', '\0');

		int serverPort = scanContext.getListenerPort();
		ScanSettings settings = scanContext.getSettings();
		String mfpIpAddr = mfp.getAddress();

		// cache customScanSize
		mfp.generateCustomSize();

		// The paper size resolves in this order: a custom size is converted, a supported size is
		// kept, and anything else becomes LETTER. LETTER is also written back into settings, so
		// the uploaded settings agree with paperSize.
		String vals = settings.getProperty("paperSize");
		String paperSize = null;
		if (mfp.isCustomScanSize(vals)) {
			vals = mfp.convertForCustSize(vals);
			paperSize = vals;
		} else if (mfp.isSupportedScanSize(vals))
			paperSize = vals;
		else {
			paperSize = "LETTER";
			settings.setProperty("paperSize", paperSize);
		}
		try {
			// Family 0 uses the HTTP profile and every other family uses the object store. The
			// object store path reports true whenever uploadProfile returns without throwing. Any
			// exception is printed and yields false.
			if (family == 0) {

				HTTPProfile profile = new HTTPProfile(family, profileName, settings);
				result = profile.upload(mfpIpAddr, serverPort, scanBack);
			} else {

				ObjectStoreProfile osp = new ObjectStoreProfile(family);
				String modifiedName = profileName;
				if (	family == 13
						|| family == 19
						|| family == 17) {
					modifiedName = profileName.replaceAll("[^\\w\\*]", "_");

				}
				osp.uploadProfile(mfpIpAddr, settings, modifiedName,
						serverPort, paperSize, scanBack);

				result = true;
			}
		} catch (Exception ex) {

			System.err.println(ex);
		}
		return result;
	}

	/**
	 * Remove the profile from the MFP Device.
	 * 
	 * @param profileName
	 *            Name of the profile to remove.
	 */
	public void removeProfile(String profileName) throws Exception {

		// Unlike uploadProfile, failures here propagate to the caller.
		String address = mfp.getAddress();
		int family = mfp.getFamily();

		if (family == 0) {

			HTTPProfile profile = new HTTPProfile(family, profileName, null);
			profile.removeProfile(address);
		} else {

			ObjectStoreProfile osp = new ObjectStoreProfile(family);
			String modifiedName = profileName;
			if (	family == 13
					|| family == 19
					|| family == 17) {
				modifiedName = profileName.replaceAll("[^\\w\\*]", "_");

			}
			osp.removeProfile(address, modifiedName);
		}
	}

	/**
	 * Checks to see if the profile exists on the MFP device
	 * 
	 * @param profileName
	 *            Name of the profile to check for.
	 * @return true if the profile exists false if not.
	 * @throws Exception
	 */
	public boolean hasProfile(String profileName) throws Exception {
		boolean result = false;
		int family = mfp.getFamily();
		String address = mfp.getAddress();
		if (0 == family) {
			HTTPProfile profile = new HTTPProfile(family, profileName, null);
			result = profile.exists(address);

		} else {
			ObjectStoreProfile osp = new ObjectStoreProfile(family);
			String modifiedName = profileName;
			if (	family == 13
					|| family == 19
					|| family == 17) {
				modifiedName = profileName.replaceAll("[^\\w\\*]", "_");

			}
			result = osp.hasProfile(address, modifiedName);
		}
		return result;
	}

	/**
	 * Remove the icon at shutdown.
	 * 
	 * @param profileName
	 *            name of the icon to remove
	 */
	public void removeIconOnShutdown(String profileName) {
		// Every call registers one more hook, so calling this twice for a name removes the icon
		// twice at JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (welcomeScreen != null) {

					// removeIcon gives the name the form uploadIcon gave it
					removeIcon(profileName);
				}
			}

		});
	}

	/**
	 * Remove the profile at shutdown.
	 * 
	 * @param profileName
	 *            name of the profile to remove.
	 */
	public void removeProfileOnShutdown(String profileName) {
		// A shutdown hook has no caller to report to, so exceptions are only printed.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				int family = mfp.getFamily();
				String address = mfp.getAddress();
				try {
					if (family == 0) {
						HTTPProfile profile = new HTTPProfile(family, profileName, null);
						profile.removeProfile(address);
					} else {
						ObjectStoreProfile p = new ObjectStoreProfile(family);
						String modifiedName = profileName;
						if (	family == 13
								|| family == 19
								|| family == 17) {
							modifiedName = profileName.replaceAll("[^\\w\\*]", "_");

						}
						p.removeProfile(address, modifiedName);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Get the custom scan sizes of the MFP Device.
	 * 
	 * @param mfpIpAddress
	 *            ip address of the device.
	 * @param familyType
	 *            Dranotia Family Type
	 * @param customScanSize
	 *            list receiving the custom scan sizes
	 * @throws Exception
	 *             If an error occurs.
	 */
	public void getCustomScanSize(String mfpIpAddress, int familyType,
			List customScanSize) throws Exception {

		// Family 0 devices leave the list untouched.
		if (familyType != 0) {
			ObjectStoreProfile objectStoreProfile = new ObjectStoreProfile(familyType);
			objectStoreProfile.getMfpCapabilities(mfpIpAddress,
					customScanSize);
		}
	}

	/**
	 * Determines if the MFP can be contacted. This is done by first attempting
	 * to connect to port 80. If port 80 is not active then an attempt is made
	 * to connect over port 10080.
	 * 
	 * @return true if device can be contacted
	 */
	public boolean isConnected() {
		boolean isConn = false;
		// Port 80 is tried first and port 10080 only if that connect fails. The finally blocks
		// close the socket even on the early successful return.
		int port = 80;
		Socket conn = null;
		try {
			conn = new Socket(mfp.getAddress(), port);
			isConn = true;
			return isConn;
		} catch (IOException e) {
			isConn = false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		port = 10080;
		try {
			conn = new Socket(mfp.getAddress(), port);
			isConn = true;
			return isConn;
		} catch (IOException e) {
			isConn = false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isConn;
	}
}
