/*
 * Serves log files over the communication service when it is installed as an OSGi bundle. start
 * tracks the thread pool and log reader services and registers this agent as the handler for the
 * logex message type, and serviceChanged registers it again when that service appears or changes.
 * A logex message gets a reply listing the log file names. Each opened channel is served off the
 * caller's thread: the peer sends a file name and gets back that file's bytes. Every reply begins
 * with a status, true or 1 followed by the data on success and 0 followed by the error text
 * otherwise.
 */
package com.zalnoren.mprm.gateway.impl.logexagent;

import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.util.tracker.ServiceTracker;

public class LogExAgent
  implements MessageHandler, BundleActivator, ServiceListener
{
  private static final String DEBUG_CAT = "gm.sg.logexagent";
  public static final String messageType = "mprm.logex.msg";
  private BundleContext bc;
  private CommunicationService cs;
  private ServiceTracker logTracker;
  private ServiceTracker threadPoolTracker;
  
  public void start(BundleContext bc){
    this.bc = bc;
    // Each Class object is loaded once and cached in a static field, and the tracker follows the
    // service registered under that class name.
    this.threadPoolTracker = new ServiceTracker(bc, (threadPoolManagerClass == null ? (threadPoolManagerClass = loadClass("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName(), null);
    threadPoolTracker.open();
    this.logTracker = new ServiceTracker(bc, (remoteLogReaderClass == null ? (remoteLogReaderClass = loadClass("com.zalnoren.mbs.services.log.RemoteLogReader")) : remoteLogReaderClass).getName(), null);
    logTracker.open();
    try {
      // The filter limits events to communication service registrations; if adding the listener
      // fails, the exception is ignored.
      bc.addServiceListener(this, "(objectClass=" + (communicationServiceClass == null ? (communicationServiceClass = loadClass("com.zalnoren.mprm.net.message.CommunicationService")) : communicationServiceClass).getName() + ")");
    } catch (Exception ex) {}
    // Picks up a communication service registered before the listener was added; if none exists
    // yet, serviceChanged registers the handler later.
    org.osgi.framework.ServiceReference csRef = bc.getServiceReference((communicationServiceClass == null ? (communicationServiceClass = loadClass("com.zalnoren.mprm.net.message.CommunicationService")) : communicationServiceClass).getName());
    cs = csRef == null ? null : ((CommunicationService)bc.getService(csRef));
    if (cs != null) {
      cs.registerMessageHandler(this, new String[] { "mprm.logex.msg" });
    }
  }
  
  /**
   * Each release has its own null check, so a partly finished start does not make stop fail.
   */
  public void stop(BundleContext bc){
    if (cs != null) {
      cs.unregisterMessageHandler(this);
    }
    if (logTracker != null) {
      logTracker.close();
    }
    if (this.threadPoolTracker != null) {
      this.threadPoolTracker.close();
    }
  }
  
  /**
   * The request content is not read; every message gets the file-name list, as true and then the
   * string array, or the error byte 0 and the exception text.
   */
  public void processMessage(Connection connection, Message message, Packet response){
    String[] logFileNames = null;
    try {
      Message respMsg = response.beginMessage("mprm.logex.msg");
      DataOutputStream out = respMsg.getOutput();
      try
      {
        logFileNames = getLogFileNames();
        out.writeBoolean(true);
        StringStreamer.writeStringArray(out, logFileNames);
      } catch (Exception e) {
    	// If the boolean was already written when the failure came, the error follows it in the
    	// same reply.
    	writeError(out, e.getMessage());
      }
    } catch (IOException ioe) {
      // Only a failure to begin the reply or to get its stream reaches here; it is logged and
      // nothing is written.
      Log.error("gm.sg.logexagent", ioe);
    }
  }

  
  public void openChannel(Connection connection, Channel channel)
  {
    // getService returns null when no pool is registered, and the upload then runs on its own new
    // thread.
    ThreadPoolManager threadPool = (ThreadPoolManager)this.threadPoolTracker.getService();
    ChannelProcessor chP = new ChannelProcessor(this, channel);
    if (threadPool != null)
    {
      threadPool.execute(chP, "mPRM Log Files Uploader");
    }
    else
    {
      new Thread(chP).start();
    }
  }
  
  /**
   * Reads the file name, writes status byte 1, then copies the file in 8096-byte chunks until read
   * returns -1; a 20000-byte file goes out as 8096, 8096 and 3808 bytes.
   */
  void processChannel(Channel channel)
  {
    try
    {
      InputStream channelInput = channel.getInputStream();
      String fileName = StringStreamer.readString(channelInput);
      OutputStream out = channel.getOutputStream();
      try {
        InputStream in = getLogFile(fileName);
          out.write(1);
          byte[] buff = new byte[8096];
          int len = -1;
          while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
          }
          in.close();
          out.close();
          channel.close();
      } catch (Exception e) {
    	// A missing log service or a failed file lookup is reported as status 0 and the message on
    	// the same channel.
    	writeError(out, e.getMessage());
      }
    } catch (Exception e) {
      Log.error("gm.sg.logexagent", e);
    } finally {
      // Also runs when reading the file name fails, so the channel is closed on every path.
      channel.close();
    }
  }
  
  /**
   * Looks the reader up on each call, so it follows the service as it comes and goes.
   */
  private String[] getLogFileNames() throws Exception  {
    RemoteLogReader logService = 
      (RemoteLogReader) logTracker.getService();
  
    if (logService == null)
      throw new Exception("RemoteLogReader service is not avalable.");
  
    return logService.getLogFileNames();
  }
  
  private InputStream getLogFile(String fileName) throws Exception  {
    RemoteLogReader logService = 
      (RemoteLogReader) logTracker.getService();
  
    if (logService == null)
      throw new Exception("RemoteLogReader service is not avalable.");
  
    return logService.getLogFile(fileName);
  }
  
  /**
   * A failure while writing the error itself is only logged.
   */
  private void writeError(OutputStream out, String message){
    try {
      out.write(0);
      StringStreamer.writeString(out, message);
    } catch (Exception e) {
      Log.error("gm.sg.logexagent", e);
    }
  }
  
  /**
   * Registration or modification replaces cs and registers this handler for the logex type;
   * unregistering clears cs, so stop then skips unregistering.
   */
  public void serviceChanged(ServiceEvent event){
    // 1 = REGISTERED, 2 = MODIFIED, 4 = UNREGISTERING
    switch (event.getType())
    {
    case 1: 
    case 2: 
      cs = ((CommunicationService)bc.getService(event.getServiceReference()));
      cs.registerMessageHandler(this, new String[] { "mprm.logex.msg" });
      break;
    case 4: 
      cs = null; break;
    }
  }
  
  // cached class lookups
  static Class	threadPoolManagerClass;
  static Class	remoteLogReaderClass;
  static Class	communicationServiceClass;
  
  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so callers need no catch.
   */
  static Class loadClass(String s) {
	try {
		return Class.forName(s);
	} catch (ClassNotFoundException ex) {
		throw new NoClassDefFoundError(ex.getMessage());
	}
  }

}
