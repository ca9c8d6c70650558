/*
 * Runs one scan job against a multifunction device. It opens a TCP listener, uploads a scan
 * profile (and optionally a touch-screen icon) to the device, waits for the device to connect and
 * stream the image, parses the image into a temporary file, copies the resulting files to the
 * output path, and removes the profile again. Job progress lives in the data handler's
 * ScanJobState, keyed by context ID: state 2 after the upload, 3 once the device connects, and 1
 * when the job is reset, plus cancel and cancel-message flags that the waiting loops poll. Status
 * and error text go to the ScanBack's ScanStatus. doScan drives the listener path through acquire,
 * while doScanSingle uploads the profile and waits for the state to leave 2, and processImage
 * parses an image from a stream its caller supplies.
 */
package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.app.ScanBackSettings;
import com.dranotia.app.ScanStatus;
import com.dranotia.core.ObjectStoreException;
import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanJobState;
import com.dranotia.data.ScanSettings;
import com.dranotia.db.IScanDataHandler;
import com.dranotia.db.ScanDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Acquisition
{
  /**
   * Source of the settings, the scan data handler, status output and error-text lookup used by
   * every method here.
   */
  private ScanBack scanBack;

  /**
   * Constructor.
   */
  public Acquisition(ScanBack scanBack)
  {
    this.scanBack = scanBack;
  }

  /**
   * This method handles the image acquisition.
   * @param scanContext
   * @return int
   */
  public int acquire(ScanContext scanContext)
  {
    // Returns 0 or a ScanbackError code. Port and profile-upload failures return before the try
    // block whose finally clears the device and resets the state.
    ServerSocket listener  = null;
    Socket       connection = null;
    int          port      = 0, err = 0;
        ScanDataHandler handler = scanBack.getScDataHandler();
        long contextID = scanContext.getContextID();

        ScanJobState state = null;

    //CONSTRUCT LISTENING SOCKET
        try
        {
          // In single-port mode the configured default port is bound directly. Otherwise
          // createListener picks a port from the enabled range or the context's requested port,
          // falling back to any free port.
          if (scanBack.getScanBackSettings().isSinglePort())
          {
                port = scanBack.getScanBackSettings().getDefaultPort();
            listener = new ServerSocket (port);
          }
          else
          {
            listener = createListener(scanContext.getListenerPort());
                if (listener == null)
            return ScanbackError.ERROR_PORT_UNAVAILABLE;
          }
          // The port actually bound is written back to the context, so a requested port of 0
          // becomes the system-chosen one before the context is handed to the profile upload.
          port = listener.getLocalPort();
          scanContext.setListenerPort(port);
        }
        catch (IOException e)
        {
          return ScanbackError.ERROR_PORT_UNAVAILABLE;
        }

    //init the TCP listener port and profile

        //uploadProfile returns 0 if success, 2 if failed
    //--UPLOAD PROFILE
    err = uploadProfile(scanContext);
        // The listener is closed here because returning at this point skips the finally block that
        // would otherwise close it.
        if (err != 0)
        {
          // the listener opened above is not used
          try
          {
            listener.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          return err;
        }

        MFP mfp = scanContext.getMfp();
        MFPCommunication mfpCommunication = new MFPCommunication(mfp);

    //--REQUEST IMAGE
    try
    {
      // Each accept waits at most 5000 ms. Between attempts the loop checks that the profile still
      // exists on the device and that the job was not cancelled.
      listener.setSoTimeout(5000);

      boolean keepTrying = true;
      while (keepTrying)
      {
        try
        {
          connection = listener.accept();
          keepTrying = false;
          // State 3 is recorded only after the device has connected.
          state = handler.getScanjobState(contextID);
              state.setState(3);
              handler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
        }
        catch (SocketTimeoutException ste)
        {
          // Only an ObjectStoreException carrying one of the two destination messages ends the
          // wait. Any other failure of the check counts as the profile still being present, so the
          // loop keeps waiting.
          boolean hasProfile = false;
          try
          {
            hasProfile = mfpCommunication.hasProfile(scanContext.getProfileName());
          }
          catch (ObjectStoreException ex)
          {
            String errMsg = ex.getMessage();
            if (errMsg.equalsIgnoreCase("Destination not found.") || errMsg
                .equalsIgnoreCase("Problem loading destination."))
              throw ex;
            else
              hasProfile = true;
          }
          catch (Exception ex)
          {
            hasProfile = true;
          }

          // A missing profile, or a rethrown destination error, is caught by the general handler
          // below and returned as ERROR_PROFILE_MISSING.
          if (!hasProfile)
            throw new Exception("Destination not found.");

          state = handler.getScanjobState(contextID);
          // The message text is matched in the catch block below so that a cancel returns
          // ERROR_CANCEL_SCANNING instead of the profile error.
          if(state.isCancel())
            throw new Exception("Cancel Scanning");
        }
      }

      // The image is parsed into a temp file, and the paths collected in fileList are then copied
      // to the output name.
      String outputFile = createOutputFile(scanContext);
      String tempFile = createTempFile(scanContext);
      List fileList= new ArrayList();
      boolean success = receiveImageFromMFP(connection.getInputStream(),
                                            tempFile, scanContext.getContextID(), fileList);

      // A false parse result is reported to the client as a cancel, while err stays 0.
      if (success)
      {
          state = handler.getScanjobState(contextID);
          // The state is re-read after the transfer. A cancel set meanwhile skips the copy, clears
          // the cancel flag and reports the cancel error.
          if(!state.isCancel())
          {
              copyToOutputLocation(fileList, outputFile);
              //send client that the scan completed
              writeMessage(contextID,"Scan completed");
          }
          else
          {
              state.setCancel(false);
              handler.updateScanJobState(contextID, state, IScanDataHandler.CANCEL);
              writeErrMsg(contextID, ScanbackError.ERROR_CANCEL_SCANNING);
          }
      }
      else
          writeErrMsg(contextID, ScanbackError.ERROR_CANCEL_SCANNING);
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
      // Socket and file errors, including a failed copy to the output location, return
      // ERROR_SOCKET.
      err = ScanbackError.ERROR_SOCKET;
    }
    catch (Exception e)
    {
      if ("Cancel Scanning".equals(e.getMessage()))
       err = ScanbackError.ERROR_CANCEL_SCANNING;
         else
       {
        e.printStackTrace();
        err = ScanbackError.ERROR_PROFILE_MISSING;
       }
    }
        finally
        {
          // Runs for every exit after a successful profile upload, including cancel and errors.
          // Profile and icon are removed first, and the job is idle again, then the sockets are
          // closed.
          clearSettings(scanContext);
          state = handler.getScanjobState(contextID);
          state.setState(1);
          handler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
          try
          {
            if (null != connection)
        connection.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          try
          {
            if (null != listener)
        listener.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        } // try to cleanup any MFP

        // err is still 0 here when the image was copied, cancelled after transfer, or not parsed.
        return err;
  }

  /**
   * Returns 0 on success, or ERROR_PROFILE_UPLOAD after resetting the job state to 1. On success
   * it registers the context under the device address and profile name, sets state 2 with both
   * cancel flags cleared, reports the profile and shortcut, and registers removal of the profile
   * and job state on shutdown.
   */
  public int uploadProfile(ScanContext scanContext)
  {
    int retVal = 0;
    MFP mfp = scanContext.getMfp();
    MFPCommunication mfpCommunication = new MFPCommunication(mfp);
    String profileName = scanContext.getProfileName();
    ScanDataHandler handler = scanBack.getScDataHandler();
    long contextID = scanContext.getContextID();

    String mfpIP = scanContext.getMfp().getAddress();

    if (!mfpCommunication.uploadProfile(scanContext, scanBack))
    {
      ScanJobState state = handler.getScanjobState(contextID);
      state.setState(1);
      handler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
      return ScanbackError.ERROR_PROFILE_UPLOAD;

    }

    else
    {
          handler.setScanContext(mfpIP, profileName, scanContext);

          ScanJobState state = handler.getScanjobState(contextID);
          state.setState(2);
          state.setCancel(false);
          state.setMsg_cancel(false);
          handler.updateScanJobState(contextID, state, IScanDataHandler.ALL);

      String msg = "scan profile uploaded to MFP " + "\n";
      msg += "\t Profile Name : " + profileName + "\n";
      msg += "\t Shortcut : " + scanContext.getSettings().getProperty("shortcut");
      writeMessage(contextID, msg);

      mfpCommunication.removeProfileOnShutdown(profileName);
          handler.changeScanJobStateOnShutdown(contextID);
    }

      ScanSettings settings = scanContext.getSettings();
      boolean isApplyIcon = false;
      // applyIcon is compared case-insensitively with true. A missing or any other value leaves
      // the icon step out.
      String strApplyIcon = settings.getProperty("applyIcon");

      if(strApplyIcon != null)
      {
          if(strApplyIcon.equalsIgnoreCase("true"))
              isApplyIcon = true;
          else
              isApplyIcon = false;
      }

      if (mfp.hasTouchScreen() && isApplyIcon)
      {
          String upIcon = scanContext.getIconFile();
          String downIcon = scanContext.getDownIconFile();

          // With only an up icon given, it is used for the down state too, so "a.png" with an
          // empty down icon sets both paths to "a.png". With no up icon, the device's icon paths
          // are left unchanged.
          if (upIcon != null && upIcon.length() > 0 && (downIcon == null || downIcon
              .length() == 0))
      downIcon = upIcon;

          boolean defaultIcon = (upIcon == null || upIcon.length() == 0);

          if (!defaultIcon)
          {
              mfp.setUpIconPath(upIcon);
              mfp.setDownIconPath(downIcon);
          }
          // A failed icon upload does not fail this method. Shutdown removal is registered only
          // for an icon that was uploaded.
          if (mfpCommunication.uploadIcon(scanContext))
              mfpCommunication.removeIconOnShutdown(profileName);
      }
      return retVal;
  }

  /**
   * Wraps MFPImageParser.parse, logging and rethrowing any failure so that acquire chooses the
   * error code. The caller then copies each path in fileList.
   */
  protected boolean receiveImageFromMFP(InputStream stream, String fileName, long contextID, List fileList)
      throws Exception
  {
    try
    {
      MFPImageParser imageParser = new MFPImageParser();
          imageParser.setScanBack(this.scanBack);
      return imageParser.parse(stream, contextID, fileName, fileList);
    }
    catch (FileNotFoundException exception)
    {
      System.out
          .println("Invalid file name or directory does not exist");
      exception.printStackTrace();
      throw exception;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Removes the icon and then the profile, each step running even if the other fails. The result
   * reflects only the profile step: a failed icon removal followed by a successful profile removal
   * still returns 0.
   */
  public int clearSettings(ScanContext scanContext)
  {
    int returnCode = 0;
        MFP mfp = scanContext.getMfp();
    MFPCommunication mfpCommunication = new MFPCommunication(mfp);
    String profileName = scanContext.getProfileName();

    try
    {
      mfpCommunication.removeIcon(profileName);
    }
    catch (Exception e)
    {
      returnCode = ScanbackError.ERROR_ICON_REMOVE;
    }

    try
    {
      mfpCommunication.removeProfile(profileName);
      returnCode = 0;
    }
    catch (Exception ex)
    {
      returnCode = ScanbackError.ERROR_PROFILE_REMOVE;
    }

    return returnCode;
  }

  /**
   * With the range enabled, ports are tried from the lower to the upper limit with a backlog of 1,
   * and the last bind error is thrown once the range is used up; for a range of 9000–9002 with
   * 9000 busy, 9001 is bound. Without the range, userPort is tried and then port 0, letting the
   * system choose. An enabled range whose lower limit exceeds its upper limit tries no port and
   * returns null.
   */
  protected ServerSocket createListener(int userPort) throws IOException
  {
    ServerSocket listener = null;
    ScanBackSettings settings = scanBack.getScanBackSettings();
    PortRange prRange=null;
    int lowerPortLimit=0;
    int upperPortLimit=0;

    if(settings!=null)
    {
       prRange=settings.getPortRange();
    }

    if(prRange!=null)
    {
        lowerPortLimit=prRange.getLowerPortLimit();
        upperPortLimit=prRange.getUpperPortLimit();
    }

    int port = lowerPortLimit;
    boolean hasListener = false;
    if (prRange != null && prRange.isPortRangeEnabled())
    {
      while (port <= upperPortLimit && !hasListener)
      {
        try
        {
          listener = new ServerSocket(port, 1);
          hasListener = true;
        }
        catch (IOException ioException)
        {
          port++;
          if (port > upperPortLimit)
            throw ioException;
        }
      }
    }
    else
    {
      try
      {
        listener = new ServerSocket(userPort, 1);
      }
      catch (IOException e)
      {
        listener = new ServerSocket(0, 1);
      }
    }

    return listener;
  }

   /**
    * Parses the image with prepareImage from a stream supplied by the caller and copies it like
    * acquire does. A cancel or failed parse reports the cancel error only once, guarded by the
    * msg_cancel flag, and exceptions propagate after the finally block.
    */
   public void processImage(ScanContext scanContext, InputStream inputStream)
      throws Exception
   {
     ScanDataHandler handler = scanBack.getScDataHandler();
         long contextID = scanContext.getContextID();
         ScanJobState state = null;

     try
     {
    //--READ IMAGE
      ScanStatus scanStatus = this.scanBack.getScanStatus();
      MFPImageParser imageParser = new MFPImageParser();
      String outputFile = createOutputFile(scanContext);
      String tempFile = createTempFile(scanContext);
          List fileList=new ArrayList();
      boolean success = imageParser.prepareImage(inputStream, scanContext.getContextID(), tempFile, fileList);
          // The state is read after parsing, so a cancel set during the transfer is seen.
          state = handler.getScanjobState(contextID);
          if (success)
      {
              if(!state.isCancel())
              {
                  copyToOutputLocation(fileList,outputFile);
                  // The completion message is written only when a ScanStatus exists.
                  if (scanStatus != null)
              {
                  String msg = "scan completed";
                  writeMessage(scanContext.getContextID(), msg);
              }
              }
              else
              {
                  if (!state.isMsg_cancel())
              {
                  state.setMsg_cancel(true);
                  handler.updateScanJobState(contextID, state, IScanDataHandler.MSG_CANCEL);
                  writeErrMsg(scanContext.getContextID(),ScanbackError.ERROR_CANCEL_SCANNING);
              }
              }
          }
      else
      {
              if (!state.isMsg_cancel())
          {
              state.setMsg_cancel(true);
              handler.updateScanJobState(contextID, state, IScanDataHandler.MSG_CANCEL);
              writeErrMsg(scanContext.getContextID(),ScanbackError.ERROR_CANCEL_SCANNING);
          }
      }
    }
    finally
    {
          // The state returns to 1 only when clearSettings reports the profile removed; otherwise
          // it keeps its current value.
          state = handler.getScanjobState(contextID);
          if (state.getState() != 1)
          {
              int rc = clearSettings(scanContext);
          if(rc == 0)
          {
              state.setState(1);
              handler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
          }
      }
       }
       return;
   }

   /**
    * The first file keeps outputFile. Later files are named by MFPImageParser.getNewFileName from
    * the parent directory, base name and index 1, 2 and onward. An empty list copies nothing, and
    * a bare file name with no parent uses an empty directory string.
    */
   private void copyToOutputLocation(List fileList, String outputFile) throws IOException
   {
       int fileCount=0;
       File out=new File(outputFile);
       String filePath=out.getParent();
       if(filePath==null)
           filePath="";

       String baseFileName = out.getName();

       Iterator it=fileList.iterator();

       while(it.hasNext())
       {
           String sourceFile=(String)it.next();

           if(fileCount>0)
           {
               outputFile=MFPImageParser.getNewFileName(filePath, baseFileName, fileCount);
           }
           copyFile(sourceFile, outputFile);
           fileCount++;
       }
   }

   /**
    * A failed copy is thrown to the caller, so the scan is not reported as completed.
    */
   private void copyFile(String sourceFile, String targetFileName) throws IOException
   {
        FileChannel ic =null;
        FileChannel oc =null;
       try
       {
           ic = new FileInputStream(sourceFile).getChannel();
           // Opening the target creates it or truncates an existing file of that name.
           oc = new FileOutputStream(targetFileName).getChannel();
           ic.transferTo(0, ic.size(), oc);
       }
       finally
       {
           try{if(ic!=null) ic.close(); if(oc!=null) oc.close();}catch(IOException e){e.printStackTrace();}
       }
   }

     /**
      * Joins the JVM temp directory with the base name of the context's output name plus .temp,
      * adding a slash only when the directory lacks a trailing slash or backslash. For example,
      * tmpdir /tmp and output scans/doc.pdf give /tmp/doc.pdf.temp.
      */
     private String createTempFile(ScanContext scanContext)
     {
         String tempdir = System.getProperty("java.io.tmpdir");
         String fileName=scanContext.getOutputFileName();
         File file=new File(fileName);
         String baseFileName=file.getName();

         if(tempdir.endsWith("\\") || tempdir.endsWith("/"))
             tempdir+=baseFileName+".temp";
         else
             tempdir+="/"+baseFileName+".temp";
         return tempdir;
     }

  /**
   * Formats the context ID, a space-colon separator, the text and a newline, such as "42 :Scan
   * completed". Both plain messages and errors are passed to ScanStatus.setError.
   */
  public void writeMessage(long contextID, String message)
  {
      String msg = String.valueOf(contextID);
      msg += " :" + message + "\n";
      this.scanBack.getScanStatus().setError(msg);
  }

  public void writeErrMsg(long contextID, int errCode)
  {
      String msg = String.valueOf(contextID);
      // The text shown for a code comes from ScanBack.handleErrorCode.
      String errMsg = this.scanBack.handleErrorCode(errCode);
      msg += " :" + errMsg + "\n";
      this.scanBack.getScanStatus().setError(msg);
  }

  /**
   * Extracts the value after NAME= up to the next & or, failing that, the next newline. It returns
   * null when NAME or a terminator is missing, or when the text before = is not exactly NAME. For
   * example, "ID=3&NAME= Scan1 &X=1" cuts out "NAME= Scan1 ", splits it into NAME and " Scan1 ",
   * and trims the value to Scan1.
   */
  public String getProfileName(String linfo)
  {
    String profileName = null;
    int fromIndex = linfo.indexOf("NAME");
    int upto = linfo.indexOf("&", fromIndex);

    if( upto == -1 )
        upto = linfo.indexOf( "\n", fromIndex );

    if( fromIndex == -1 || upto == -1 )
      return profileName;

    linfo = linfo.substring( fromIndex, upto );

    String[] token = linfo.split("=");

    if( token[ 0 ].equals( "NAME" ) )
        profileName = token[ 1 ].trim();

    return profileName;
  }

     /**
      * Whatever acquire returns, a state other than 1 is reset to 1 after clearing the device, even
      * if clearing fails.
      */
     public void doScan(ScanContext scanContext)
     {
        ScanDataHandler handler = scanBack.getScDataHandler();
        long contextID = scanContext.getContextID();
        try
        {
            // Paths through acquire's finally already leave state 1. This cleanup therefore acts
            // when acquire returned earlier, such as on a failed port bind while an older state
            // was stored.
            int rc = acquire(scanContext); //0 is success, non 0 is the error code

            if (rc != 0)
                writeErrMsg(contextID, rc);
        }
        finally
        {
            ScanJobState state = handler.getScanjobState(contextID);
            if (state.getState() != 1)
            {
                clearSettings(scanContext);
                state.setState(1);
                handler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
            }
        }
   }

   /**
    * Uploads the profile, then polls every 5 seconds until the job state leaves 2, which counts as
    * accepted. A profile still missing 3 seconds after a failed check, with the state still 2,
    * marks the job cancelled with both flags set, reports ERROR_PROFILE_MISSING and stops. A
    * cancel whose message was not yet sent reports the cancel error once and also stops. Only a
    * loop ended without acceptance clears the device and resets the state to 1.
    */
   public void doScanSingle(ScanContext scanContext)
   {
       long contextID = scanContext.getContextID();
       ScanDataHandler handler = scanBack.getScDataHandler();
       ScanJobState state = null;

       int rc = uploadProfile(scanContext);
       if(rc != 0)
       {
            writeErrMsg(scanContext.getContextID(),rc);
            return;
       }

       boolean bAccepted = false;

       while(!bAccepted)
       {
           state = handler.getScanjobState(contextID);
           // Any state other than 2 ends the wait and counts as accepted.
           if(state.getState()!=2)
           {
                bAccepted = true;
                continue;
           }

           MFPCommunication mfpCommunication;
           // hasProfile starts false, so an unconnected device or an interrupted sleep takes the
           // missing-profile branch below.
           boolean hasProfile = false;
           try
           {
               Thread.sleep(5000);
               mfpCommunication = new MFPCommunication(scanContext.getMfp());

           if(mfpCommunication.isConnected())
           {
                try
           {
                    hasProfile = mfpCommunication.hasProfile(scanContext.getProfileName());
           }
           catch (ObjectStoreException ex)
           {
            String errMsg = ex.getMessage();
            if (errMsg.equalsIgnoreCase("Destination not found.") || errMsg.equalsIgnoreCase("Problem loading destination."))
            {
                hasProfile = false;
            }
            else
                hasProfile = true;
           }
           catch (Exception ex)
           {
            hasProfile = true;
           }
           }
           }
           catch (InterruptedException e)
           {
               e.printStackTrace();
           }

           state = handler.getScanjobState(contextID);
           if(!hasProfile)
           {
                try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
             state = handler.getScanjobState(contextID);

             // The state is read again after the extra 3 seconds, so a job that has moved on
             // meanwhile is not reported as missing.
             if(state.getState()==2)
                   {
                writeErrMsg(scanContext.getContextID(),ScanbackError.ERROR_PROFILE_MISSING);
                state.setCancel(true);
                state.setMsg_cancel(true);
                handler.updateScanJobState(contextID, state, IScanDataHandler.ALL);
                break;
           }
        }
           state = handler.getScanjobState(contextID);
           if(state.isCancel())
           {
               // A cancel whose message was already sent does not leave the loop here, so polling
               // continues until the state leaves 2.
               if(!state.isMsg_cancel())
               {
                   state.setMsg_cancel(true);
                   writeErrMsg(contextID,ScanbackError.ERROR_CANCEL_SCANNING);
                   handler.updateScanJobState(contextID, state, IScanDataHandler.MSG_CANCEL);
                   break;
               }
           }
       } //while not accepted

       state = handler.getScanjobState(contextID);
       if (!bAccepted && state.getState() != 1)
       {
           clearSettings(scanContext);
           state.setState(1);
           handler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
       }
   }

     // Creates the output file name with the right format.
     public String createOutputFile(ScanContext scanContext)
     {
         // Replaces the extension of the context's output name with the fileType setting in lower
         // case, mapping JPEG to jpg and TIFF to tif. For example, scan.pdf with fileType JPEG
         // gives scan.jpg, and a name without a dot simply gets the extension appended.
         String imageFile = scanContext.getOutputFileName();
         String ext = scanContext.getSettings().getProperty("fileType");
         if(ext.compareToIgnoreCase("JPEG") == 0) ext = "JPG" ;
         if(ext.compareToIgnoreCase("TIFF") == 0) ext = "TIF" ;

         int ndx = imageFile.lastIndexOf(".");
         if(ndx!=-1)
           imageFile = imageFile.substring(0,ndx);
         imageFile += "."+ext.toLowerCase();

         return imageFile;
     }
}
