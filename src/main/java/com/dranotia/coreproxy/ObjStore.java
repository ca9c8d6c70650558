/*
 * Command-line client that opens a session through one of two proxies and performs one call:
 * CallRule, CallMethod, GetAttribute, SetAttribute or Observe. getElement parses the arguments
 * after the names into a tree of elements built from space-separated tokens. In that syntax,
 * keywords such as map( open a nested value and a lone ) closes it. System properties pick the
 * protocol: useLST also sets useXML and the secure-connection flag, useXML selects
 * CoreSessionProxy, and otherwise EESSessionProxy is used. A finally block around the call
 * releases the session, and the process exits with 0 on success and 1 on usage errors or failures.
 */
package com.dranotia.coreproxy;

import com.dranotia.core.BinaryElem;
import com.dranotia.core.BooleanElem;
import com.dranotia.core.CompressedBinaryElem;
import com.dranotia.core.Element;
import com.dranotia.core.IntegerElem;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.NotSupportedException;
import com.dranotia.core.StringElem;
import com.dranotia.coreproxy.eesproxy.EESSessionProxy;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;

public class ObjStore
{
    /**
     * Reads one value from the token iterator, recursing for nested maps and lists. Keywords are
     * matched regardless of case and must be separate tokens, for example "int(", "7", ")".
     * Example: the tokens list( a int( 7 ) ) give a list holding the string a and the integer 7.
     * Any unrecognised token, including ")", becomes a plain string element. Running out of tokens
     * makes the iterator throw NoSuchElementException.
     */
    public static Element getElement(Iterator tokens) throws Exception
    {
        String token = tokens.next().toString();
        if ("map(".equals(token.toLowerCase()))
        {
            MapElem map = new MapElem();
            token = tokens.next().toString();
            // Each map entry is a key token followed by one value; the loop ends when a key token
            // is ")".
            while (!")".equals(token.toLowerCase()))
            {
                map.addChild(token, getElement(tokens));
                token = tokens.next().toString();
            }
            return map;
        }
        if ("list(".equals(token.toLowerCase()))
        {
            ListElem list = new ListElem();
            Element elem = getElement(tokens);
            while (true)
            {
                try
                {
                    // The closing ")" comes back from the recursive call as a string element,
                    // which is how the list detects its end, so a literal ")" can never be a list
                    // item. Elements whose stringValue throws NotSupportedException are simply
                    // added.
                    if (")".equals(elem.stringValue()))
                        return list;
                }
                catch (NotSupportedException ignore) { }
                list.add(elem);
                elem = getElement(tokens);
            }
        }
        if ("int(".equals(token.toLowerCase()))
        {
            String intStr = tokens.next().toString();
            // Consumes the closing ")" without checking that it is one.
            tokens.next();
            // Integer.decode also accepts 0x and leading-zero octal forms, so int( 010 ) yields 8.
            return new IntegerElem(Integer.decode(intStr));
        }
        if ("bool(".equals(token.toLowerCase()))
        {
            String boolStr = tokens.next().toString();
            tokens.next();
            return new BooleanElem(boolStr);
        }
        if ("binary(".equals(token.toLowerCase()))
        {
            String filename = tokens.next().toString();
            tokens.next();
            return new BinaryElem(new FileInputStream(filename));
        }
        if ("compressed(".equals(token.toLowerCase()))
        {
            String filename = tokens.next().toString();
            tokens.next();
            return new CompressedBinaryElem(new FileInputStream(filename));
        }
        else
        {
            return new StringElem(token);
        }
    }

