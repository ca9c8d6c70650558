package com.dranotia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranotia.TestDevice;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.coreproxy.CoreSessionProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.MfpStandIn;

/**
 * The command line as its users run it: parseCommandLine, then go.
 */
public class ScanBackAppTest
{
    /**
     * Every setting key with a value; "JPEG" occurs only in the fileType and compression values,
     * which the replace calls below rely on.
     */
    private static final String SETTINGS = "resolution=150\nfileType=JPEG\ncolorDepth=8\ncontrast=TEXT\n"
        + "brightness=4\npaperSize=LETTER\norientation=PORTRAIT\nduplex=SINGLE\ncompression=JPEG\n"
        + "linearXfer=FALSE\njpegQuality=75\nshortcut=0\n";

    /**
     * parseCommandLine must return true for these arguments, so a rejected argument list fails
     * here and go is never reached.
     */
    private static void run(String[] args) throws Exception
    {
        ScanBackApp app = new ScanBackApp();
        assertTrue(app.parseCommandLine(args));
        app.go();
    }

    private static File settingsFile(File dir, String settings) throws Exception
    {
        File file = new File(dir, "settings.properties");
        FileWriter out = new FileWriter(file);
        out.write(settings);
        out.close();
        return file;
    }

    private static String read(File file) throws Exception
    {
        // Decoded with the platform's default charset; the error files compared here hold plain
        // ASCII messages.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void scanWritesEveryPageAndRemovesTheProfile() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.20", 5, 2, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            // The file name with a space becomes the profile name "My Scan", the base name without
            // its extension.
            run(new String[] { "127.0.0.20", new File(dir, "My Scan.jpg").getPath() });
            assertArrayEquals(TestDevice.page(1), Files.readAllBytes(new File(dir, "My Scan.jpg").toPath()));
            // The second page gets a counter before the extension: "My Scan.jpg" is followed by
            // "My Scan1.jpg".
            assertArrayEquals(TestDevice.page(2), Files.readAllBytes(new File(dir, "My Scan1.jpg").toPath()));
            assertNotNull(TestDevice.logged(device, "create profile My Scan "));
            // go removes the profile from the device once the pages are written.
            assertFalse(device.hasProfile("My Scan"));
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void labelShortcutPortRangeAndSettingsFileReachTheProfile() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.20", 5, 1, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            // Replacing JPEG with TIFF sets both fileType and compression to TIFF, and the second
            // replace then turns compression into G4; jpegQuality is untouched because its name is
            // lower case.
            File settings = settingsFile(dir, SETTINGS.replace("JPEG", "TIFF").replace("compression=TIFF", "compression=G4"));
            run(new String[] { "127.0.0.20", new File(dir, "scan.jpg").getPath(), "-l", "Label", "-s", "7",
                               "-k", "9200-9210", "-p", settings.getPath() });
            String created = TestDevice.logged(device, "create profile Label ");
            // The server port must fall in 9200 to 9210: "92" followed by 00 to 09 or 10. The
            // message argument shows the whole logged line on failure.
            assertTrue(created, created.matches(".* shortcut=7 .* server=[0-9.]+:92(0[0-9]|10)"));
            // fileType TIFF makes the output extension .tif even though the given path ends in
            // .jpg.
            assertArrayEquals(TestDevice.page(1), Files.readAllBytes(new File(dir, "scan.tif").toPath()));
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void eachFamilyScansThroughItsOwnProtocol() throws Exception
    {
        // 0: HTTP profile; 1: port 10080 and the legacy welcome screen; 2: the profile list;
        // 6: a custom size of the device chosen as paper size
        int[] families = { 0, 1, 2, 6 };
        for (int i = 0; i < families.length; i++)
        {
            // Each family gets its own address, 30 plus the family number, and one custom size
            // named "My Card" that only family 6 selects.
            MfpStandIn device = TestDevice.start("127.0.0." + (30 + families[i]), families[i], 1, new String[] { "My Card" });
            try
            {
                File dir = TestDevice.tempDir();
                String paperSize = (families[i] == 6) ? "My Card" : "LETTER";
                File settings = settingsFile(dir, SETTINGS.replace("LETTER", paperSize) + "applyIcon=true\n");
                run(new String[] { "127.0.0." + (30 + families[i]), new File(dir, "f.jpg").getPath(), "-p", settings.getPath() });
                assertArrayEquals("family " + families[i], TestDevice.page(1),
                                  Files.readAllBytes(new File(dir, "f.jpg").toPath()));
                assertFalse(device.hasProfile("f"));
                // The custom size reaches the profile under the device's own size name, and the
                // profile is named f after the output file.
                if (families[i] == 6) assertNotNull(TestDevice.logged(device, "create profile f shortcut=1 size=CUSTOM SCAN SIZE 1 "));
            }
            finally
            {
                // family 1 keeps running: the legacy screen's shutdown hook removes its button at
                // exit, retrying for half a minute where no device answers
                if (families[i] != 1) device.stop();
            }
        }
    }

    @Test
    public void aFamilyNeedingALicenceIsRefused() throws Exception
    {
        // A device of family 7 must be refused before anything is scanned.
        MfpStandIn device = TestDevice.start("127.0.0.22", 7, 1, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            File output = new File(dir, "licensed.jpg");
            try
            {
                run(new String[] { "127.0.0.22", output.getPath() });
                fail("scanned on an unlicensed device");
            }
            catch (Exception expected)
            {
                // The same message is thrown from go and written to a file named after the output
                // path plus ".err", and no output file is made.
                assertEquals(" Image acquisition  failed. Unlicensed MFP.", expected.getMessage());
            }
            assertEquals(" Image acquisition  failed. Unlicensed MFP.", read(new File(dir, "licensed.jpg.err")));
            assertFalse(output.exists());
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void removeDropsAProfileLeftOnTheDevice() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.23", 5, 0, new String[0]);
        File err = new File("scanback.err");
        try
        {
            // The profile named Label is created straight through a device session, outside
            // ScanBackApp.
            CoreSessionProxy core = new CoreSessionProxy("127.0.0.23");
            core.callMethod("mfp.profileFactory", "create", new ListElem().add(new MapElem().add("name", "Label")));
            core.releaseSession();

            // -r with no output file removes the named profile; success leaves no scanback.err in
            // the working directory.
            run(new String[] { "127.0.0.23", "-r", "Label" });
            assertFalse(device.hasProfile("Label"));
            assertFalse(err.exists());

            // The second removal finds nothing, so the app writes its failure to scanback.err
            // instead of throwing.
            run(new String[] { "127.0.0.23", "-r", "Label" });
            assertEquals("Unable to remove profile: Label", read(err));
        }
        finally
        {
            // scanback.err sits in the working directory, where usageAndArgumentErrors also reads
            // it, so it is deleted here.
            err.delete();
            device.stop();
        }
    }

    /** Runs the command line, with System.exit turned into a SecurityException. */
    private static String output(String[] args, boolean exits) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Autoflush is on so that text printed just before an exit is already in the buffer.
        System.setOut(new PrintStream(text, true));
        TestDevice.trapExit();
        try
        {
            ScanBackApp app = new ScanBackApp();
            // When parsing fails, usage is printed instead of go, so the captured text starts with
            // the usage line.
            if (app.parseCommandLine(args)) app.go();
            else app.usage();
            // Reached only when nothing called System.exit; exits says which of the two outcomes
            // the caller expects.
            assertFalse("exited", exits);
        }
        catch (SecurityException exit)
        {
            assertTrue("did not exit", exits);
        }
        finally
        {
            // Runs on both paths so an unexpected outcome never leaves exit trapped or System.out
            // redirected for later tests.
            TestDevice.allowExit();
            System.setOut(out);
        }
        return text.toString();
    }

    @Test
    public void aPartialSettingsFileTakesTheRestFromTheDefaults() throws Exception
    {
        ScanSettingsProperty properties = new ScanSettingsProperty();
        // The file gives only fileType.
        assertTrue(properties.load(settingsFile(TestDevice.tempDir(), "fileType=TIFF\n").getPath()));
        Map defaults = new HashMap();
        defaults.put("resolution", "300");
        // The map fills keys the file left out: resolution comes from the map, duplex, given in
        // neither, comes from ScanSettingsProperty itself, and fileType keeps the file's value.
        properties.loadPropertyFromMap(defaults);
        Map settings = properties.getScanSettings();
        assertEquals("TIFF", settings.get("fileType"));
        assertEquals("SINGLE", settings.get("duplex"));
        assertEquals("300", settings.get("resolution"));
    }

    @Test
    public void usageAndArgumentErrors() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try
        {
            // An address alone is not enough; main prints usage and returns, since no exit trap is
            // set here and the test carries on.
            ScanBackApp.main(new String[] { "127.0.0.24" });
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(text.toString().startsWith("Usage: ScanBack ip file [-lps]"));

        File err = new File("scanback.err");
        try
        {
            assertTrue(output(new String[] { "127.0.0.24", "-l", "x" }, false).startsWith("Usage: ScanBack"));
            // Without a file the app falls back to defaults, records why in scanback.err, and
            // still prints usage.
            assertEquals("Using Defaults - Missing required command line argument: path/file", read(err));
            // A single port with no upper bound is refused, and usage is printed.
            assertTrue(output(new String[] { "127.0.0.24", "-k", "9000" }, false).startsWith("Usage: ScanBack"));
            // A shortcut that is not a number makes the app call System.exit.
            output(new String[] { "127.0.0.24", "-s", "seven" }, true);
            // Each option that needs a value is given last with nothing after it; each must print
            // usage and record the same message, ending in a newline.
            String[] options = { "-l", "-p", "-s", "-r" };
            for (int i = 0; i < options.length; i++)
            {
                assertTrue(output(new String[] { "127.0.0.24", options[i] }, false).startsWith("Usage: ScanBack"));
                assertEquals("Illegal command line option. No argument value given after option.\n", read(err));
            }
        }
        finally
        {
            err.delete();
        }

        MfpStandIn device = TestDevice.start("127.0.0.24", 5, 0, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            // A port range below 1024 ends in System.exit, with a message about the allowed range
            // 1024 to 65535 in the captured output.
            String usage = output(new String[] { "127.0.0.24", new File(dir, "a.jpg").getPath(), "-k", "80-90" }, true);
            assertTrue(usage, usage.contains("The lower port value and the upper port value should lies between 1024 to 65535"));
        }
        finally
        {
            device.stop();
        }
    }
}
