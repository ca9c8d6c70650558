/*
 * Keeps scan settings as string name-value pairs in one map, which the constructor fills with a
 * value for each name in defaultKeys. The two key lists only classify names, ignoring case;
 * setScanVal stores any key. getDefaultScanSet returns the live map, so changes made through it
 * show up in later getScanVal calls.
 */
package com.dranotia.mfp;

import java.util.HashMap;
import java.util.Map;

public class ScanDefaultSettings
{
	protected String[] defaultKeys =
	{ "resolution", "fileType", "colorDepth", "contrast", "brightness", "paperSize", "orientation", "duplex",
			"compression", "linearXfer", "jpegQuality", "jobBuild", "scanPreview", "applyIcon", "shortcut" };

	protected String[] advanceKeys =
	{ "backgroundRemoval", "shadowDetail", "colorBalanceRed", "colorBalanceGreen", "colorBalanceBlue", "mirrorImage",
			"invertImage", "scanRecovery", "source", "edgeToEdge", "scanDuplex", "pdfVersion", "multiPageTiff",
			"documentSource", "universalHeight", "universalWidth", "colorTemperature", "colorDropoutThreshold",
			"colorDropoutRed", "colorDropoutGreen", "colorDropoutBlue" };

	protected Map defaultScanSettings = new HashMap();

	public void setScanVal(String key, String val)
	{
		defaultScanSettings.put(key, val);
	}

	/**
	 * The map lookup is case-sensitive, unlike isDefaultKey, so getScanVal("RESOLUTION") returns
	 * null even though isDefaultKey("RESOLUTION") is true.
	 */
	public String getScanVal(String key)
	{
		return (String) defaultScanSettings.get(key);
	}

	/**
	 * Returns true if any entry matches ignoring case; the loop keeps going after a match, and a
	 * null key throws NullPointerException.
	 */
	public boolean isDefaultKey(String key)
	{
		boolean retVal = false;
		for (int i = 0; i < defaultKeys.length; i++)
			if (key.equalsIgnoreCase(defaultKeys[i]))
				retVal = true;
		return retVal;
	}

	public boolean isAdvanceKey(String key)
	{
		boolean retVal = false;
		for (int i = 0; i < advanceKeys.length; i++)
			if (key.equalsIgnoreCase(advanceKeys[i]))
				retVal = true;
		return retVal;
	}

	public Map getDefaultScanSet()
	{
		return defaultScanSettings;
	}

	/**
	 * Each put replaces an earlier value for the same key; advance keys get no value here, so
	 * getScanVal returns null for them until set.
	 */
	protected void populateDefaultScanSet()
	{
		defaultScanSettings.put("resolution", "150");
		defaultScanSettings.put("fileType", "JPEG");
		defaultScanSettings.put("colorDepth", "8");
		defaultScanSettings.put("contrast", "TEXT");
		defaultScanSettings.put("brightness", "4");
		defaultScanSettings.put("paperSize", "letter");
		defaultScanSettings.put("orientation", "PORTRAIT");
		defaultScanSettings.put("duplex", "SINGLE");
		defaultScanSettings.put("compression", "JPEG");
		defaultScanSettings.put("linearXfer", "FALSE");
		defaultScanSettings.put("jpegQuality", "75");
		defaultScanSettings.put("jobBuild", "false");
		defaultScanSettings.put("scanPreview", "false");
		defaultScanSettings.put("applyIcon", "false");
		defaultScanSettings.put("shortcut", "0");
	}

	/**
	 * Filling the map here means all fifteen default keys already have values before any setter
	 * runs.
	 */
	public ScanDefaultSettings()
	{
		populateDefaultScanSet();
	}
}
