package com.dranotia.app;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
   This class is used to store the scan settings data for commmand line support for a scan activity.
   We store only the scanSetting that user has to pass.
   Rest of them are taken from global scansettings.
 */

public class ScanSettingsProperty
{
	
    private static final String DefaultRotatedImageJPEGQuality = "80.0";

    /**
     * The leading '/' makes getResourceAsStream look from the class path root, not this package.
     */
    private final String DefaultsFileName = "/DranotiaImagingToolkit.properties";
 
    // default file settings
    private Properties defaultValues = null;
    private Properties properties;
    
    public ScanSettingsProperty() 
    {
        // When loading succeeds, properties and defaultValues are the same object. Later changes
        // from loadPropertyFromMap therefore also change the defaults that load() chains under a
        // user file.
        loadDefaultScanSettings();
    }

    /**
     * Returns false for a null stream, for a read error, or when any of the twelve required keys
     * is missing. The stream is always closed. When keys are missing, defaultValues stays loaded
     * even though the result is false.
     */
    public boolean loadDefaultsFromFile(InputStream dis)
    {
	// init default value store.
	defaultValues = new Properties();

	try
	{
	    if(dis == null)
	    {
	        defaultValues = null;
	        return false;
	    }
	
	    defaultValues.load(dis);
	  
          }
	catch(IOException e)
	{
	    defaultValues = null;
	    return false;
	}
	finally
	{
	    try
	    {
	        if(dis != null) dis.close();
	    }
	    catch(IOException ioe)
	    {
	    }
	}

	boolean hasAllKeys= 
			defaultValues.containsKey("resolution") &&
			defaultValues.containsKey("fileType") &&
			defaultValues.containsKey("colorDepth") &&					
			defaultValues.containsKey("contrast") &&
			defaultValues.containsKey("brightness") &&
			defaultValues.containsKey("paperSize") &&
			defaultValues.containsKey("orientation") &&
			defaultValues.containsKey("duplex") &&
			defaultValues.containsKey("compression") &&
			defaultValues.containsKey("linearXfer") &&
			defaultValues.containsKey("jpegQuality") &&
			defaultValues.containsKey("shortcut");
	
	if( !hasAllKeys ) {
		System.err.println("Corrupt defaults file");
	}
	
	return  hasAllKeys;
    }

    /**
     * A missing user file falls back to the defaults. A file that is found is layered over the
     * defaults, so keys absent from it come from the defaults. Returns false only when there are
     * no defaults to fall back on.
     */
    public boolean load(String fileName)
    {
        FileInputStream fis = null;
        boolean hasUserPropertiesFile = true;

        if(fileName != null)
        {
            try
            {
                fis = new FileInputStream(fileName);
            }
            catch(FileNotFoundException fnfe)
            {
                System.err.println("Using Default Settings - " + fnfe.getMessage());
                hasUserPropertiesFile = false;
                if(defaultValues == null) return false;
            }
        }
        else
        {
            hasUserPropertiesFile = false;
        }

        if(hasUserPropertiesFile)
        {
            properties = new Properties(defaultValues);
        }
        else if(defaultValues != null)
        {
            properties = defaultValues;
        }
        else
        {
            return false;
        }

        if(hasUserPropertiesFile && fis != null)
        {
            try
            {
                properties.load(fis);
            }
            catch(IOException e)
            {
                if(defaultValues == null) return false;
            }
            finally
            {
                try
                {
                    if(fis != null) fis.close();
                }
                catch(IOException ioe)
                {
                }
            }
        }

        // make sure a rotated image JPEG quality is always set
        if(null == properties.getProperty("rotatedImageJPEGQuality"))
        {
            // Keeps rotatedImageJPEGQuality set even when neither file names it.
            properties.setProperty("rotatedImageJPEGQuality", DefaultRotatedImageJPEGQuality);
        }
        
        return true;
    }
    
    public void loadDefaultScanSettings()
    {	
		//--- Get default values from property file ---
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(DefaultsFileName);
		} catch (Exception e) {
			System.err.println(e);
		}
		
	
		if( !loadDefaultsFromFile(is) )
		{
			System.out.println("Fail to load default scan settings ");
		}
		else
		{
			this.properties=defaultValues;			
		}
    }
    
    public Map getScanSettings()
    {
        // Six keys are copied as stored, with only contrast upper-cased. Every other key except
        // the icon files is upper-cased. contrast must be present, or toUpperCase throws.
        Map scanSettings = new HashMap();
        String key;
        scanSettings.put("fileType", properties.getProperty("fileType"));
	scanSettings.put("jpegQuality", properties.getProperty("jpegQuality"));
	scanSettings.put("paperSize", properties.getProperty("paperSize"));
	scanSettings.put("colorDepth", properties.getProperty("colorDepth"));
	scanSettings.put("brightness", properties.getProperty("brightness"));
	scanSettings.put("contrast", properties.getProperty("contrast").toUpperCase());
        Vector remapped = buildRemappedList();
        Enumeration enumeration = properties.propertyNames();
        while(enumeration.hasMoreElements())
        {
            key = (String)enumeration.nextElement();
            String value;
            if(!remapped.contains(key) && ((value = getProperty(key)) != null) )
            {
                scanSettings.put(key, value.toUpperCase());
            }
        }
        return scanSettings;
    }
    
    public String getProperty(String key)
    {
    	// getProperty() also reads the defaults chained by load(). Returns null when nothing has
    	// been loaded.
    	if(properties != null)
    	{
    		return properties.getProperty(key);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    private Vector buildRemappedList()
    {
        Vector remapped = new Vector();
	remapped.add("fileType");
	remapped.add("jpegQuality");
        remapped.add("contrast");
	remapped.add("paperSize");
        remapped.add("colorDepth");
        remapped.add("brightness");
        remapped.add("iconFile");
        remapped.add("downIconFile");
        return remapped;
    }

    public String upIconFile()
    {
        return properties.getProperty("iconFile");
    }    

    public String dnIconFile()
    {
        return properties.getProperty("downIconFile");
    }    

    public void loadPropertyFromMap(Map defaultScanSet)
    {   
        String key;
		// Only keys already present, in this table or the defaults under it, are overwritten, and
		// the values are upper-cased. A non-String value throws ClassCastException.
		Iterator it = defaultScanSet.keySet().iterator();
		while(it.hasNext())
		{
			key=(String)it.next();
			if(properties.getProperty(key) != null)
			{
				properties.setProperty(key, ((String)defaultScanSet.get(key)).toUpperCase());
			}			
		}
	}
}
