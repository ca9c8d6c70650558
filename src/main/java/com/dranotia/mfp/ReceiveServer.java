package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanJobState;
import com.dranotia.db.IScanDataHandler;
import com.dranotia.db.ScanDataHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class implements the Receiving Scan Image Server thread.
 */
public class ReceiveServer extends Thread {	

	private ScanBack scanBack;
	
	/**
	 * create() must run before start(). Otherwise accept fails and the loop ends. finished is
	 * checked only between accepts, so stopServer takes effect after the next connection arrives.
	 * Each connection is handled on its own thread.
	 */
	public void run() {

		try {
			// Reset on entry, so a stopServer call made before run begins has no effect.
			finished = false;			
			while (!finished) {
				Socket connect = server.accept();
				Thread t = new ProcessImage(connect);
				t.start();
			}
		}
		catch (Exception e) {
			System.err.println(e);		
		}
		finally {
			try {
				if( server != null )
					server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	class ProcessImage extends Thread {

		Socket connection;
		
		public ProcessImage(Socket connection) {

			this.connection = connection;
		}

		public void run() {
			
			ScanDataHandler handler = scanBack.getScDataHandler();
			try {
				String mfpIPAdd = connection.getInetAddress().getHostAddress(); 
				BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());
				Acquisition acquisition = new Acquisition(scanBack);					        				
		
				// The LINFO header is read first to find the profile name. The rest of the stream
				// is then passed on as image data.
				String profile = acquisition.getProfileName(new MFPImageParser().readLINFO(inStream));
				ScanContext scanContext = null;

				if ( handler != null) { 					
					scanContext = handler.getScanContext(mfpIPAdd, profile);					
					// If no scan context matches this address and profile, the image is dropped,
					// and the finally block still closes the socket.
					if( scanContext == null ) {
						return;
					}
					// The job is receiving now.
					long contextID = scanContext.getContextID();
					ScanJobState state = handler.getScanjobState(contextID);
					state.setState(3);
					handler.updateScanJobState(contextID , state , IScanDataHandler.STATE);
				}
				acquisition.processImage(scanContext, inStream);
			}
			catch (Exception e) {
				System.err.println("Error occure receiving image.");
				e.printStackTrace();						
			}
			finally {
				// Closes the socket on every path, including the early return.
				try {
					if ( connection != null ) { 
						connection.close();						
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * The server socket receiving the images.
	 */
	ServerSocket server;

	/**
	 * A boolean variable, which controls the termination of the thread.
	 */
	private volatile boolean finished;

	/**
	 * This method sets the boolean variable, which controls the termination of
	 * the thread.
	 */
	public void stopServer() {

		finished = true;
	}

	/**
	 * The Constructor for the class.
	 */
	public ReceiveServer(ScanBack scanBack) {
		this.scanBack = scanBack;		
	}

	/**
	 * This method creates a new Server Socket.
	 * 
	 * @exception Exception
	 *             This is thrown in case of any Bind Exceptions IO Exceptions
	 */
	public void create() throws Exception {

		// Binds the settings' default port on all interfaces. Bind and other I/O errors are both
		// reported with the same message, and the original cause is not kept.
		int port = scanBack.getScanBackSettings().getDefaultPort();
			  
		try {
			server = new ServerSocket(port);
		}
		catch (BindException e) {
			throw new Exception("Could not start server. Port Occupied");
		}
		catch (IOException e) {
			throw new Exception("Could not start server. Port Occupied");
		}
	}
}
