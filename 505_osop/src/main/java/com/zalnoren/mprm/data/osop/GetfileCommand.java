/*
 * Describes fetching the file at a source path into an optional directory under two flags. It
 * converts the request to and from a byte stream and to a GETFILE script line. On the stream come
 * two strings, then one byte per flag, and readObject must read them in exactly the order
 * writeObject writes them.
 */
package com.zalnoren.mprm.data.osop;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.commands.CommandUtils;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.InputStream;
import java.io.OutputStream;

public class GetfileCommand implements Command {
   public static final String TYPE = "mprm.getfile";
   private String sourcePath;
   private String ccDir;
   private boolean timestamp;
   private boolean keepOld;

   public GetfileCommand() {
   }

   public GetfileCommand(String sourcePath, String ccDir, boolean timestamp,
      boolean keepOld) {
      this.sourcePath = sourcePath;
      this.ccDir = ccDir;
      this.timestamp = timestamp;
      this.keepOld = keepOld;
   }

   public String getType() {
      return TYPE;
   }

   public String getSourcePath() {
      return sourcePath;
   }

   public String getCCDir() {
      return ccDir;
   }

   public boolean timestamp() {
      return timestamp;
   }

   public boolean keepOld() {
      return keepOld;
   }

   public void readObject(InputStream in) throws Exception {
      sourcePath = StringStreamer.readString(in);
      ccDir = StringStreamer.readString(in);
      // Each flag takes one byte, and any nonzero value reads as true, which matches the 1 or 0
      // that writeObject emits.
      timestamp = in.read() != 0;
      keepOld = in.read() != 0;
   }

   public void writeObject(OutputStream out) throws Exception {
      StringStreamer.writeString(out, sourcePath);
      StringStreamer.writeString(out, ccDir);
      out.write(timestamp ? 1 : 0);
      out.write(keepOld ? 1 : 0);
   }

   public String toString() {
      StringBuffer buff = new StringBuffer("GETFILE ");
      if(timestamp) {
         buff.append("-timestamp ");
      }
      if(keepOld) {
         buff.append("-keep-old ");
      }
      buff.append(CommandUtils.makeScriptString(sourcePath));
      // The directory argument is optional: with timestamp set, keepOld clear and ccDir null, the
      // result is GETFILE -timestamp followed only by the source path.
      if(ccDir != null) {
         buff.append(" ");
         buff.append(CommandUtils.makeScriptString(ccDir));
      }
      return buff.toString();
   }
}
