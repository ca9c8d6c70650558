package com.dranotia.coreproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranotia.TestDevice;
import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.ObjectStoreException;
import com.dranotia.core.StringElem;
import com.dranotia.coreproxy.eesproxy.EESSessionProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MfpStandIn;

/**
 * The calls ObjStore makes, through CoreProxy over the three transports it offers: EES, XML and
 * the secure transport.
 */
public class CoreProxyTest
{
    private static final String ADDRESS = "127.0.0.10";
    private static MfpStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception
    {
        // Family 5 with no custom sizes; the tests below read 5 back as npaFamilyId and as
        // familyType.
        device = TestDevice.start(ADDRESS, 5, 0, new String[0]);
    }

    @AfterClass
    public static void stopDevice()
    {
        device.stop();
    }

    /** A session over transport 0 (EES), 1 (XML) or 2 (secure), as ObjStore opens it. */
    private static CoreProxy open(int transport)
    {
        if (transport == 0) return new EESSessionProxy(ADDRESS);
        // The property picks XML or the secure transport inside the CoreSessionProxy constructor;
        // clearing it in finally keeps it from reaching later sessions or tests.
        System.setProperty("com.dranotia.MCOM.useSecure", String.valueOf(transport == 2));
        try
        {
            return new CoreSessionProxy(ADDRESS);
        }
        finally
        {
            System.clearProperty("com.dranotia.MCOM.useSecure");
        }
    }

    @Test
    public void everyCallTypeOverEveryTransport()
    {
        for (int transport = 0; transport < 3; transport++)
        {
            CoreProxy core = open(transport);
            try
            {
                // Each pass covers the four call kinds: getAttribute, callMethod, callRule and
                // setAttribute.
                assertEquals(5, core.getAttribute("system", "npaFamilyId").intValue());
                assertEquals(5, core.callMethod("system", "familyType", new ListElem()).intValue());
                ListElem params = new ListElem().add("system.security").add("toggleSecurity");
                boolean first = core.callRule("CallMethod", params).booleanValue();
                // Whatever the first result, a second identical call must return its opposite.
                assertEquals(!first, core.callRule("CallMethod", params).booleanValue());
                // The value carries the transport number so a value left by an earlier pass can't
                // satisfy the check.
                core.setAttribute("panel", "greeting", new StringElem("hello " + transport));
                assertEquals("hello " + transport, core.getAttribute("panel", "greeting").stringValue());
            }
            finally
            {
                core.releaseSession();
            }
        }
    }

    @Test
    public void deviceErrorsReachTheCallerOnEveryTransport()
    {
        for (int transport = 0; transport < 3; transport++)
        {
            CoreProxy core = open(transport);
            try
            {
                // A missing profile and a write to a read-only attribute must both reach the
                // caller as ObjectStoreException carrying the device's own message.
                core.callMethod("mfp.profileFactory", "getProfile", new ListElem().add("nobody"));
                fail("found a profile that is not there");
            }
            catch (ObjectStoreException expected)
            {
                assertEquals("Destination not found.", expected.getMessage());
            }
            try
            {
                core.setAttribute("system", "npaFamilyId", new StringElem("9"));
                fail("changed a read-only attribute");
            }
            catch (ObjectStoreException expected)
            {
                assertEquals("system attributes are read-only", expected.getMessage());
            }
            finally
            {
                core.releaseSession();
            }
        }
    }

    @Test
    public void observersHearEachValueSetUntilRemoved() throws Exception
    {
        for (int transport = 0; transport < 3; transport++)
        {
            // The Vector and its monitor are shared between the observer and the test thread that
            // waits on it.
            final Vector heard = new Vector();
            CoreObserver observer = new CoreObserver()
            {
                public void event(String name, String event, Element data)
                {
                    synchronized (heard)
                    {
                        heard.add(name + " " + event + " " + data.stringValue());
                        heard.notifyAll();
                    }
                }

                public Object getSource()
                {
                    return this;
                }
            };
            // Two sessions, so the event must travel from the device to the watcher rather than
            // back to the session that set the value.
            CoreProxy watcher = open(transport);
            CoreProxy setter = open(transport);
            try
            {
                watcher.addObserver("panel", "color", observer);
                setter.setAttribute("panel", "color", new StringElem("red"));
                synchronized (heard)
                {
                    // Waits at most five seconds; if the event arrived before the lock was taken,
                    // the list is already filled and no wait happens.
                    if (heard.isEmpty()) heard.wait(5000);
                }
                assertEquals("[panel color red]", heard.toString());

                watcher.removeObserver("panel", "color", observer);
                setter.setAttribute("panel", "color", new StringElem("blue"));
                // No event is expected, so a fixed 300 ms pause gives a late one time to arrive
                // before the size check.
                Thread.sleep(300);
                assertEquals(1, heard.size());
            }
            finally
            {
                watcher.releaseSession();
                setter.releaseSession();
            }
        }
    }

