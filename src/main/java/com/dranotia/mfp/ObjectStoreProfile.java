/*
 * Creates, checks and removes scan profiles in an MFP's object store over CoreSessionProxy
 * sessions, choosing the remote factory object and the XSL stylesheet by the family id given at
 * construction. uploadProfile drives the main path: it picks the destination IP, may pick a free
 * shortcut through getAvailableShortcut, and builds a flat profile element whose attributes the
 * family stylesheet turns into object-store XML. xmlToObjectStore then converts that XML into core
 * elements, which are sent to the device's "create" method. Each remote method opens its own
 * session and releases it in a finally block. getMfpCapabilities fills a caller's list with the
 * device's named custom scan sizes.
 */
package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.app.ScanBackSettings;
import com.dranotia.app.ScanStatus;
import com.dranotia.core.BinaryElem;
import com.dranotia.core.BooleanElem;
import com.dranotia.core.DoubleElem;
import com.dranotia.core.ElementIterator;
import com.dranotia.core.IntegerElem;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.StringElem;
import com.dranotia.coreproxy.CoreSessionProxy;
import com.dranotia.data.ScanSettings;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class is responsible for the creation of Profiles.
 */
public class ObjectStoreProfile {

	/**
	 * Remote factory object that receives create, delete and profile queries; the constructor sets
	 * it to "profileFactory" for family 1 and "mfp.profileFactory" for the other accepted
	 * families.
	 */
	private String object;

	/**
	 * Chooses the stylesheet and the per-family branches in buildProfileXml, hasProfile,
	 * getAvailableShortcut and getMfpCapabilities.
	 */
	private int familyId;
	
	/**
	 * Held for callers through the accessors below; no method in this class reads it.
	 */
	private ScanStatus scanStatus;	
		
	
	public ScanStatus getScanStatus() {
		return scanStatus;
	}

	public void setScanStatus(ScanStatus scanStatus) {
		this.scanStatus = scanStatus;
	}

	/**
	 * Constructor takes the familyId as the argument.
	 * 
	 * @param familyId
	 *            The familyId of the family of printers.
	 */
	public ObjectStoreProfile(int familyId) {
		// The static map is refilled on every construction; put replaces each key with the same
		// path, so repeated construction leaves its contents unchanged. Several families share a
		// stylesheet, for example 2 and 4 both use lddtomfp2.
		xslTransformFiles.put(new Integer(1), "/lddtomfp.xsl");
		xslTransformFiles.put(new Integer(2), "/lddtomfp2.xsl");
		xslTransformFiles.put(new Integer(3), "/lddtomfp3.xsl");
		xslTransformFiles.put(new Integer(4), "/lddtomfp2.xsl");
		xslTransformFiles.put(new Integer(5), "/lddtomfp3.xsl");
		xslTransformFiles.put(new Integer(6), "/lddtomfp5.xsl");
		xslTransformFiles.put(new Integer(7), "/lddtomfp4.xsl");
		xslTransformFiles.put(new Integer(8), "/lddtomfp5.xsl");
		xslTransformFiles.put(new Integer(13), "/lddtomfp6.xsl");
		xslTransformFiles.put(new Integer(17), "/lddtomfp6.xsl");
		xslTransformFiles.put(new Integer(19), "/lddtomfp6.xsl");
	
		
		this.familyId = familyId;

		// Accepts exactly the eleven ids that are keys of the stylesheet map, so a constructed
		// instance always finds a stylesheet path. Any other id throws, after the map has been
		// filled and familyId assigned.
		switch (familyId) {
		case 1:
			object = "profileFactory";
			break;
		case 2:
		case 3:            
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 13:
		case 17:				
		case 19:
			object = "mfp.profileFactory";
			break;
		default:
			throw new IllegalArgumentException("Illegal Family ID: " + familyId);
		}
	}

	/**
	 * Static, so it is created when the class initializes, before any constructor runs, and all
	 * instances share it.
	 */
	private static final Map xslTransformFiles = new HashMap();

