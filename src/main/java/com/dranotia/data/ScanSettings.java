/*
 * Holds a device's scan profile as a map from setting name to string value and turns it into two
 * outputs: getFormatted builds a string of KEY=value pairs, and getSettingsMap builds a map with
 * renamed, upper-cased keys for a profile request. Both read through getProperty, so every lookup
 * yields null until setScanSettings has supplied a map. The map given there is kept as the same
 * object and shared with the caller.
 */
package com.dranotia.data;

import com.dranotia.app.ScanBack;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class stores all the scan data profile data for a particular MFP.
 */
public class ScanSettings implements Serializable {
    private static final long serialVersionUID = 6957698925104470852L;
    /**
     * Raw map from setting name to string value; null until setScanSettings runs.
     */
    private Map scanSettings;

    public ScanSettings() {
    }

    /**
     * Each pair is written as KEY=value followed by &, so the result also ends with &. With
     * resolution 300 and fileType PDF it starts RESOLUTION=300&TYPE=PDF&, and a missing setting
     * appears as the text null.
     */
    public String getFormatted() {
        String settings = "";

        settings += "RESOLUTION=" + getProperty("resolution") + "&";
        settings += "TYPE=" + getProperty("fileType") + "&";
        settings += "DEPTH=" + getProperty("colorDepth") + "&";
        settings += "CONTRAST=" + getProperty("contrast") + "&";
        settings += "BRIGHTNESS=" + getProperty("brightness") + "&";
        settings += "SIZE=" + getProperty("paperSize") + "&";
        settings += "ORIENTATION=" + getProperty("orientation") + "&";
        settings += "DUPLEX=" + getProperty("duplex") + "&";
        settings += "COMPRESSION=" + getProperty("compression") + "&";

        // JPEGQUALITY is added only when fileType is empty or JPEG in any letter case.
        if (getProperty("fileType").equals("")
                || getProperty("fileType").equalsIgnoreCase("JPEG")) {
            settings += "JPEGQUALITY=" + getProperty("jpegQuality") + "&";
        }

        settings += "LINEARXFER=" + getProperty("linearXfer") + "&";
        // When ScanBack gives no destination address, the local host's address is used; if that
        // lookup fails, the error is printed and ip stays null.
        String ip = ScanBack.getDestIP();

        if (null == ip) {
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                System.err.println(e.toString());
            }
        }

        settings += "IPADDRESS=" + ip + "&";
        settings += "SHORTCUT=" + getProperty("shortcut") + "&";

        return settings;
    }

    /**
     * Settings keys that getSettingsMap writes itself, under another name or from its parameters,
     * so its copy loop skips them.
     */
    private Vector buildRemappedList() {
        Vector remapped = new Vector();
        remapped.add("name");
        remapped.add("serverip");
        remapped.add("port");
        remapped.add("fileType");
        remapped.add("jpegQuality");
        remapped.add("content");
        remapped.add("contrast");
        remapped.add("paperSize");
        remapped.add("colorDepth");
        remapped.add("brightness");
        return remapped;
    }

    public Map getSettingsMap(String name, String serverip, String paperSize,
            String port) {
        HashMap sm = new HashMap();
        sm.put("name", name);
        sm.put("userdata", "0");
        sm.put("original", "1");
        sm.put("serverip", serverip);
        sm.put("serverport", port);
        sm.put("format", getProperty("fileType").toUpperCase());
        sm.put("jpegquality", getProperty("jpegQuality").toUpperCase());

        // With a content setting, content and contrast are both copied. Without one, the contrast
        // value is sent as content and no contrast entry is made, since contrast is on the
        // remapped list.
        if (null != getProperty("content")) {
            sm.put("content", getProperty("content").toUpperCase());
            sm.put("contrast", getProperty("contrast").toUpperCase());
        } else {
            sm.put("content", getProperty("contrast").toUpperCase());
        }

        sm.put("size", paperSize.toUpperCase());
        sm.put("depth", getProperty("colorDepth").toUpperCase());
        sm.put("darkness", getProperty("brightness").toUpperCase());

        // Now add properties not specifically remapped.
        Vector remappedList = buildRemappedList();
        Set set = scanSettings.keySet();
        Iterator it = set.iterator();

        // Runs last, so a stored key equal to an output key above, such as size, replaces that
        // entry.
        while (it.hasNext()) {
            String key = (String) it.next();

            if (!(remappedList.contains(key))) {
                sm.put(key, getProperty(key).toUpperCase());
            }
        }

        return sm;
    }

    public String getProperty(String key) {
        String value = null;

        if (null != scanSettings) {
            value = (String) scanSettings.get(key);
        }

        return value;
    }

    /**
     * Does nothing until a map has been set.
     */
    public void setProperty(String key, String value) {
        if (null != scanSettings) {
            scanSettings.put(key, value);
        }
    }

    public void setScanSettings(Map scanSettings) {
        this.scanSettings = scanSettings;
    }

    public Map getScanSettings() {
        return scanSettings;
    }
}
