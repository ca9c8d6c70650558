/*
 * Drives LITScan and ScanBack end to end against MfpStandIn devices, each test on its own loopback
 * address so devices do not clash. The tests cover blocking and non-blocking scans, settings
 * checks, cancel, single-port mode, profile removal and port ranges. Messages collects status
 * text, awaitFile polls for output, and most tests stop their device in finally.
 */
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

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.junit.Test;

import standin.MfpStandIn;

/**
 * LITScan as an application uses it, against the MFP stand-in.
 */
public class LITScanTest
{
    /** Collects the status messages ScanBack sends. */
    static class Messages implements Observer
    {
        /**
         * Vector is synchronized itself, and update and await also lock this object, so await's
         * wait can be woken by notifyAll.
         */
        final Vector received = new Vector();

        public synchronized void update(Observable status, Object message)
        {
            received.add(message);
            // Wakes an await blocked in wait(100) so it rescans at once.
            notifyAll();
        }

        synchronized String await(String text, long millis) throws InterruptedException
        {
            // With millis 0 the body still runs once: it scans, waits up to 100 ms, then fails, so
            // blocking tests can check messages that have already arrived.
            long end = System.currentTimeMillis() + millis;
            do
            {
                for (int i = 0; i < received.size(); i++)
                {
                    // Matches by substring, oldest message first.
                    if (((String) received.get(i)).contains(text)) return (String) received.get(i);
                }
                wait(100);
            }
            while (System.currentTimeMillis() < end);
            // fail throws AssertionError, so this return is never reached.
            fail("no message " + text + " in " + received);
            return null;
        }
    }