	/**
	 * Method buildProfileXml to build profile XML from the profile settings
	 * using the XSL transformations.
	 * 
	 * @param mfpAddress
	 *            The MFP's host address (not used).
	 * @param settingsMap
	 *            The settings map.
	 * 
	 * @return The profile document.
	 * 
	 * @throws Exception.
	 */
	public Document buildProfileXml(String mfpAddress, Map settingsMap) throws Exception {
		// Builds a document whose only element is a "profile" element carrying each setting as an
		// attribute, then lets the family stylesheet rewrite it; mfpAddress is not read.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.newDocument();
		Element root = doc.createElement("profile");
		Iterator iter = settingsMap.keySet().iterator();
	
		doc.appendChild(root);
		while (iter.hasNext()) {
			String key = (String) iter.next();
			
			// The scanPreview setting is always dropped for families 5, 6 and 8. For 13, 17 and 19
			// it is dropped only when its value is "false" in any case; for example, family 19
			// with "true" keeps it. Other families always keep it.
			if((key.compareToIgnoreCase("scanPreview") == 0))
			{   
				String val = (String) settingsMap.get(key);
			    if (5 == familyId || 8 == familyId	|| 6 == familyId	|| 
			       (19 == familyId && val.equalsIgnoreCase("false")) || 
			       (17 == familyId && val.equalsIgnoreCase("false")) ||
			       (13 == familyId && val.equalsIgnoreCase("false")))   
			       continue;	
			}
			// Every value in the map must be a String, or this cast throws ClassCastException.
			root.setAttribute(key, (String) settingsMap.get(key));
		}

		// The path is resolved against the classpath root.
		String xslIn = (String) xslTransformFiles.get(new Integer(familyId));
		InputStream is = getClass().getResourceAsStream(xslIn);
		TransformerFactory factory = TransformerFactory.newInstance();
		StreamSource xslSource = new StreamSource(is);
		// The stylesheet is compiled here, so the stream can be closed before the transform runs.
		Transformer t = factory.newTransformer(xslSource);
		is.close();
		DOMSource source = new DOMSource(doc);
		DOMResult result = new DOMResult();
		t.transform(source, result);
		// A DOMResult without a node makes the transformer create a new Document, which is why
		// this cast holds.
		return (Document) result.getNode();
	}

	/**
	 * Method uploadProfile to upload the profile to the objectstore on the MFP.
	 * 
	 * @param mfpAddress
	 *            MFP's host address.
	 * @param settings
	 *            The profile settings.
	 * @param profileName
	 *            The profile name.
	 * @param port
	 *            The port number.
	 * @param paperSize
	 *            The paper size.
	 * @param scanBack
	 *            Scanback instance
	 * @throws Exception
	 *             .
	 */
	public void uploadProfile(String mfpAddress, ScanSettings settings, String profileName, int port, String paperSize, ScanBack scanBack)
			throws Exception {
	
		// A destination IP configured on ScanBack wins. Otherwise the local host address is used,
		// and if that lookup fails ip stays null and is passed on as null.
		String ip = ScanBack.getDestIP();
		final String profileShortcut = "shortcut";
		ScanBackSettings scanBackSettings = null;
		if (scanBack != null) scanBackSettings = scanBack.getScanBackSettings();
		 
		if (ip == null) {
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e) {
				System.err.println(e.toString());
			}
		}
	
		try {
			// Without ScanBack settings this stays 0 and is still written back below, replacing
			// any shortcut in the settings with "0".
			int nShortcut = 0;
			if ( scanBackSettings != null) {
				int minShortcut = scanBackSettings.getMinShortcut();
				int maxShortcut = scanBackSettings.getMaxShortcut();

				String value = settings.getProperty(profileShortcut);
				
				if (value != null)
					nShortcut = Integer.parseInt(value);
				
				// When the first-available option is set, the requested number is checked against
				// the device; 0 means start from the minimum.
				if (scanBackSettings.isFirstAvailShortcut()) {
					nShortcut = getAvailableShortcut(mfpAddress, nShortcut, minShortcut, maxShortcut);									
				}
			}			
			// update the shortcut value
			settings.setProperty(profileShortcut, String.valueOf(nShortcut));		
			
		}
		catch (NumberFormatException ex) {
			// A non-numeric shortcut property skips the write-back, so the settings keep the
			// unparsable value.
			System.err.println("Failed to retrieve the shortcut.");
		}

		Map settingsMap = settings.getSettingsMap(profileName, ip, paperSize, Integer.toString(port));

		// The stylesheet output's root must be a ListElem element, because the conversion result
		// is cast to ListElem below.
		Document profileXml = buildProfileXml(mfpAddress, settingsMap);

		CoreSessionProxy proxy = null;		
		
