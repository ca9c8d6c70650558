package com.dranotia.app;

import com.dranotia.mfp.ScanDefaultSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads scanback and default scan settings from a properties file, falling back to the
 * ScanbackSettings.properties resource bundled on the classpath.
 */
public class ScanbackPreference {
  
    
    /**
     * The name is resolved by this class's class loader, so it is relative to the classpath root,
     * not the working directory.
     */
    private static InputStream getInputStreamFromCP( String file )
	    {
	        ClassLoader cl = ScanbackPreference.class.getClassLoader();
	        return cl.getResourceAsStream( file );
	    }
    
    /**
     * To populate the value of ScanDefaultSettings from the file
     * @param scanDefaultSettings instance to be populated
     * @param applicationProp properties object which loaded with the values in sale file
     */
    private void populateDefaultScanSettings( ScanDefaultSettings scanDefaultSettings , Properties applicationProp )
	{
		
		// propertyNames() also lists keys from the defaults list, so bundled keys that the config
		// file does not override are still applied.
		Enumeration e = applicationProp.propertyNames();
		while( e.hasMoreElements() )
		{
			String key = (String)e.nextElement();
			// Keys that are neither default nor advance keys are ignored. Both kinds go through
			// the same setter.
			if( scanDefaultSettings.isDefaultKey(key) )
			{
				String val = applicationProp.getProperty(key);
				scanDefaultSettings.setScanVal(key,val);
			}
			else if( scanDefaultSettings.isAdvanceKey(key) )
			{
				String val = applicationProp.getProperty(key);
				scanDefaultSettings.setScanVal(key,val);
			}

		}
		
	}

	
	/**
	 * To populate the value of Scanback from the file
	 * @param scanBackSettings instance to be populated
	 * @param applicationProp Properties object which loaded with the values in sale file
	 */
	private void populateScanbackSettings(ScanBackSettings scanBackSettings, Properties applicationProp)
	{
		// One holder is reused for every key. isValid writes a field only when it returns true, so
		// a field is read only after a successful check.
		ValObj valObj = new ValObj();

		// Each setter runs only when the key is present and parses. Otherwise the setting keeps
		// whatever value it already had.
		if( isValid("FirstAvailableShortcut",applicationProp,valObj) )
		{
			scanBackSettings.setFirstAvailShortcut(valObj.booleanObj.booleanValue());
		}

		if( isValid("SinglePort",applicationProp,valObj) )
		{
			scanBackSettings.setSinglePort(valObj.booleanObj.booleanValue());
		}

		if( isValid("MinShortcut",applicationProp,valObj) )
		{
			scanBackSettings.setMinShortcut(valObj.integerObj.intValue());
		}

		if( isValid("MaxShortcut",applicationProp,valObj) )
		{
			scanBackSettings.setMaxShortcut(valObj.integerObj.intValue());
		}

		if( isValid("DefaultPort",applicationProp,valObj) )
		{
			scanBackSettings.setDefaultPort(valObj.integerObj.intValue());
		}

		if( isValid("NumConsecutiveRetryPorts",applicationProp,valObj) )
		{
			scanBackSettings.setNumberOfRetry(valObj.integerObj.intValue());
		}

		if( isValid("Cluster",applicationProp,valObj) )
		{
			scanBackSettings.setCluster(valObj.booleanObj.booleanValue());
		}

		if( isValid("ClusterAddress",applicationProp,valObj) )
		{
			scanBackSettings.setClusterAddr(valObj.stringObj);
		}

		if( isValid("ApplyDatabase",applicationProp,valObj) )
		{
			scanBackSettings.setApplyDataBase(valObj.booleanObj.booleanValue());
		}

		if( isValid("DataHost",applicationProp,valObj) )
		{
			scanBackSettings.setDatabaseIP(valObj.stringObj);
		}

		if( isValid("DataPort",applicationProp,valObj) )
		{
			scanBackSettings.setDatabasePort(valObj.integerObj.intValue());
		}

		if( isValid("DataSourcePath",applicationProp,valObj) )
		{
			scanBackSettings.setDatabaseSourcePath(valObj.stringObj);
		}

		if( isValid("DataUser",applicationProp,valObj) )
		{
			scanBackSettings.setDatabaseUser(valObj.stringObj);
		}

		if( isValid("DataPassword",applicationProp,valObj) )
		{
			scanBackSettings.setDatabasePassword(valObj.stringObj);
		}

		if( isValid("ActivateUnreachableProfile",applicationProp,valObj) )
		{
			scanBackSettings.setUnreachableProfileActive(valObj.booleanObj.booleanValue());
		}

	}