    @Test
    public void anObserverThatThrowsStopsNoLaterEvents() throws Exception
    {
        for (int transport = 0; transport < 3; transport++)
        {
            final Vector heard = new Vector();
            CoreObserver observer = new CoreObserver()
            {
                public void event(String name, String event, Element data)
                {
                    synchronized (heard)
                    {
                        heard.add(data.stringValue());
                        heard.notifyAll();
                    }
                    // Thrown after recording, so the test sees whether the proxy keeps delivering
                    // once an observer has failed.
                    throw new IllegalStateException("an observer that fails");
                }

                public Object getSource()
                {
                    return this;
                }
            };
            CoreProxy core = open(transport);
            try
            {
                core.addObserver("panel", "mood", observer);
                core.setAttribute("panel", "mood", new StringElem("first"));
                core.setAttribute("panel", "mood", new StringElem("second"));
                synchronized (heard)
                {
                    // Waits in 100 ms steps, up to five seconds, until both values are heard.
                    for (int i = 0; i < 50 && heard.size() < 2; i++) heard.wait(100);
                }
                assertEquals("[first, second]", heard.toString());
            }
            finally
            {
                core.releaseSession();
            }
        }
    }

    @Test(timeout = 20000)
    public void concurrentCallsOnOneEesSessionKeepTheirFrames() throws Exception
    {
        // One EES session shared by four threads of 25 calls each, 100 answers in all.
        final CoreProxy core = open(0);
        final Vector answers = new Vector();
        Thread[] callers = new Thread[4];
        for (int t = 0; t < callers.length; t++)
        {
            callers[t] = new Thread()
            {
                public void run()
                {
                    for (int i = 0; i < 25; i++) answers.add(core.getAttribute("system", "npaFamilyId").stringValue());
                }
            };
            callers[t].start();
        }
        for (int t = 0; t < callers.length; t++) callers[t].join();
        core.releaseSession();
        assertEquals(100, answers.size());
        // The pattern matches any character other than 5, brackets, comma and space, so every
        // answer must be "5"; an answer taken from another call's frame would show up here.
        assertFalse(answers.toString(), answers.toString().matches(".*[^5\\[\\], ].*"));
    }

    @Test(timeout = 20000)
    public void aCallOnAClosedEesConnectionFails() throws Exception
    {
        MfpStandIn gone = TestDevice.start("127.0.0.11", 5, 0, new String[0]);
        CoreProxy core = new EESSessionProxy("127.0.0.11");
        // The session is opened while the device runs, and the device is stopped before the first
        // call.
        gone.stop();
        try
        {
            core.getAttribute("system", "npaFamilyId");
            fail("answered after the device closed");
        }
        catch (ObjectStoreException expected)
        {
            // Only the start of the message is fixed.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Connection Failure"));
        }
    }

    @Test
    public void objStoreSetsAnAttributeAndEndsWell() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        // trapExit turns System.exit into a SecurityException whose message is "exit" and the
        // status, so status 0 is expected here.
        TestDevice.trapExit();
        try
        {
            ObjStore.main(new String[] { ADDRESS, "SetAttribute", "panel", "size", "large" });
            fail("did not exit");
        }
        catch (SecurityException exit)
        {
            assertEquals("exit 0", exit.getMessage());
        }
        finally
        {
            TestDevice.allowExit();
            System.setOut(out);
        }
        // ObjStore prints the call it made, with the element's type and value.
        assertTrue(text.toString(), text.toString().contains("\nSetAttribute: panel size StringElem: large\n"));
        TestDevice.trapExit();
        try
        {
            // A missing profile makes ObjStore exit with status 1; its output is still captured.
            ObjStore.main(new String[] { ADDRESS, "CallMethod", "mfp.profileFactory", "getProfile", "nobody" });
            fail("did not exit");
        }
        catch (SecurityException exit)
        {
            assertEquals("exit 1", exit.getMessage());
        }
        finally
        {
            TestDevice.allowExit();
        }
        // The absence of "unknown call type" shows CallMethod was taken as a known call and failed
        // on the device instead.
        assertFalse(text.toString(), text.toString().contains("unknown call type"));
        // Read back over XML in a new session, apart from ObjStore's, to show the value was stored
        // on the device.
        CoreProxy core = open(1);
        try
        {
            assertEquals("large", core.getAttribute("panel", "size").stringValue());
        }
        finally
        {
            core.releaseSession();
        }
    }

    @Test
    public void theCreatedProfileIsKeptUntilDeleted()
    {
        CoreProxy core = open(1);
        try
        {
            MapElem profile = new MapElem().add("name", "Kept").add("serverip", "127.0.0.1").add("serverport", "1");
            core.callMethod("mfp.profileFactory", "create", new ListElem().add(profile));
            assertNotNull(core.callMethod("mfp.profileFactory", "getProfile", new ListElem().add("Kept")));
            core.callMethod("mfp.profileFactory", "delete", new ListElem().add("Kept"));
            assertTrue(!device.hasProfile("Kept"));
        }
        finally
        {
            core.releaseSession();
        }
    }
}
