/*
 * Wraps an operating-system command string with a wait timeout, stores both as strings on the
 * stream, and renders them as an OSEXEC script line.
 */
package com.zalnoren.mprm.data.osop;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.commands.CommandUtils;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.InputStream;
import java.io.OutputStream;

public class OSExecCommand implements Command {
   public static final String OSEXEC_TYPE = "mprm.osexec";
   private String osCommand;
   private int waitTimeout;

   public OSExecCommand() {

   }

   public OSExecCommand(String osCommand, int waitTimeout) {
      this.osCommand = osCommand;
      this.waitTimeout = waitTimeout;
   }

   public String getType() {
      return OSEXEC_TYPE;
   }

   public String getOSCommand() {
      return osCommand;
   }

   public int getWaitTimeout() {
      return waitTimeout;
   }

   public void readObject(InputStream in) throws Exception {
      osCommand = StringStreamer.readString(in);
      // The timeout travels as its decimal text, so parseInt restores it; text that is not a valid
      // int makes this throw NumberFormatException.
      waitTimeout = Integer.parseInt(StringStreamer.readString(in));
   }

   public void writeObject(OutputStream out) throws Exception {
      StringStreamer.writeString(out, osCommand);
      StringStreamer.writeString(out, String.valueOf(waitTimeout));
   }

   public String toString() {
      // The -wait option appears only for a positive timeout: 30 gives OSEXEC -wait 30 followed by
      // the command, while 0 or a negative value leaves it out.
      return new StringBuffer().append("OSEXEC ")
         .append(waitTimeout > 0 ? 
            new StringBuffer().append("-wait ").append(waitTimeout).append(' ').toString()
            : "")
         .append(CommandUtils.makeScriptString(osCommand))
         .toString();
   }
}
