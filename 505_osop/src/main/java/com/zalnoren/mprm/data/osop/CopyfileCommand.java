/*
 * Holds a copy request made of a source URL and a destination path. It writes both strings through
 * StringStreamer, reads them back the same way, and renders them as a COPYFILE script line. The
 * no-argument constructor leaves both fields null until readObject fills them.
 */
package com.zalnoren.mprm.data.osop;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.commands.CommandUtils;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.InputStream;
import java.io.OutputStream;

public class CopyfileCommand implements Command {
   public static final String COPYFILE_TYPE = "mprm.copyfile";
   private String sourceURL;
   private String destPath;

   public CopyfileCommand() {

   }

   public CopyfileCommand(String sourceURL, String destPath) {
      this.sourceURL = sourceURL;
      this.destPath = destPath;
   }

   public String getType() {
      return COPYFILE_TYPE;
   }

   public String getSourceURL() {
      return sourceURL;
   }

   public String getDestPath() {
      return destPath;
   }

   /**
    * Reads the fields in the same order writeObject writes them, source before destination; if
    * either side swapped the order, the two values would be exchanged.
    */
   public void readObject(InputStream in) throws Exception {
      sourceURL = StringStreamer.readString(in);
      destPath = StringStreamer.readString(in);
   }

   public void writeObject(OutputStream out) throws Exception {
      StringStreamer.writeString(out, sourceURL);
      StringStreamer.writeString(out, destPath);
   }

   /**
    * Joins the keyword and both values, separated by single spaces, passing each value through
    * CommandUtils.makeScriptString.
    */
   public String toString() {
      return new StringBuffer()
         .append("COPYFILE ")
         .append(CommandUtils.makeScriptString(sourceURL))
         .append(" ")
         .append(CommandUtils.makeScriptString(destPath))
         .toString();
   }
}
