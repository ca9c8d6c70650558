/*
 * Holds one device's address and integer family, and uses the family to choose its icon paths, its
 * touch-screen flag and a table of accepted scan settings. The two-argument constructor stores the
 * family before it builds that table. verify uses the table to check a map of requested settings
 * and throws one IllegalArgumentException that lists every problem. Custom scan sizes are kept in
 * a list that MFPCommunication fills; isCustomScanSize, convertForCustSize and updateCustomSize
 * read it to accept or map paper-size names. checkESFLicense asks the device over a
 * CoreSessionProxy session, but only for some families.
 */
package com.dranotia.data;

import com.dranotia.app.ScanStatus;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.StringElem;
import com.dranotia.coreproxy.CoreSessionProxy;
import com.dranotia.mfp.CustomSize;
import com.dranotia.mfp.MFPCommunication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MFP
{
    private final String iconUpMbFile = "/image_up_MB.gif";
    private final String iconDnMbFile = "/image_dn_MB.gif";
    private final String iconUpMcFile = "/image_up_MC.gif";
    private final String iconDnMcFile = "/image_dn_MC.gif";
    private final String iconMacFile = "/image_mac.gif";
    
    protected String address;
    protected int family;
    protected int npaId;
    protected boolean hasTouchScreen;
    private String upIconPath;
    private String downIconPath;
    /**
     * Both icon flags start true, and setUpIconPath and setDownIconPath clear them. The
     * constructor assigns the paths directly, so it leaves both flags true.
     */
    private boolean defaultUpIcon = true;
    private boolean defaultDnIcon = true;
    private ScanStatus scanStatus;
    /**
     * Maps each setting name to its String[] of accepted values. verify fetches the array with the
     * request's own key, or with the fixed key paperSize.
     */
    private Map supportedScanSetting = new HashMap();
    /**
     * Names that verify can check through the generic lookup. It also holds shortcut, jpegQuality
     * and the family-13 extras, which have no array in supportedScanSetting, so a name in this
     * list does not always have a value array.
     */
    private List supportedScanParam = new ArrayList();
    /**
     * Holds CustomSize entries that are matched by name. It starts empty and changes only through
     * generateCustomSize, through the list returned by the getter, or by replacement through the
     * setter.
     */
    private List customScanSize = new ArrayList();
    

    /**
     * Gets scan status of mfp
     *
     * @return scanStatus
     */
    public ScanStatus getScanStatus() {
        return scanStatus;
    }


    /**
     * Sets scan status of mfp with status
     *
     * @param scanStatus The scanStatus to set
     */
    public void setScanStatus(ScanStatus scanStatus) {
        this.scanStatus = scanStatus;
    }


    /**
     * Leaves family at 0, both icon paths null and both setting collections empty, because
     * populateScanSettings runs only in the other constructor. setMfpAddress and setFamilyType do
     * not rebuild the collections later.
     */
    public MFP()
    {
        
    }

    public MFP( String address, int family )
    {
        this.address = address;
        this.family = family;
        // Must run after family is assigned, because populateScanSettings reads this field to
        // choose the paper-size list and the family-13 extras.
        populateScanSettings();
        // Families 3, 7, 13, 17 and 19 get the MC icon pair, 5 gets the MB pair, and 1 uses the
        // single mac image for both states; all three groups report a touch screen. Any other
        // family, 6 and 8 included, keeps both icon paths null and reports no touch screen.
        switch ( family )
        {
            case 3:
            case 7:
            case 13:
            case 17:
            case 19:
                upIconPath = iconUpMcFile;
                downIconPath = iconDnMcFile;
                hasTouchScreen = true;
                break;
            case 5:
                upIconPath = iconUpMbFile;
                downIconPath = iconDnMbFile;
                hasTouchScreen = true;
                break;
            case 1:
                upIconPath = iconMacFile;
                downIconPath = iconMacFile;
                hasTouchScreen = true;
                break;
            default:
                hasTouchScreen = false;
        }    
    }
    
    
    /*
     * Populates the supported scan settings with all possible values
     * and records the supported scan parameters.
     */
    private void populateScanSettings()
    {
        // Each setting is added twice: once as a key-to-array entry and once as a name in
        // supportedScanParam. verify needs both, since it checks the name list before it fetches
        // the array.
        String[] resolution = { "75", "150", "200", "300", "400", "600", "1200" };
        supportedScanSetting.put("resolution", resolution);
        supportedScanParam.add("resolution");

        String[] fileType = { "JPEG", "TIFF", "PS", "PDF", "RAW" };
        supportedScanSetting.put("fileType", fileType);
        supportedScanParam.add("fileType");

        String[] colorDepth = { "1", "8", "24" };
        supportedScanSetting.put("colorDepth", colorDepth);
        supportedScanParam.add("colorDepth");

        // Accepts the content words as well as the digits 0 to 5. propertyIsInList compares
        // upper-cased strings, so "mixed" passes and "6" does not.
        String[] contrast = { "TEXT", "MIXED", "PHOTO", "PHOTO CONTONE", "GRAPHIC", "0", "1", "2", "3", "4", "5" };
        supportedScanSetting.put("contrast", contrast);
        supportedScanParam.add("contrast");

        String[] content = { "TEXT", "MIXED", "PHOTO", "PHOTO CONTONE", "GRAPHIC" };
        supportedScanSetting.put("content", content);
        supportedScanParam.add("content");

        String[] backgroundRemoval = { "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4" };
        supportedScanSetting.put("backgroundRemoval", backgroundRemoval);
        supportedScanParam.add("backgroundRemoval");

        String[] shadowDetail = { "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4" };
        supportedScanSetting.put("shadowDetail", shadowDetail);
        supportedScanParam.add("shadowDetail");

        String[] colorBalanceRed = { "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5" };
        supportedScanSetting.put("colorBalanceRed", colorBalanceRed);
        supportedScanParam.add("colorBalanceRed");

        String[] colorBalanceGreen = { "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5" };
        supportedScanSetting.put("colorBalanceGreen", colorBalanceGreen);
        supportedScanParam.add("colorBalanceGreen");

        String[] colorBalanceBlue = { "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5" };
        supportedScanSetting.put("colorBalanceBlue", colorBalanceBlue);
        supportedScanParam.add("colorBalanceBlue");


        String[] brightness = { "0", "1", "2", "3", "4", "5", "6", "7", "8" };
        supportedScanSetting.put("brightness", brightness);
        supportedScanParam.add("brightness");

        String[] darkness = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        supportedScanSetting.put("darkness", darkness);
        supportedScanParam.add("darkness");

        //populate the paper size
        if(family == 7 || 
                family == 13 || 
                family == 19 || 
                family == 17)
        {
            // Families 7, 13, 17 and 19 get 31 sizes, including CUSTOM SCAN SIZE 1 to 6, A6 and ID
            // CARD. Families 6 and 8 below get 27, with only custom sizes 1 and 2. Every other
            // family gets the 21 base names, without OFICIO, UNIVERSAL, the custom slots, A6 or ID
            // CARD.
            String[] paperSize = { "11X17", "3X5 PHOTO", "4X6 PHOTO",
                    "A3", "A4", "A5", "B3",
                    "B4", "B5", "BOOK",
                    "BUSINESS CARD", "EXECUTIVE", "LETTER",
                    "LEGAL", "TABLOID", "FOLIO",
                    "STATEMENT", "BOOK ORIGINAL", "AUTO SIZE",
                    "MIXED SIZES", "ID-1", "OFICIO",
                    "UNIVERSAL", "CUSTOM SCAN SIZE 1", "CUSTOM SCAN SIZE 2",
                    "CUSTOM SCAN SIZE 3", "CUSTOM SCAN SIZE 4", "CUSTOM SCAN SIZE 5", 
                    "CUSTOM SCAN SIZE 6", "A6", "ID CARD"};
            supportedScanSetting.put("paperSize", paperSize);
            supportedScanParam.add("paperSize");
        }
        else if(family == 6 || family == 8)
        {
            String[] paperSize = { "11X17", "3X5 PHOTO", "4X6 PHOTO",
                    "A3", "A4", "A5", "B3",
                    "B4", "B5", "BOOK",
                    "BUSINESS CARD", "EXECUTIVE", "LETTER",
                    "LEGAL", "TABLOID", "FOLIO",
                    "STATEMENT", "BOOK ORIGINAL", "AUTO SIZE",
                    "MIXED SIZES", "ID-1", "OFICIO",
                    "UNIVERSAL", "CUSTOM SCAN SIZE 1", "CUSTOM SCAN SIZE 2",
                    "A6", "ID CARD"};
            supportedScanSetting.put("paperSize", paperSize);
            supportedScanParam.add("paperSize");
        }
        else
        {
            String[] paperSize = { "11X17", "3X5 PHOTO", "4X6 PHOTO",
                    "A3", "A4", "A5", "B3",
                    "B4", "B5", "BOOK",
                    "BUSINESS CARD", "EXECUTIVE", "LETTER",
                    "LEGAL", "TABLOID", "FOLIO",
                    "STATEMENT", "BOOK ORIGINAL", "AUTO SIZE",
                    "MIXED SIZES", "ID-1"};
            supportedScanSetting.put("paperSize", paperSize);
            supportedScanParam.add("paperSize");
            
        }

        String[] orientation = { "PORTRAIT", "LANDSCAPE" };
        supportedScanSetting.put("orientation", orientation);
        supportedScanParam.add("orientation");

        String[] duplex = { "SINGLE", "BOTH", "SIMPLEX",
                "DUPLEXSHORTEDGE", "DUPLEXLONGEDGE" };
        supportedScanSetting.put("duplex", duplex);
        supportedScanParam.add("duplex");

        String[] source = { "ADF", "FLATBED", "ANY", 
                "ADF1PAGE"};
        supportedScanSetting.put("source", source);
        supportedScanParam.add("source");

        String[] pdfVersion = { "1.2", "1.3", "1.4",
                "1.5", "1.6", "A-1A" };
        supportedScanSetting.put("pdfVersion", pdfVersion);
        supportedScanParam.add("pdfVersion");

        String[] compression = { "NONE", "G31D", "G32D",
                "G4", "ZLIB", "PACKBITS",
                "JPEG", "LZW" };
        supportedScanSetting.put("compression", compression);
        supportedScanParam.add("compression");

        // Nine boolean keys share this one array instance, so a write into the array returned for
        // any of them changes all of them.
        String[] boolValues = { "TRUE", "FALSE" };
        supportedScanSetting.put("linearXfer", boolValues);
        supportedScanParam.add("linearXfer");

        supportedScanSetting.put("mirrorImage", boolValues);
        supportedScanParam.add("mirrorImage");

        supportedScanSetting.put("invertImage", boolValues);
        supportedScanParam.add("invertImage");

        supportedScanSetting.put("scanRecovery", boolValues);
        supportedScanParam.add("scanRecovery");
        
        supportedScanSetting.put("multiPageTiff", boolValues);
        supportedScanParam.add("multiPageTiff");
        
        supportedScanSetting.put("jobBuild", boolValues);
        supportedScanParam.add("jobBuild");
        
        supportedScanSetting.put("scanPreview", boolValues);
        supportedScanParam.add("scanPreview");

        supportedScanSetting.put("edgeToEdge", boolValues);
        supportedScanParam.add("edgeToEdge");
        
        supportedScanSetting.put("applyIcon", boolValues);
        supportedScanParam.add("applyIcon");
        
        //add the rest in supportedScanParam that are not in supported scan settings.
        supportedScanParam.add("shortcut");
        // shortcut and jpegQuality have no value array. verify handles both in their own branches,
        // which come before the generic lookup that would find no array for them.
        supportedScanParam.add("jpegQuality");
        
        // Only family 13 gets the color-dropout, universal-size, colorTemperature and
        // documentSource names. verify range-checks the dropout and universal keys for every
        // family, but colorTemperature and documentSource reach the generic check only for family
        // 13.
        if(family == 13)
        {
            supportedScanParam.add("colorDropoutRed");
            supportedScanParam.add("colorDropoutGreen");
            supportedScanParam.add("colorDropoutBlue");
            supportedScanParam.add("colorDropoutThreshold");
            supportedScanParam.add("universalWidth");
            supportedScanParam.add("universalHeight");
            
            String[] colorTemperature = {"-4", "-3", "-2", "-1", "0", "1", "2", "3", "4"};
            supportedScanSetting.put("colorTemperature", colorTemperature);
            supportedScanParam.add("colorTemperature");
            
            String[] documentSource = {"BLACK AND WHITE LASER", "COLOR LASER", "INKJET",
                    "PHOTOGRAPH", "MAGAZINE", "NEWSPAPER", "PRESS",
                    "GENERAL OFFICE"};
            supportedScanSetting.put("documentSource", documentSource);
            supportedScanParam.add("documentSource");
        }
    }

    
    /**
     * Returns the address of the MFP.
     *
     * @return the IP address of this MFP.
     */
    public String getAddress()
    {
        return address;
    }


    /**
     * Returns the family type of the MFP.
     *
     * @return the family type of this MFP.
     */
    public int getFamily()
    {
        return family;
    }


    /**
     * Returns whether the device has a touch screen or not.
     *
     * @return true if device has touch screen, false otherwise.
     */
    public boolean hasTouchScreen()
    {
        return hasTouchScreen;
    }

    /*
     * Get method for downIconPath
     */
    public String getDownIconPath()
    {
        return downIconPath;
    }

    /**
     * Sets down icon of mfp 
     *
     * @param downIconPath The downIconPath to set.
     */
    public void setDownIconPath(String downIconPath)
    {
        defaultDnIcon = false;
        this.downIconPath = downIconPath;
    }

    /*
     * Get method for upIconPath.
     */
    public String getUpIconPath()
    {
        return upIconPath;
    }

    /**
     * Sets UP Icon of mfp
     *
     * @param upIconPath The upIconPath to set.
     */
    public void setUpIconPath(String upIconPath)
    {
        defaultUpIcon = false;
        this.upIconPath = upIconPath;
    }
    
    /**
     * Get Npa Id of mfp
     * 
     * @return int NPA Id  
     */
    public int getNpaId()
    {
        return npaId;
    }
    
    /**
     * Set NPA Id of mfp
     *  
     * @param npaId The npaId to set.
     */
    public void setNpaId(int npaId)
    {
        this.npaId = npaId;
    }
    
    /**
     * Checks the status of the eSF license
     * 
     * @return int representing the errorCode
     */
    public int checkESFLicense()
    {
        int nFamily = getFamily();
        int npaID = getNpaId();
        // Stays 0 when the family is skipped or when the device reports licensed or demo. It
        // becomes 5 for any other state and for any exception during the call.
        int returnVal = 0;
        
        //Only these families have an eSF license that will need checking
        if( (3 <= nFamily && 5 != nFamily &&
                6 != nFamily && 8 != nFamily ) &&
                ( 7 != nFamily || (7 == nFamily && 89 != npaID)))
        {
            // The check runs for families 3 and up except 5, 6 and 8, and for family 7 only when
            // npaId is not 89. For example, family 4 is queried, while family 2, or family 7 with
            // npaId 89, returns 0 without contacting the device.
            CoreSessionProxy proxy = null;
            
            try
            {
                // Created inside the try, so a constructor failure is caught like any other and
                // gives 5. In that case proxy stays null and the finally block skips the release.
                proxy = new CoreSessionProxy(getAddress());
                ListElem params = new ListElem();
                params.add(new StringElem("LITL"));
                // A result that is not a MapElem, or that has no StringElem under "state", throws
                // inside the try and also gives 5.
                MapElem result = (MapElem) proxy.callMethod("applications.lesadmin", "getLicenseInfo",
                                                              params);
                StringElem state = (StringElem) result.getChild("state");
                String licenseState = state.stringValue();
                // The comparison is case-sensitive, so only the exact strings licensed and demo
                // pass.
                if( licenseState.equals("licensed") || licenseState.equals("demo") )
                {
                  returnVal = 0;
                }
                else
                {
                  returnVal = 5;
                }
                
            }
            catch( Exception e )
            {
                returnVal = 5;
            }
            finally
            {
                // Releases the session on every path once the proxy exists, including after a
                // failed remote call.
                if (null != proxy)
                {
                    proxy.releaseSession();
                }
            }
            
        }
        
        return returnVal;
    }

    /**
     * Checks whether DownIcon is default or not
     * 
     * @return boolean True/False
     */
    public boolean isDefaultDnIcon()
    {
        return defaultDnIcon;
    }

    /**
     * Sets DownIcon
     *  
     * @param defaultDnIcon The defaultDnIcon to set.
     */
    public void setDefaultDnIcon(boolean defaultDnIcon)
    {
        this.defaultDnIcon = defaultDnIcon;
    }

    /**
     * Checks whether UpIcon is default or not
     * 
     * @return boolean True/False
     */
    public boolean isDefaultUpIcon()
    {
        return defaultUpIcon;
    }

    /**
     * Sets UpIcon
     *  
     * @param defaultUpIcon The defaultUpIcon to set.
     */
    public void setDefaultUpIcon(boolean defaultUpIcon)
    {
        this.defaultUpIcon = defaultUpIcon;
    }

    /**
     * Get Custom Scan size.
     * 
     * @return List customScanSize
     */
    public List getCustomScanSize()
    {
        // Returns the field's own list, so entries a caller adds are seen by isCustomScanSize and
        // convertForCustSize.
        return customScanSize;
    }

    /**
     * Set Custom Scan Size
     *  
     * @param customScanSize The customScanSize to set.
     */
    public void setCustomScanSize(List customScanSize)
    {
        // Replaces the reference; all later lookups use the new list, which must contain
        // CustomSize objects because the lookups cast each entry.
        this.customScanSize = customScanSize;
    }

    /**
     * Gets supported scan setting
     * 
     * @return Map supportedScanSetting
     */
    public Map getSupportedScanSetting()
    {
        // Returns the field's own map, so a caller's changes affect verify and isSupportedScanSize
        // directly.
        return supportedScanSetting;
    }

    /**
     * Sets supported scan settings
     *  
     * @param supportedScanSetting The supportedScanSetting to set.
     */
    public void setSupportedScanSetting(Map supportedScanSetting)
    {
        // The replacement map must hold String[] values under the names in supportedScanParam,
        // because verify casts whatever it finds for a key. The name list itself is not changed
        // here.
        this.supportedScanSetting = supportedScanSetting;
    }

    /**
     * Verifies requested scan settings, if fails, exception will be thrown
     * 
     * @param scanSettings
     * @throws IllegalArgumentException
     */
    public void verify(Map scanSettings) throws IllegalArgumentException {
        // Collects the errors for every key into one string, most of them starting with a newline,
        // and throws them together at the end. One call therefore reports all bad settings instead
        // of stopping at the first. Values are cast to String, so a value of another type throws
        // ClassCastException instead of being reported.
        String badSettings = "";
        Set keySet = scanSettings.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // The special branches match keys ignoring case, but the generic branch uses the
            // case-sensitive isSupportedScanParam. So "PAPERSIZE" is checked, while "RESOLUTION"
            // is passed over without an error.
            if (key.equalsIgnoreCase("paperSize")) {
                //Handle custom paper Size
                String value = (String) scanSettings.get(key);
                // A name found among the customScanSize entries skips the list check, so a custom
                // size name passes even though it is not in the fixed paperSize array.
                if (!isCustomScanSize(value)) {
                    String[] supportedValues = (String[]) supportedScanSetting
                            .get("paperSize");
                    badSettings += propertyIsInList(key, value, supportedValues);
                }
            } else if (key.equalsIgnoreCase("shortcut")) {
                //  Handle shortcut
                try {
                    // A null value makes parseInt throw NumberFormatException, which lands in the
                    // catch. Zero is allowed; only negative numbers are reported.
                    int shortcut = Integer
                            .parseInt((String) scanSettings
                                    .get(key));
                    if (0 > shortcut) {
                        badSettings += "\nShortcut "
                                + scanSettings
                                        .get("shortcut")
                                + " cannot be a negative number.";
                    }
                } catch (NumberFormatException numex) {
                    badSettings += "Wrong shortcut.\nShortcut should be a integer.";
                }
            } else if (key.equalsIgnoreCase("jpegQuality")) {
                //Handle JPEG quality
                try{
                    int jpegQuality = Integer.parseInt((String) scanSettings
                        .get(key));
                    // Both bounds are inclusive: 5 and 90 pass, while 4 and 91 are reported.
                    if(jpegQuality < 5 || jpegQuality > 90){
                        badSettings += "\nJPEG Quality "
                        + scanSettings
                                .get(key)
                        + " lying out of range (range: 5 to 90)";
                    }
                } catch (NumberFormatException numex) {
                    badSettings += "Wrong JPEG Quality.\nJPEG Quality should be in the range of 5 to 90";
                }
            }
            else if(key.equalsIgnoreCase("colorDropoutRed") ||
                    key.equalsIgnoreCase("colorDropoutGreen") ||
                    key.equalsIgnoreCase("colorDropoutBlue") ||
                    key.equalsIgnoreCase("colorDropoutThreshold"))
            {
                //Handle colorDropOut
                try{
                    int val = Integer
                        .parseInt((String) scanSettings
                                .get(key));
                // The range 0 to 255 is inclusive for all four dropout keys; for example, 255
                // passes and 256 is reported.
                if(val <  0 || val > 255){
                    badSettings += "\n "
                    + key.toUpperCase() 
                    + " "
                    + scanSettings
                            .get(key)
                    + " lying out of range (range: 0 to 255)";
                }
            } catch (NumberFormatException numex) {
                badSettings += "Wrong"
                           + key.toUpperCase() 
                           + "\n"
                           + key.toUpperCase()
                           + " should have integer value.";
            }
           }
            else if(key.equalsIgnoreCase("universalWidth") ||
                    key.equalsIgnoreCase("universalHeight"))
            {
                //Handle Universal scan Size
                try{
                    // Checks only that the value is an integer; any integer, negative or zero
                    // included, is accepted.
                    Integer.parseInt((String) scanSettings
                        .get(key));
                } catch (NumberFormatException numex) {
                    badSettings += "Wrong"
                    + key.toUpperCase() 
                    + "\n"
                    + key.toUpperCase()
                    + " should have integer value.";
                    
                }
            }
            else if( isSupportedScanParam(key) )
            {
                // Keys that match no branch are ignored without error. For a known name the exact
                // request key selects the array, and every listed name without an array has
                // already been handled by a branch above.
                String value = (String) scanSettings.get(key);
                String[] supportedValues = (String[]) supportedScanSetting
                        .get(key);
                badSettings += propertyIsInList(key, value, supportedValues);
            }
        }
        
        //handle compression type and file type mismatch
        if(!"JPEG".equalsIgnoreCase((String) scanSettings
                    .get("compression")) && "JPEG"
                    .equalsIgnoreCase((String) scanSettings
                            .get("fileType")))
        {
            // Reads the exact keys compression and fileType. A JPEG fileType with compression
            // missing, or set to anything other than JPEG, is an error, because
            // "JPEG".equalsIgnoreCase(null) returns false.
            badSettings += "\nWrong jpeg compression";
        }
      else if (("JPEG"
                    .equalsIgnoreCase((String) scanSettings
                            .get("compression"))) 
                    && (!"JPEG"
                    .equalsIgnoreCase((String) scanSettings
                            .get("fileType"))) 
                    && ("PDF"
                    .equalsIgnoreCase((String) scanSettings
                            .get("fileType"))) 
                                    && "1".equals( (String) scanSettings.get("colorDepth") ) )
        {
                // JPEG compression is also rejected for a PDF fileType when colorDepth is "1". PDF
                // at depth 8 or 24 passes, and JPEG compression with TIFF is not covered by this
                // rule.
                badSettings += "\nWrong jpeg compression";
        }
        
        if (badSettings.length() > 0) {
            // Printed to standard error before the throw, so the text reaches the log even when
            // the caller discards the exception.
            System.err.println(badSettings);
            throw new IllegalArgumentException(badSettings);
        }
    }

    /**
     * Checks whether param is supported or not
     * 
     * @param key
     * @return boolean true/false
     */
    public boolean isSupportedScanParam(String key) {
        // Exact, case-sensitive match against the names recorded by populateScanSettings. It
        // returns false for every key on an MFP built with the no-argument constructor.
        return supportedScanParam.contains(key);
    }

    /*
     * Checks the upper-cased "value" against the supported list and returns
     * an error message, or an empty string if it is supported or null.
     * @param propertyName name of the property being checked @param value
     * value of the property being checked @param list list of all the
     * supported values for this property
     */
    protected String propertyIsInList(String propertyName, String value,
            String[] list) {
        // A null value gives the empty string, meaning no error, so a key that is present with a
        // null value passes.
        String result = "";
        if (null == value) {
            return result;
        }
        // Upper-casing before the lookup lets "jpeg" match JPEG. The message shows the upper-cased
        // value and then each accepted value on its own line.
        value = value.toUpperCase();
        if (!Arrays.asList(list).contains(value)) 
        {
            int counter = 0;
            result += "\n" + propertyName + " " +  value
                    + " is not supported.\nUse one of the following:";
            for (counter = 0; counter < list.length; counter++) {
                result += "\n" + list[counter];
            }
        }
        return result;
    }

    /**
     * Checks whether scan size is customScanSize or not
     * 
     * @param name: name of scansize
     * @return boolean (true/false)
     */
    public boolean isCustomScanSize(String name)
    {
        // Compares names ignoring case and returns at the first match. An empty list returns
        // false, so verify then checks every paper size against the fixed array.
        Iterator it = customScanSize.iterator();
        while(it.hasNext())
        {
            CustomSize cs = (CustomSize) it.next();
            if(name.equalsIgnoreCase(cs.getName()))
            {
                return true;
            }
        }
        return false;    
    }
    
    /**
     * Generate Custom Scan Size and update into class
     *
     */
    public void generateCustomSize(){
        // Queries only families 6, 7, 8, 13, 17 and 19; for any other family the list is left
        // unchanged.
        if(family == 7 || 
                family == 6 ||
                family == 8 ||
                family == 13 ||
                family == 19 ||
                family == 17)
        {   
            try {
                MFPCommunication mfpComm = new MFPCommunication(this);
                // Passes the field's own list, so whatever MFPCommunication puts in it is what the
                // later lookups see. Any exception is printed and swallowed, so a caller cannot
                // tell a failed query from one that found nothing.
                mfpComm.getCustomScanSize(address,family,customScanSize);
            } catch (Exception e) {
                System.err.println("Failure occure while quering custom scan size.");
            }
        }
    }
    
    /**
     * Converts customName into standard name
     * 
     * @param customName
     * @return String standardName
     */
    public String convertForCustSize(String customName)
    {
        // Stays LETTER when no entry matches, or when the matching entry's type is outside 1 to 6.
        String standardName = "LETTER"; //For Default
        Iterator it = customScanSize.iterator();
        while(it.hasNext())
        {
            CustomSize customSize = (CustomSize) it.next();
            // The loop does not stop at a match, so the later of two entries with the same name
            // decides. For example, types 2 then 5 give Custom Scan Size 5.
            if(customName.equalsIgnoreCase(customSize.getName()))
            {
                int type = customSize.getType();
                switch(type)
                {
                    // The results are mixed case, but propertyIsInList upper-cases values, so each
                    // one matches the CUSTOM SCAN SIZE entry with the same number in the paperSize
                    // array.
                    case 1:
                        standardName = "Custom Scan Size 1" ;
                        break;
                    case 2:
                        standardName = "Custom Scan Size 2";
                        break;
                    case 3:
                        standardName = "Custom Scan Size 3";
                        break;
                    case 4:
                        standardName = "Custom Scan Size 4";
                        break;
                    case 5:
                        standardName = "Custom Scan Size 5";
                        break;
                    case 6:
                        standardName = "Custom Scan Size 6";
                        break;
                }
            }
        }
        return standardName;
    }

    /**
     * Refreshes customScanSize and falls back to LETTER when the
     * requested paper size is not a custom scan size
     * 
     * @param ScanSettings scanSettings
     * 
     */
    public void updateCustomSize(ScanSettings scanSettings) {
        // Refreshes the list before the lookup, so the check below uses the latest query result.
        generateCustomSize();
        String name = scanSettings
                .getProperty("paperSize");
        // Any name that is not a custom size is replaced with LETTER, standard names such as A4
        // included. The match ignores case, so "custom a" matches an entry named "Custom A".
        if (!isCustomScanSize(name)) {
            scanSettings.setProperty("paperSize",
                    "LETTER");
        }
    }

    /**
     * 
     * @param name scansize
     * @return boolean true/false.
     */
    public boolean isSupportedScanSize(String name) {
        boolean bRet =false;
        // Upper-cases the name before searching this family's paperSize array, so "a4" counts as
        // supported. Names from customScanSize are not considered here.
        String[] supportedSize = (String[]) supportedScanSetting.get("paperSize");
        if(Arrays.asList(supportedSize).contains(name.toUpperCase())){
            bRet = true;
        }
        return bRet;
    }
    
    /**
     * Set address of mfp
     * 
     * @param address, MFP address  
     */
    public void setMfpAddress(String address){
        // Changes only the field; checkESFLicense and generateCustomSize use the new address on
        // their next call.
        this.address = address;
    }
    
    /**
     * Set familyType of mfp
     * 
     * @param family, MFP Family type
     */
    public void setFamilyType(int family){
        // Changes only the field. The icon paths, the touch-screen flag and the settings table
        // built in the constructor keep the old family's values, while checkESFLicense and
        // generateCustomSize use the new family.
        this.family = family;
    }
}