    /**
     * Reads the server and the call type, builds the session proxy, performs the call and prints
     * the result.
     */
    public static void main(String _args[])
    {
        // Only two arguments are checked here. A call type missing its names fails later in
        // args.next(), and the outer catch reports it with status 1.
        if (_args.length < 2)
        {
            System.out.println("Usage:");
            System.out.println("   ObjStore server CallRule rule params");
            System.out.println("   ObjStore server CallMethod object method params");
            System.out.println("   ObjStore server GetAttribute object attribute");
            System.out.println("   ObjStore server SetAttribute object attribute value");
            System.out.println("   ObjStore server Observe object event [secondsToWait]");
            System.out.println("Where:");
            System.out.println("   params = <string> |");
            System.out.println("            map( <key> <params> ) |");
            System.out.println("            list( <params> ) |");
            System.out.println("            bool( <boolean> ) |");
            System.out.println("            int( <int> ) |");
            System.out.println("            binary( <filename> ) |");
            System.out.println("            compressed( <filename> )");
            System.out.println("   NOTE: must use spaces where shown above!");
            System.out.println("System Properties:");
            System.out.println("   -DuseXML=true           use XML protocol instead of EES");
            System.out.println("   -DuseLST=true           use LST protocol");
            System.out.println("   -Dusername=<username>   username for LST protocol");
            System.out.println("   -Dpassword=<password>   password for LST protocol");
            System.out.println("   -Drealm=<realm>         realm for LST protocol");
            System.out.println("   -Dpin=<pin>             pin for LST protocol");
            System.out.println("   -DtoggleSecurity=true|false toggle objstore security");
            System.out.println();
            System.exit(1);
        }
        Iterator args = Arrays.asList(_args).iterator();
        String server = (String)args.next();
        String callType = (String)args.next();
        try
        {
            CoreProxy core = null;
            // useLST only sets other properties, so this check must come before the useXML check
            // that reads them.
            if(Boolean.getBoolean("useLST"))    {
	    	System.out.println("Using LST protocol");
	    	System.setProperty("useXML", "true");
	    	System.setProperty("userVersionInData", "true");
	    	System.setProperty("com.dranotia.MCOM.useSecure", "true");
	    }
            
	    if(Boolean.getBoolean("useXML"))    {
                System.out.println("Using XML protocol");
                core = new CoreSessionProxy(server);
            } else {
                System.out.println("Using EES protocol");
                core = new EESSessionProxy(server);
            }

			// Runs on the same session before the requested call.
			if(Boolean.getBoolean("toggleSecurity"))	{
				// Toggle ObjStore security
				core.callMethod("system.security", "toggleSecurity", new ListElem());
			}

            Element result = null;
            System.out.println();
            try
            {
                if (callType.equalsIgnoreCase("CallRule"))
                {
                    String ruleName = (String)args.next();
                    ListElem params = new ListElem();
                    while (args.hasNext()) 
                        params.add(getElement(args));
                    System.out.println(params.print(callType + ": " + ruleName + " params"));
                    result = core.callRule(ruleName, params);
                }
                else
                if (callType.equalsIgnoreCase("CallMethod"))
                {
                    String objectName = (String)args.next();
                    String methodName = (String)args.next();
                    ListElem params = new ListElem();
                    while (args.hasNext()) 
                        params.add(getElement(args));
                    System.out.println(params.print(callType + ": " + objectName + " " + methodName + " params"));
                    result = core.callMethod(objectName, methodName, params);
                }
                else
                if (callType.equalsIgnoreCase("GetAttribute"))
                {
                    String objectName = (String)args.next();
                    String attributeName = (String)args.next();
                    System.out.println(callType + ": " + objectName + " " + attributeName);
                    result = core.getAttribute(objectName, attributeName);
                }
                else
                if (callType.equalsIgnoreCase("SetAttribute"))
                {
                    String objectName = (String)args.next();
                    String attributeName = (String)args.next();
                    // SetAttribute always sends its value as a plain string element, without
                    // applying the getElement syntax.
                    Element value = new StringElem((String)args.next());
                    System.out.println(callType + ": " + objectName + " " + attributeName + " " + value);
                    core.setAttribute(objectName, attributeName, value);
                }

                // Any call that returned an element prints it. Observe never sets result, so it is
                // handled only in the branch below. A CallRule or CallMethod that returns null
                // falls through, and the regex check keeps it from being reported as unknown.
                if (result != null)
                {
                    System.out.println(result.print("Result"));
                }
                else if(callType.equalsIgnoreCase("Observe"))
                {
                    String objectName = (String)args.next();
                    String eventName = (String)args.next();

                    int waitTime = 60000;
                    if(args.hasNext())
                    {
                        // The optional last token is in seconds, so 5 gives 5000 ms; without it,
                        // the observer stays attached for 60 seconds.
                        waitTime = Integer.parseInt((String)args.next()) * 1000;
                    }
                    
		            System.out.println(callType + ": " + objectName + " " + eventName);
                    CoreObserver observer = new CoreObserver() {
                        public void event(String name, String event, Element data) {
                            System.out.println("EVENT: " + name + " " + event + data.print(" data"));
                        }

                        public Object getSource() 
                        {
                        	return this;
                        }
                    };
                    core.addObserver(objectName, eventName, observer);
                    try
                    {
                        // Events arrive on other threads while this one sleeps. The finally block
                        // removes the observer even if the sleep is interrupted.
                        Thread.sleep(waitTime);
                    }
                    catch(InterruptedException ignore) { }
                    finally
                    {
                        System.out.println("remove observer");
                       	core.removeObserver(objectName, eventName, observer);
                        System.out.println("observer removed");
                    }
                }
                else if (!callType.matches("(?i)SetAttribute|CallRule|CallMethod|GetAttribute"))
                {
                    System.out.println("unknown call type: " + callType);
                    // System.exit does not return, so the finally block below never runs and the
                    // session is released explicitly first.
                    core.releaseSession();
                    System.exit(1);
                }
            }
            finally
            {
                core.releaseSession();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // a failed call ends with status 1
            System.exit(1);
        }
        System.exit(0);
    }
}
