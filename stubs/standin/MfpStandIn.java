/*
 * The MFP stand-in: a plain stand-in for a network multi-function printer, which cannot be had
 * here. It is not a second product: it answers only the calls the project makes of a device
 * (shared/device.md), from its own state, on one address: HTTP on ports 80 and 10080, the object
 * store on port 5000 (EES and XML framings), the secure-transport replacement on LSTService.PORT,
 * and the scan stream back to the profile's server. It logs each request it gets.
 *
 *   java -cp target/scanback.jar standin.MfpStandIn [--address A] [--family N]
 *        [--scan FILE]... [--custom-size NAME]...
 */
package standin;

import com.dranotia.core.BooleanElem;
import com.dranotia.core.EESParser;
import com.dranotia.core.EESVisitor;
import com.dranotia.core.Element;
import com.dranotia.core.ElementIterator;
import com.dranotia.core.IntegerElem;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.MarkupNode;
import com.dranotia.core.NullElem;
import com.dranotia.core.StringElem;
import com.dranotia.lst.LSTService;
import com.dranotia.lst.util.DeficientProtocolWrappedMessage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MfpStandIn
{
    private static final int EES = 0, XML = 1, LST = 2;

    private final String address;
    private final int family;
    private final List pages = new Vector();
    /** Profiles by name, from the object store and from HTTP alike. */
    private final Map profiles = Collections.synchronizedMap(new LinkedHashMap());
    /** Attribute values by "object.attribute". */
    private final Map attributes = Collections.synchronizedMap(new HashMap());
    /** Welcome-screen buttons by profile name, and the legacy DOSettings values by key. */
    private final Map buttons = Collections.synchronizedMap(new HashMap());
    private final Map doSettings = Collections.synchronizedMap(new HashMap());
    private final List observers = new Vector();
    /** The listeners and the connections they accepted. */
    private final List servers = new Vector();
    private boolean security = false;

    /** Every line logged, for whoever started this stand-in. */
    public final List log = new Vector();

    public MfpStandIn(String address, int family, List scanFiles, List customSizes) throws IOException
    {
        this.address = address;
        this.family = family;
        for (Iterator i = scanFiles.iterator(); i.hasNext();)
        {
            pages.add(Files.readAllBytes(new File((String) i.next()).toPath()));
        }
        MapElem names = new MapElem();
        for (int i = 0; i < customSizes.size(); i++)
        {
            names.add("Custom_" + (i + 1), customSizes.get(i));
        }
        attributes.put("mfp.scanner.summary", new MapElem().add("customScanSizeNames", names));
        attributes.put("system.npaFamilyId", new IntegerElem(family));
        attributes.put("scanDestinationFactory.scanDestinations", new MapElem());
        attributes.put("speedDialFactory.speedDials", new MapElem());
    }

    public static void main(String[] args) throws Exception
    {
        String address = "127.0.0.1";
        int family = 5;
        List scanFiles = new Vector();
        List customSizes = new Vector();
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("--address")) address = args[i + 1];
            else if (args[i].equals("--family")) family = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--scan")) scanFiles.add(args[i + 1]);
            else if (args[i].equals("--custom-size")) customSizes.add(args[i + 1]);
            else throw new IllegalArgumentException("Unknown option " + args[i]);
        }
        new MfpStandIn(address, family, scanFiles, customSizes).start();
        // the listeners are daemons: serve until killed
        Thread.currentThread().join();
    }

    public void start() throws IOException
    {
        listen(80, "http");
        listen(10080, "http");
        listen(5000, "objectstore");
        listen(LSTService.PORT, "lst");
        log("family " + family + " listening, " + pages.size() + " page(s) to scan");
    }

    /** Closes the listeners and every connection still open. */
    public void stop()
    {
        synchronized (servers)
        {
            for (Iterator i = servers.iterator(); i.hasNext();)
            {
                try
                {
                    ((java.io.Closeable) i.next()).close();
                }
                catch (IOException ignore) { }
            }
        }
    }

    public boolean hasProfile(String name)
    {
        return profiles.containsKey(name);
    }

    private void log(String line)
    {
        log.add(line);
        System.out.println("[MFP " + address + "] " + line);
    }

    private void listen(int port, final String kind) throws IOException
    {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        servers.add(server);
        Thread acceptor = new Thread("MfpStandIn " + kind + " " + port)
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        final Socket socket = server.accept();
                        servers.add(socket);
                        Thread t = new Thread()
                        {
                            public void run()
                            {
                                serve(socket, kind);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                    }
                }
                catch (IOException closed) { }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket, String kind)
    {
        Peer peer = null;
        try
        {
            if (kind.equals("http"))
            {
                serveHttp(socket);
                return;
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            peer = new Peer(new DataOutputStream(socket.getOutputStream()), kind.equals("lst") ? LST : XML);
            if (peer.framing == LST)
            {
                byte[] credentials = new byte[in.readInt()];
                in.readFully(credentials);
                log("secure transport opened by user " + new String(credentials, "UTF-8").split("\n")[0]);
            }
            while (true)
            {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                if (peer.framing == LST)
                {
                    DeficientProtocolWrappedMessage wrapped = new DeficientProtocolWrappedMessage();
                    wrapped.setReceiveData(message);
                    answerXml(peer, wrapped.getRequestId(), wrapped.getData());
                }
                else if (message.length > 8 && message[0] == '#' && message[1] == '$')
                {
                    peer.framing = EES;
                    int requestId = ((message[4] & 0xff) << 24) | ((message[5] & 0xff) << 16)
                        | ((message[6] & 0xff) << 8) | (message[7] & 0xff);
                    byte[] body = new byte[message.length - 9];
                    System.arraycopy(message, 9, body, 0, body.length);
                    answer(peer, requestId, EESParser.newParser(2).parse(body));
                }
                else
                {
                    peer.framing = XML;
                    answerXml(peer, 0, message);
                }
            }
        }
        catch (IOException closed) { }
        finally
        {
            if (peer != null)
            {
                synchronized (observers)
                {
                    for (Iterator i = observers.iterator(); i.hasNext();)
                    {
                        if (((Object[]) i.next())[0] == peer) i.remove();
                    }
                }
            }
            try
            {
                socket.close();
            }
            catch (IOException ignore) { }
            servers.remove(socket);
        }
    }

    /** An XML request: a "method" document holding the request map; the id is the root's. */
    private void answerXml(Peer peer, int requestId, byte[] document) throws IOException
    {
        MarkupNode root = new MarkupNode(new String(document, "UTF-8"));
        String id = root.getAttValue("requestID");
        answer(peer, id.length() > 0 ? Integer.parseInt(id) : requestId, Element.deSerialize(root.getChild(0)));
    }

    private void answer(Peer peer, int requestId, Element request) throws IOException
    {
        String rule = request.getChild("systemRule").stringValue();
        Element result;
        try
        {
            result = handle(peer, rule, request);
        }
        catch (Exception e)
        {
            log(rule + " failed: " + e.getMessage());
            peer.fail(requestId, e.getMessage());
            return;
        }
        peer.respond(requestId, result == null ? NullElem.getInstance() : result);
    }

    private Element handle(Peer peer, String rule, Element request) throws Exception
    {
        if (rule.equals("callRule"))
        {
            String ruleName = request.getChild("ruleName").stringValue();
            ListElem params = (ListElem) request.getChild("params");
            log("callRule " + ruleName);
            if (!ruleName.equals("CallMethod"))
            {
                throw new Exception("Unknown rule: " + ruleName);
            }
            ListElem rest = new ListElem();
            for (int i = 2; i < params.getNumChildren(); i++)
            {
                rest.add(params.getChild(i));
            }
            return callMethod(params.getChild(0).stringValue(), params.getChild(1).stringValue(), rest);
        }
        String objName = request.getChild("objName").stringValue();
        if (rule.equals("callMethod"))
        {
            return callMethod(objName, request.getChild("method").stringValue(),
                              (ListElem) request.getChild("params"));
        }
        if (rule.equals("getAttribute"))
        {
            String attribName = request.getChild("attribName").stringValue();
            log("getAttribute " + objName + "." + attribName);
            if (attribName.equals("profileList")) return profileList();
            if (attribName.equals("shortcutList")) return shortcutList();
            Element value = (Element) attributes.get(objName + "." + attribName);
            if (value == null) throw new Exception("No such attribute: " + objName + "." + attribName);
            return value;
        }
        if (rule.equals("setAttribute"))
        {
            String attribName = request.getChild("attribName").stringValue();
            Element value = request.getChild("value");
            log("setAttribute " + objName + "." + attribName);
            if (objName.equals("system"))
            {
                throw new Exception("system attributes are read-only");
            }
            attributes.put(objName + "." + attribName, value);
            notify(objName, attribName, value);
            return null;
        }
        if (rule.equals("addObserver") || rule.equals("removeObserver"))
        {
            String event = request.getChild("event").stringValue();
            String observer = request.getChild("observer").stringValue();
            log(rule + " " + observer + " on " + objName + " " + event);
            synchronized (observers)
            {
                for (Iterator i = observers.iterator(); i.hasNext();)
                {
                    Object[] o = (Object[]) i.next();
                    if (o[0] == peer && o[1].equals(objName) && o[2].equals(event) && o[3].equals(observer)) i.remove();
                }
                if (rule.equals("addObserver")) observers.add(new Object[] { peer, objName, event, observer });
            }
            return null;
        }
        throw new Exception("Not supported: " + rule);
    }

    private Element callMethod(String objName, String method, ListElem params) throws Exception
    {
        log("callMethod " + objName + "." + method);
        String key = objName + "." + method;
        if (key.equals("system.familyType")) return new IntegerElem(family);
        if (key.equals("system.security.toggleSecurity"))
        {
            security = !security;
            return new BooleanElem(security);
        }
        // No licence is ever held: the check always refuses.
        if (key.equals("applications.lesadmin.getLicenseInfo")) return new MapElem().add("state", "unlicensed");
        if (key.equals("mfp.shortcutFactory.getShortcutList")) return shortcutList();
        if (objName.equals("profileFactory") || objName.equals("mfp.profileFactory"))
        {
            if (method.equals("getList"))
            {
                ListElem list = new ListElem();
                synchronized (profiles)
                {
                    for (Iterator i = profiles.values().iterator(); i.hasNext();) list.add(i.next());
                }
                return list;
            }
            if (method.equals("profileList")) return profileList();
            if (method.equals("create"))
            {
                MapElem profile = (MapElem) params.getChild(0);
                String name = profile.getChild("name").stringValue();
                profiles.put(name, profile);
                log("create profile " + name + " shortcut=" + text(profile, "shortcut") + " size=" + text(profile, "size")
                    + " server=" + text(profile, "serverip") + ":" + text(profile, "serverport"));
                scan(name, text(profile, "serverip"), text(profile, "serverport"));
                return null;
            }
            String name = params.getChild(0).stringValue();
            log(method + " profile " + name);
            if (method.equals("delete"))
            {
                profiles.remove(name);
                return null;
            }
            Element profile = (Element) profiles.get(name);
            if (profile == null) throw new Exception("Destination not found.");
            return profile;
        }
        if (objName.equals("printer.operatorPanel.welcomeScreen"))
        {
            String profileName = params.getChild(0).getChild("profileName").stringValue();
            if (method.equals("addAppControlled")) buttons.put(profileName, params.getChild(0));
            else buttons.remove(profileName);
            log(method + " " + profileName);
            return null;
        }
        if (objName.equals("DOSettings"))
        {
            String setting = params.getChild(0).stringValue();
            if (method.equals("setvalue"))
            {
                doSettings.put(setting, params.getChild(1));
                return null;
            }
            Element value = (Element) doSettings.get(setting);
            return value == null ? new MapElem() : value;
        }
        throw new Exception("No method " + key);
    }

    private static String text(Element map, String name)
    {
        return map.hasChild(name) ? map.getChild(name).stringValue() : "";
    }

    private static int shortcut(Element profile)
    {
        try
        {
            return Integer.parseInt(text(profile, "shortcut"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Profile name to {id: shortcut}. */
    private MapElem profileList()
    {
        MapElem list = new MapElem();
        synchronized (profiles)
        {
            for (Iterator i = profiles.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                list.add((String) e.getKey(), new MapElem().add("id", shortcut((Element) e.getValue())));
            }
        }
        return list;
    }

    /** The used shortcut numbers, each to its profile's name. */
    private MapElem shortcutList()
    {
        MapElem list = new MapElem();
        synchronized (profiles)
        {
            for (Iterator i = profiles.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                int n = shortcut((Element) e.getValue());
                if (n > 0) list.add(String.valueOf(n), e.getKey());
            }
        }
        return list;
    }

    private void notify(String objName, String event, Element data) throws IOException
    {
        Object[][] matching;
        synchronized (observers)
        {
            matching = (Object[][]) observers.toArray(new Object[0][]);
        }
        for (int i = 0; i < matching.length; i++)
        {
            if (matching[i][1].equals(objName) && matching[i][2].equals(event))
            {
                MapElem message = new MapElem().add("observer", matching[i][3]).add("objName", objName)
                    .add("event", event).add("data", data);
                ((Peer) matching[i][0]).event(message);
            }
        }
    }

    /**
     * Sends the pages to the profile's server, from this stand-in's own address, a moment after
     * the profile is made: somebody presses its button. Only loopback servers are reached.
     */
    private void scan(final String name, final String serverIp, final String serverPort)
    {
        if (pages.isEmpty()) return;
        new Thread("MfpStandIn scan " + name)
        {
            public void run()
            {
                Socket socket = null;
                try
                {
                    InetAddress server = InetAddress.getByName(serverIp);
                    if (!server.isLoopbackAddress())
                    {
                        log("scan of " + name + " not sent: " + serverIp + " is not a loopback address");
                        return;
                    }
                    Thread.sleep(1000);
                    socket = new Socket(server, Integer.parseInt(serverPort), InetAddress.getByName(address), 0);
                    OutputStream out = socket.getOutputStream();
                    byte[] linfo = ("NAME=" + name + "&FAMILY=" + family + "\n").getBytes("UTF-8");
                    command(out, "LINFO", linfo, 0, linfo.length);
                    for (int p = 0; p < pages.size(); p++)
                    {
                        byte[] page = (byte[]) pages.get(p);
                        if (p > 0) command(out, "NEWFILE", null, 0, 0);
                        for (int off = 0; off < page.length; off += 65536)
                        {
                            command(out, "BLOCK", page, off, Math.min(65536, page.length - off));
                        }
                    }
                    command(out, "JOBDONE", null, 0, 0);
                    out.flush();
                    log("scan of " + name + " sent to " + serverIp + ":" + serverPort);
                    while (socket.getInputStream().read() != -1) { }
                }
                catch (Exception e)
                {
                    log("scan of " + name + " to " + serverIp + ":" + serverPort + " failed: " + e);
                }
                finally
                {
                    try
                    {
                        if (socket != null) socket.close();
                    }
                    catch (IOException ignore) { }
                }
            }
        }.start();
    }

    /** An 18-byte header, the name first and the decimal body length in characters 6 to 11. */
    private static void command(OutputStream out, String name, byte[] body, int off, int len) throws IOException
    {
        String header = body == null ? name : String.format("%-6s%06d", name, len);
        out.write(String.format("%-18s", header).getBytes("US-ASCII"));
        if (body != null) out.write(body, off, len);
    }

    private void serveHttp(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        String requestLine = in.readLine();
        if (requestLine == null) return; // a connect test: nothing asked
        int length = 0;
        String line;
        while ((line = in.readLine()) != null && line.length() > 0)
        {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        char[] body = new char[length];
        for (int read = 0; read < length;)
        {
            int n = in.read(body, read, length - read);
            if (n < 0) break;
            read += n;
        }
        log("HTTP " + requestLine);
        String reply;
        if (requestLine.startsWith("GET /netscan/capabilites"))
        {
            reply = "MINRES=75\r\nMAXRES=1200\r\n" + (family != 0 ? "FAMILY=" + family + "\r\n" : "");
        }
        else if (requestLine.startsWith("GET /port_0/reports/shortcuts"))
        {
            StringBuffer report = new StringBuffer(String.format("%3s %s\r\n", "#", "Name"));
            MapElem used = shortcutList();
            for (ElementIterator i = used.iterator(); i.hasNext();)
            {
                String n = i.nextName();
                report.append(String.format("%3s %s\r\n", n, i.next().stringValue()));
            }
            reply = report.toString();
        }
        else if (requestLine.startsWith("POST /netscan/post"))
        {
            reply = post(new String(body).trim());
        }
        else
        {
            reply = null;
        }
        OutputStream out = socket.getOutputStream();
        out.write((reply == null ? "HTTP/1.0 404 Not Found\r\n\r\n"
                   : "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + reply).getBytes("ISO-8859-1"));
        out.flush();
        socket.close();
    }

    /** The form of /netscan/post: SCANTYPE 5 adds a profile, 4 removes it, 6 lists them. */
    private String post(String form)
    {
        MapElem fields = new MapElem();
        String[] pairs = form.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) fields.add(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
        }
        String scanType = text(fields, "SCANTYPE");
        String name = text(fields, "NAME");
        if (scanType.equals("5"))
        {
            fields.add("name", name).add("serverip", text(fields, "IPADDRESS"))
                .add("serverport", text(fields, "TCPPORT")).add("shortcut", text(fields, "SHORTCUT"));
            profiles.put(name, fields);
            log("create profile " + name + " shortcut=" + text(fields, "SHORTCUT")
                + " server=" + text(fields, "IPADDRESS") + ":" + text(fields, "TCPPORT"));
            scan(name, text(fields, "IPADDRESS"), text(fields, "TCPPORT"));
            return "RESULT=0\r\n";
        }
        if (scanType.equals("4"))
        {
            log("delete profile " + name);
            profiles.remove(name);
            return "RESULT=0\r\n";
        }
        if (scanType.equals("6"))
        {
            StringBuffer list = new StringBuffer("RESULT=0\r\n");
            synchronized (profiles)
            {
                for (Iterator i = profiles.keySet().iterator(); i.hasNext();)
                {
                    list.append("NAME=").append(i.next()).append(" \r\n");
                }
            }
            return list.toString();
        }
        return "RESULT=5\r\n";
    }

    /** One client connection and the framing it speaks. */
    private class Peer
    {
        final DataOutputStream out;
        int framing;

        Peer(DataOutputStream out, int framing)
        {
            this.out = out;
            this.framing = framing;
        }

        void respond(int requestId, Element result) throws IOException
        {
            if (framing == EES) ees(1, requestId, new MapElem().add("messageType", "response").add("result", result));
            else xml(requestId, "<response requestID=\"" + requestId + "\">" + result.serialize() + "</response>");
        }

        void fail(int requestId, String message) throws IOException
        {
            if (framing == EES) ees(2, requestId, new MapElem().add("messageType", "exception").add("message", message));
            else xml(requestId, "<exception requestID=\"" + requestId + "\"><messageType>exception</messageType><message>"
                     + new StringElem(message).serialize().replaceAll("</?StringElem>", "") + "</message></exception>");
        }

        void event(MapElem message) throws IOException
        {
            if (framing == EES) ees(3, 0, message);
            else xml(0, "<method>" + message.serialize() + "</method>");
        }

        private void ees(int type, int requestId, MapElem body) throws IOException
        {
            EESVisitor visitor = new EESVisitor();
            body.accept(visitor);
            byte[] data = visitor.getResult();
            synchronized (out)
            {
                out.writeInt(data.length + 9);
                out.write(new byte[] { '#', '$', 1, 2 });
                out.writeInt(requestId);
                out.write(type);
                out.write(data);
                out.flush();
            }
        }

        private void xml(int requestId, String document) throws IOException
        {
            byte[] data = document.getBytes("UTF-8");
            if (framing == LST)
            {
                DeficientProtocolWrappedMessage wrapped = new DeficientProtocolWrappedMessage();
                wrapped.setRequestId((short) requestId);
                wrapped.setData(data);
                data = wrapped.getSendData();
            }
            synchronized (out)
            {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        }
    }
}