    static File config(String text) throws Exception
    {
        File file = new File(TestDevice.tempDir(), "config.properties");
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    static void awaitFile(File file, byte[] content) throws Exception
    {
        // Polls every 100 ms for up to 150 tries, about 15 seconds, until the file exists with the
        // expected length, then compares bytes either way.
        for (int i = 0; i < 150 && !(file.exists() && file.length() == content.length); i++) Thread.sleep(100);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    static void createProfile(String address, String name)
    {
        // A raw ObjectStore session creates the profile directly on the device, so the removal
        // tests get a profile that LITScan did not create.
        CoreSessionProxy core = new CoreSessionProxy(address);
        core.callMethod("mfp.profileFactory", "create", new ListElem().add(new MapElem().add("name", name)));
        core.releaseSession();
    }

    @Test
    public void blockingScanAsTheClassCommentShows() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.50", 5, 1, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            LITScan litScan = new LITScan();
            Messages messages = new Messages();
            litScan.setObserver(messages);
            long context = litScan.createContext("127.0.0.50", "Blocking", new File(dir, "b.jpg").getPath());
            litScan.setOutputFile(context, dir.getPath(), "b.jpg");
            Map settings = litScan.getSettings(context);
            // The device starts at resolution 150, and the change to 300 must show in a fresh
            // getSettings.
            assertEquals("150", settings.get("resolution"));
            settings.put("resolution", "300");
            litScan.setSettings(context, settings);
            assertEquals("300", litScan.getSettings(context).get("resolution"));

            litScan.scanBlock(context);
            assertArrayEquals(TestDevice.page(1), Files.readAllBytes(new File(dir, "b.jpg").toPath()));
            // scanBlock has returned, so both messages are expected to be present already, hence
            // timeout 0.
            messages.await("scan profile uploaded to MFP", 0);
            messages.await("Scan completed", 0);
            // The profile made for the scan is gone once the blocking scan ends.
            assertFalse(device.hasProfile("Blocking"));

            // the release ends once the job is idle again, and forgets the context
            litScan.releaseContext(context);
            // Polls up to about 5 seconds until getSettings for the released context comes back
            // empty.
            for (int i = 0; i < 50 && !litScan.getSettings(context).isEmpty(); i++) Thread.sleep(100);
            assertTrue(litScan.getSettings(context).isEmpty());
            litScan.exitScan();
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void scanBackStartsABlockingScanOnAnIdleContextOnly() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.57", 5, 1, new String[0]);
        try
        {
            File output = new File(TestDevice.tempDir(), "sb.jpg");
            ScanBack scanBack = new ScanBack();
            // ScanBack is used directly, below LITScan, so the test can reach the job state.
            scanBack.initScanBack(null, false);
            long context = scanBack.createScanContext("127.0.0.57", "StartBlock", output.getPath());
            scanBack.startScanBlock(context);
            assertArrayEquals(TestDevice.page(1), Files.readAllBytes(output.toPath()));

            // With the job state set to 2, a second startScanBlock must be refused with exactly
            // this message.
            scanBack.getScDataHandler().getScanjobState(context).setState(2);
            try
            {
                scanBack.startScanBlock(context);
                fail("a running context started again");
            }
            catch (Exception expected)
            {
                assertEquals("Scan context in use.", expected.getMessage());
            }
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void aScanThatCannotEndWellSaysSoAndFreesItsPort() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.58", 5, 1, new String[0]);
        LITScan litScan = new LITScan();
        Messages messages = new Messages();
        litScan.setObserver(messages);
        File dir = TestDevice.tempDir();
        long copied = litScan.createContext("127.0.0.58", "NoFolder", new File(dir, "n.jpg").getPath());
        // The output directory is deleted after the context is made, so the file cannot be
        // written: the upload message must come, but Scan completed must not.
        dir.delete();
        litScan.scanBlock(copied);
        messages.await("scan profile uploaded", 0);
        assertFalse(messages.received.toString().contains("Scan completed"));

        // This context is made with port 9243 instead of an output path, and the device is stopped
        // before scanning.
        long unsent = litScan.createContext("127.0.0.58", "Unsent", 9243);
        litScan.setOutputFile(unsent, TestDevice.tempDir().getPath(), "u.jpg");
        device.stop();
        litScan.scanBlock(unsent);
        // Binding 9243 again shows the failed scan released the port; a port still held would make
        // ServerSocket throw.
        new ServerSocket(9243).close();
    }

    @Test
    public void invalidSettingsAndContextsAreRefused() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.51", 5, 0, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            LITScan litScan = new LITScan();
            long context = litScan.createContext("127.0.0.51", "Refused", new File(dir, "r.jpg").getPath());
            Map settings = litScan.getSettings(context);
            // 123 is not a resolution the device offers, so setSettings throws and the stored
            // value stays 150.
            settings.put("resolution", "123");
            try
            {
                litScan.setSettings(context, settings);
                fail("accepted resolution 123");
            }
            catch (IllegalArgumentException expected)
            {
                assertTrue(expected.getMessage().startsWith("\nresolution 123 is not supported."));
            }
            assertEquals("150", litScan.getSettings(context).get("resolution"));

            // Each row breaks one argument: an empty address, an empty profile name, or an output
            // file in a directory that does not exist.
            String[][] bad = { { "", "p", dir.getPath() + "/a.jpg" }, { "127.0.0.51", "", dir.getPath() + "/a.jpg" },
                               { "127.0.0.51", "p", dir.getPath() + "/missing/a.jpg" } };
            for (int i = 0; i < bad.length; i++)
            {
                try
                {
                    litScan.createContext(bad[i][0], bad[i][1], bad[i][2]);
                    fail("accepted " + bad[i][0] + ", " + bad[i][1] + ", " + bad[i][2]);
                }
                catch (IllegalArgumentException expected) { }
            }
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void cancelEndsAScanNobodyStarts() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.52", 5, 0, new String[0]);
        try
        {
            LITScan litScan = new LITScan();
            Messages messages = new Messages();
            litScan.setObserver(messages);
            long context = litScan.createContext("127.0.0.52", "Waiting", TestDevice.tempDir().getPath() + "/w.jpg");
            litScan.scanNoBlock(context);
            // scanNoBlock returns before the scan; the upload message shows the profile is on the
            // device, and with zero pages nobody starts the scan.
            messages.await("scan profile uploaded to MFP", 5000);
            assertTrue(device.hasProfile("Waiting"));

            litScan.cancelScan(context);
            // The expected text, with its leading and doubled spaces, must occur in the message as
            // a substring.
            messages.await(" Image acquisition  terminated. Canceling scan job", 10000);
            assertFalse(device.hasProfile("Waiting"));
            litScan.releaseContext(context);
            litScan.exitScan();
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void singlePortTakesEveryDevicesStream() throws Exception
    {
        MfpStandIn first = TestDevice.start("127.0.0.53", 5, 1, new String[0]);
        MfpStandIn second = TestDevice.start("127.0.0.54", 5, 2, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            // Single-port mode takes every device's stream on DefaultPort 9761; both contexts use
            // the profile name Same on different devices.
            LITScan litScan = new LITScan(config("SinglePort=true\nDefaultPort=9761\n").getPath());
            long one = litScan.createContext("127.0.0.53", "Same", new File(dir, "one.jpg").getPath());
            long two = litScan.createContext("127.0.0.54", "Same", new File(dir, "two.jpg").getPath());
            litScan.scanNoBlock(one);
            litScan.scanNoBlock(two);
            awaitFile(new File(dir, "one.jpg"), TestDevice.page(1));
            // The second device sends two pages: the first goes to two.jpg, and the second gets a
            // 1 before the extension, two1.jpg.
            awaitFile(new File(dir, "two1.jpg"), TestDevice.page(2));
            assertArrayEquals(TestDevice.page(1), Files.readAllBytes(new File(dir, "two.jpg").toPath()));
            // The device log shows the profile points at port 9761.
            assertTrue(TestDevice.logged(first, "create profile Same ").endsWith(":9761"));

            try
            {
                // A port range cannot be set in single-port mode.
                litScan.setPortRange(9200, 9210);
                fail("set a port range in single-port mode");
            }
            catch (UnsupportedOperationException expected) { }
        }
        finally
        {
            first.stop();
            second.stop();
        }
    }

    @Test
    public void removeProfileByContextAndByName() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.55", 5, 0, new String[0]);
        try
        {
            LITScan litScan = new LITScan();
            createProfile("127.0.0.55", "Left");
            long context = litScan.createContext("127.0.0.55", "Left", TestDevice.tempDir().getPath() + "/l.jpg");
            // Removal gives 0 when the profile existed and -1 once it is gone.
            assertEquals(0, litScan.removeProfile(context));
            assertFalse(device.hasProfile("Left"));
            assertEquals(-1, litScan.removeProfile(context));

            createProfile("127.0.0.55", "Left_Over");
            // Removing by the name with a space finds the profile stored with an underscore: Left
            // Over matches Left_Over.
            assertEquals(0, litScan.removeProfile("Left Over", "127.0.0.55"));
            assertFalse(device.hasProfile("Left_Over"));
            assertEquals(-1, litScan.removeProfile("Left Over", "127.0.0.55"));
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void portRangeAndPortContextScanIntoTheDirectoryGiven() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.56", 5, 1, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            LITScan litScan = new LITScan();
            // The profile's port in the log must fall in 9220 to 9230, which the regex checks: 92
            // followed by 20 to 29, or 30.
            litScan.setPortRange(9220, 9230);
            long context = litScan.createContext("127.0.0.56", "Ported", 9225);
            // The port-based context is given its directory and file name here, before scanning.
            litScan.setOutputFile(context, dir.getPath(), "ported.jpg");
            litScan.scanBlock(context);
            assertArrayEquals(TestDevice.page(1), Files.readAllBytes(new File(dir, "ported.jpg").toPath()));
            String created = TestDevice.logged(device, "create profile Ported ");
            assertTrue(created, created.matches(".*:92(2[0-9]|30)"));
        }
        finally
        {
            device.stop();
        }
    }
}