		try {
			proxy = new CoreSessionProxy(mfpAddress);
			ListElem params = (ListElem) xmlToObjectStore(profileXml
					.getDocumentElement());
			proxy.callMethod(object, "create", params);
			
		}
		finally {
			// Released even when "create" throws, so a failed upload does not hold the session.
			if (proxy != null) proxy.releaseSession();
		}

	}

	/**
	 * Method removeProfile to remove a profile from the objectstore on the MFP.
	 * 
	 * @param mfpAddress
	 *            The MFP's host address.
	 * @param profileName
	 *            The profile to be removed.
	 */
	public void removeProfile(String mfpAddress, String profileName) throws Exception {
		CoreSessionProxy proxy = null;

		try {
			proxy = new CoreSessionProxy(mfpAddress);
			// "delete" takes one parameter, the profile name as a string.
			ListElem params = new ListElem();
			params.add(new StringElem(profileName));
			proxy.callMethod(object, "delete", params);
		}

		finally {
			if (proxy != null) proxy.releaseSession();
		}
	}

	/**
	 * Method getTextContent returns the data of the first text child of the
	 * Element.
	 * 
	 * @param e
	 * @return The text contents in the Element
	 */
	public static String getTextContent(Element e) {
		// Only the first Text child counts; CDATA sections are a different node type and are
		// skipped. For example, "<IntegerElem> 42 </IntegerElem>" yields " 42 ", and an element
		// with no text yields null.
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node child = nl.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				return ((Text) child).getData();
			}
		}
		return null;
	}

	/**
	 * Method for converting a Document to objectstore format.
	 * 
	 * @return The Objectstore element contents in the Element
	 */
	public static com.dranotia.core.Element xmlToObjectStore(Element e) {

		// Recursive conversion in which the element name picks the core type; an unrecognized name
		// returns null.
		com.dranotia.core.Element ose = null;
		String name = e.getNodeName();

		if (name.equals("ListElem")) {
			ose = new ListElem();
			NodeList nl = e.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);

				// Whitespace text and comments between list items are skipped.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					((ListElem) ose).add(xmlToObjectStore((Element) n));
				}
			}
		}
		else if (name.equals("MapElem")) {
			ose = new MapElem();

			NodeList nl = e.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				// Each child is cast to Element, so a MapElem's children must all be elements with
				// no whitespace text between them. An item's "name" attribute is the key and its
				// first child the value; items without children are left out.
				Element item = (Element) nl.item(i);
				String childName = item.getAttribute("name");

				Element fc = (Element) item.getFirstChild();
				if (fc != null) {
					((MapElem) ose).addChild(childName, xmlToObjectStore(fc));
				}
			}
		}
		else if (name.equals("StringElem")) {
			String value = getTextContent(e);

			// an element without text becomes an empty string
			if (value == null) {
				value = "";
			}
			ose = new StringElem(value);
		}
		else if (name.equals("BooleanElem")) {
			ose = new BooleanElem(getTextContent(e));
		}
		else if (name.equals("IntegerElem")) {
			// Text is trimmed before parsing, so " 42 " gives 42; the element must contain text,
			// or getTextContent's null fails here.
			int iv = Integer.parseInt(getTextContent(e).trim());
			ose = new IntegerElem(iv);
		}
		else if (name.equals("DoubleElem")) {
			double dv = Double.parseDouble(getTextContent(e).trim());
			ose = new DoubleElem(dv);
		}
		else if (name.equals("BinaryElem")) {
			ose = new BinaryElem(getTextContent(e));
		}

		return ose;
	}

	/**
	 * Method hasProfile to check if the printer has a profile of the same name.
	 * 
	 * @param address
	 *            The MFP's host address.
	 * @param profileName
	 *            The profile name.
	 * @return The status of whether the printer has a profile of same name.
	 */

	public boolean hasProfile(String address, String profileName) throws Exception {
		// Each family group checks differently: family 2 scans a list of maps for a matching
		// "name", family 1 looks the name up as a key, and all others ask for the profile and
		// treat an exact MapElem reply as present.
		boolean result = false;

		CoreSessionProxy proxy = null;

		try {
			proxy = new CoreSessionProxy(address);
			ListElem params = new ListElem();
			if (2 == familyId) {
				ListElem l = (ListElem) proxy.callMethod(object, "getList", params);

				ElementIterator i = l.iterator();

				// The loop stops at the first match.
				while (i.hasNext() && !result) {
					MapElem m = (MapElem) i.next();
					StringElem s = (StringElem) m.getChild("name");

					if (s.stringValue().equals(profileName)) {
						result = true;
					}
				}

			}
			else if (1 == familyId) {
				MapElem mapElem = (MapElem) proxy.callMethod(object, "profileList", params);
				if (mapElem.hasChild(profileName)) {
					result = true;
				}
			}
			else {
				params.add(new StringElem(profileName));
				com.dranotia.core.Element e = proxy.callMethod(object, "getProfile", params);

				// The test is for the exact class, so a reply of a MapElem subclass counts as
				// absent.
				if (MapElem.class == e.getClass()) {
					result = true;
				}
			}

		}

		finally {
			if (proxy != null) proxy.releaseSession();
		}

		return result;
	}
	
	
	/**
	 * Returns the requested shortcut if the device does not use it, else the lowest unused number
	 * in the range, else the requested one. Any exception, or a family with no lookup, also
	 * returns the requested number. For example, with used ids {1,2,4}, a request of 2 and range 1
	 * to 10, the search finds 2 taken, tries 1 and 2, and returns 3.
	 */
	public int getAvailableShortcut(String mfpAddress, int shortcut, int minShortcut, int maxShortcut) {

		CoreSessionProxy proxy = null;
		// A request of 0 means none, so the minimum is tried first.
		if (shortcut == 0) shortcut = minShortcut;
		
		int i;		

		try {
	
			proxy = new CoreSessionProxy(mfpAddress);
			ListElem params = new ListElem();
			Vector nShortcutList = new Vector();

			switch (familyId) {
				case 1: {
					nShortcutList.clear();
	
					// For family 1, ids from scan destinations, speed dials and profiles are all
					// pooled, so a number taken by any of them counts as used.
					MapElem l = (MapElem) proxy.getAttribute("scanDestinationFactory", "scanDestinations");
	
					ElementIterator it = l.iterator();
	
					while (it.hasNext()) {
						MapElem m = (MapElem) it.next();
						IntegerElem idElem = (IntegerElem) m.getChild("id");
						nShortcutList.addElement(new Integer(Integer.parseInt(idElem.stringValue())));
					}
	
					l = (MapElem) proxy.getAttribute("speedDialFactory","speedDials");
					it = l.iterator();
					while (it.hasNext()) {
						MapElem m = (MapElem) it.next();
						IntegerElem idElem = (IntegerElem) m.getChild("id");
						nShortcutList.addElement(new Integer(Integer.parseInt(idElem.stringValue())));
					}
	
					l = (MapElem) proxy.getAttribute("profileFactory", "profileList");
					it = l.iterator();
					while (it.hasNext()) {
						MapElem m = (MapElem) it.next();
						IntegerElem idElem = (IntegerElem) m.getChild("id");
						nShortcutList.addElement(new Integer(Integer.parseInt(idElem.stringValue())));
					}
	
					// Sorting is required because binarySearch is only defined on a sorted list; a
					// negative result means the number is absent.
					Collections.sort(nShortcutList);
					if (Collections.binarySearch(nShortcutList,  new Integer(shortcut)) < 0) {
						return shortcut;	// This shortcut has not been used			
					}
										
					// This upper bound is exclusive, so family 1 never returns maxShortcut itself,
					// while the other branches include it.
					for (i = minShortcut; i < maxShortcut; i++) {
						if (Collections.binarySearch(nShortcutList, new Integer(i)) < 0 ) {
							return i; // this shortcut is not in used
						}
					}					
					break;
				}
	
				case 2:
				case 4:
				{
					nShortcutList.clear();
					MapElem elem = (MapElem) proxy.getAttribute("mfp.shortcutFactory", "shortcutList");
					// Used numbers are the map's child names parsed as ints; a non-numeric name
					// throws and leads to the fallback below.
					Enumeration e = elem.getChildNames();
					while (e.hasMoreElements())	{
						nShortcutList.addElement(new Integer(Integer.parseInt(e.nextElement().toString())));
					}
					Collections.sort(nShortcutList);
				
					if (Collections.binarySearch(nShortcutList, new Integer(shortcut)) < 0) {
						return shortcut;// This shortcut has not been used
					}
					for (i = minShortcut; i <= maxShortcut; i++) {
						if (Collections.binarySearch(nShortcutList,	new Integer(i)) < 0) {
							return i; // this shortcut is not in used
						}
					}
	
					break;
				}
	
				case 3:
				case 5:
				case 7:
				case 13:  
				case 17:
				case 19:
				{
					nShortcutList.clear();
					// Same search as for families 2 and 4, but the list comes from a method call
					// rather than an attribute read.
					MapElem elem = (MapElem) proxy.callMethod("mfp.shortcutFactory", "getShortcutList", params);
					Enumeration e = elem.getChildNames();
					while (e.hasMoreElements())	{
						nShortcutList.addElement(new Integer(Integer.parseInt(e.nextElement().toString())));
					}
					Collections.sort(nShortcutList);
				
					if (Collections.binarySearch(nShortcutList, new Integer(shortcut)) < 0) {
						return shortcut;// This shortcut has not been used
					}
					for (i = minShortcut; i <= maxShortcut; i++) {
						if (Collections.binarySearch(nShortcutList, new Integer(i)) < 0) {
							return i; // this shortcut is not in used
						}
					}
					break;
				}
				default:
					// Families without a case, such as 6 and 8, get the number back without any
					// lookup.
					return shortcut;
			}
		}				
		catch (Exception ex) {
			// fall back to the requested shortcut
		}
		finally {
			// Runs for the early returns inside the switch as well, so every path releases the
			// session.
			if (proxy != null) proxy.releaseSession();
		}
	
		return shortcut;
	}	
	
	/*
	 * Reads the names of the MFP's custom scan sizes into customScanSize.
	 */

	void getMfpCapabilities(String mfpAddress, List customScanSize )throws Exception{

		CoreSessionProxy proxy = null;
		// Cleared first, so after a failure the list holds only what was added before the failure.
		customScanSize.clear();

		try {
			proxy = new CoreSessionProxy(mfpAddress);			
			MapElem mapElem = (MapElem) proxy.getAttribute("mfp.scanner","summary");
			// Only these families read custom size names; for the others the summary is fetched
			// but the list stays empty.
			if(familyId == 7 || 
			   familyId == 6  || 
			   familyId == 8 || 
			   familyId == 13 ||
			   familyId == 19 ||
			   familyId == 17){
				MapElem customSizeNames = (MapElem) mapElem.getChild("customScanSizeNames");
				Enumeration it = customSizeNames.getChildNames();
				while (it.hasMoreElements())
				{
					String customType = it.nextElement().toString();
					// Keys match in any case: Custom_1 or ID CARD become type 1, Custom_2 or
					// "Custom 2" type 2, and Custom_3 to Custom_6 types 3 to 6. Null or empty
					// names are skipped, unknown keys are ignored, and the list follows the order
					// in which the child names are enumerated.
					if (customType.equalsIgnoreCase("Custom_1") || customType.equalsIgnoreCase("ID CARD") ) {
						StringElem stringElem = (StringElem) customSizeNames.getChild(customType);
						String name = stringElem.stringValue();
						if ( name != null && name.length() > 0) {
							CustomSize customSize = new CustomSize();
							customSize.setName(name);
							customSize.setType(1);
							customScanSize.add(customSize);
						}
					} else if (customType.equalsIgnoreCase("Custom_2") || customType.equalsIgnoreCase("Custom 2")) {
						StringElem stringElem = (StringElem) customSizeNames.getChild(customType);
						String name = stringElem.stringValue();
						if ( name != null && name.length() > 0) {
							CustomSize customSize = new CustomSize();
							customSize.setName(name);
							customSize.setType(2);
							customScanSize.add(customSize);	
						}
					}  else if (customType.equalsIgnoreCase("Custom_3")) {
						StringElem stringElem = (StringElem) customSizeNames.getChild(customType);
						String name = stringElem.stringValue();
						if ( name != null && name.length() > 0) {
							CustomSize customSize = new CustomSize();
							customSize.setName(name);
							customSize.setType(3);
							customScanSize.add(customSize);	
						}
						
					}  else if (customType.equalsIgnoreCase("Custom_4")) {
						StringElem stringElem = (StringElem) customSizeNames.getChild(customType);
						String name = stringElem.stringValue();
						if ( name != null && name.length() > 0) {
							CustomSize customSize = new CustomSize();
							customSize.setName(name);
							customSize.setType(4);
							customScanSize.add(customSize);	
						}
						
					}  else if (customType.equalsIgnoreCase("Custom_5")) {
						StringElem stringElem = (StringElem) customSizeNames.getChild(customType);
						String name = stringElem.stringValue();
						if ( name != null && name.length() > 0) {
							CustomSize customSize = new CustomSize();
							customSize.setName(name);
							customSize.setType(5);
							customScanSize.add(customSize);	
						}
						
					}  else if (customType.equalsIgnoreCase("Custom_6")) {
						StringElem stringElem = (StringElem) customSizeNames.getChild(customType);
						String name = stringElem.stringValue();
						if ( name != null && name.length() > 0) {
							CustomSize customSize = new CustomSize();
							customSize.setName(name);
							customSize.setType(6);
							customScanSize.add(customSize);	
						}
						
					}	
				}
			}		
		} finally {
			if (proxy != null) proxy.releaseSession();
		}
	}	
}
