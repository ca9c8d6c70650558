/*
 * Abstract transport that sends a request document to the server, returns the reply and can be
 * shut down. newInstance picks the implementation from the com.dranotia.MCOM.useSecure system
 * property.
 */
package com.dranotia.coreproxy;

import com.dranotia.core.ObjectStoreException;

import java.io.IOException;

import org.w3c.dom.Document;

public abstract class CoreServerConnection 
{
	private static final String SECURITY_PARAM = "com.dranotia.MCOM.useSecure";
	
	public static CoreServerConnection newInstance(CoreSessionProxy csp) throws IOException 
	{
		String securityPreference = "false";
		
		try
		{
			// default is not secure
			securityPreference = System.getProperty(SECURITY_PARAM);	
		}
		catch (Exception e) {}
		
		// Boolean.valueOf ignores case, so "TRUE" selects the secure connection; an unset property
		// or any other value gives the plain one.
		if (securityPreference != null && Boolean.valueOf(securityPreference))
		{
			return new SecureServerConnection(csp);
		}
		else
		{
			return new CoreServerConnectionImpl(csp);
		}
	}
	
	public abstract void shutdown(); 
	public abstract Document write(Document document) throws ObjectStoreException;
}