	/**
	 * This Method is to check the String value of properties object can be a valid value for Scanback Settings. And the valid value will be returned
	 * @param: key			The key to obtain the value
	 * @param: applicationProp		The Properties instance holding the string value 
	 * @param: convertVal			The object carrying the string value to be converted respectively.
	 * @return: If the string value is a valid value
	 */
	private boolean isValid(String key, Properties applicationProp, ValObj convertVal)
	{
		// Returns false for any key not listed below and for a missing or empty value.
		boolean retVal = false;
		String val = null;
		
		if( key != null && key.length() != 0 )
			val = applicationProp.getProperty(key);
		if( key.equalsIgnoreCase("FirstAvailableShortcut") ||
			key.equalsIgnoreCase("SinglePort") || 
			key.equalsIgnoreCase("Cluster") || 
			key.equalsIgnoreCase("ApplyDatabase") || 
			key.equalsIgnoreCase("ActivateUnreachableProfile") )
		{
			if( val != null && val.length() > 0 )
			{
				// Only "true" or "false", in any case, are accepted. A value such as "yes" or "1"
				// gives false and leaves the setting unchanged.
				if( val.equalsIgnoreCase("true") )
				{
					convertVal.booleanObj = Boolean.TRUE;
					retVal = true;
				}
				else if ( val.equalsIgnoreCase("false") )
				{
					convertVal.booleanObj = Boolean.FALSE;
					retVal = true;
				}
				else
				{
					retVal = false;
				}
			}
		}
		if( key.equalsIgnoreCase("MinShortcut") ||
			key.equalsIgnoreCase("MaxShortcut") ||
			key.equalsIgnoreCase("DefaultPort") ||
			key.equalsIgnoreCase("NumConsecutiveRetryPorts") ||
			key.equalsIgnoreCase("DataPort") )
		{
			if( val != null && val.length() > 0 )
			try
			{
				// A value such as "12a" throws here, and only that key is skipped; the rest of the
				// load goes on.
				int intVal = Integer.parseInt(val);
				/**
				 * for default port, the port value must be in the range of 1 - 65535
				 */
				if( key.equalsIgnoreCase("DefaultPort") )
				{
					if( intVal < 1 ||
					 	intVal > 65535 )
					{
						retVal = false;//port number not useable
						return retVal;
					}
				}
				convertVal.integerObj = new Integer(intVal);
				retVal = true;
			}
			catch( NumberFormatException ex )
			{
				ex.printStackTrace();
				retVal = false;
			}
		}
		if( key.equalsIgnoreCase("DataHost") ||
			key.equalsIgnoreCase("DataSourcePath") ||
			key.equalsIgnoreCase("DataUser") ||
			key.equalsIgnoreCase("DataPassword") ||
			key.equalsIgnoreCase("ClusterAddress") )
		{
			if( val != null && val.length() >0 )
			{
				// Text values are stored exactly as read, with no trimming.
				convertVal.stringObj = val;
				retVal = true;
			}
		}
		
		return retVal;
		
	}
	
	/**
	 *  To load the values from the file and populate the values of ScanbackSettings object and
	 * ScanDefaultSettings object. If file name is null, then the default setting will be used thru
	 * JAR file
	 * @param scanBackSettings instance to be populated
	 * @param scanDefaultSettings instance to be populated
	 * @param configFile the configuration file
	 */
	public void loadPref(ScanBackSettings scanBackSettings, ScanDefaultSettings scanDefaultSettings, String configFile)
							throws IOException
	{
		
		Properties defaultProp = new Properties();
		Properties applicationProp = null;
		// The bundled defaults are read first in every case.
		InputStream defaultPropFile = getInputStreamFromCP("ScanbackSettings.properties");
		defaultProp.load(defaultPropFile);
		defaultPropFile.close();
		if( configFile==null || configFile.length()==0 )
		//in case the config file name is not valid, using the default one
		{
			applicationProp = defaultProp;
		}
		else
		//otherwise, the configuration file is to use.
		{
			// The file's values are layered over the bundled ones, so a key missing from the file
			// resolves to the bundled default.
			applicationProp = new Properties(defaultProp);
			FileInputStream applicationPath = null;
			try
			{
				// If the file cannot be opened or read, the error is reported on System.err and
				// loading continues with the bundled values as fallback.
				applicationPath = new FileInputStream(configFile);
				applicationProp.load(applicationPath);
		
			}
			catch( FileNotFoundException ex )
			{
				System.err.println("Configuration file not found. Default configurations are loaded.");
			}
			catch ( IOException ex )
			{
				System.err.println("Error occurs while reading configuration file. Default configurations are loaded.");
			}
			finally
			{
				if( applicationPath != null )
					applicationPath.close();
			}
		}
		populateScanbackSettings( scanBackSettings, applicationProp );
		populateDefaultScanSettings( scanDefaultSettings, applicationProp );

	}

	/**
	 * This is an instance carry the converted value
	 */
	class ValObj
	{
		Boolean booleanObj = null;
		Integer integerObj = null;
		String stringObj;
	}
}
