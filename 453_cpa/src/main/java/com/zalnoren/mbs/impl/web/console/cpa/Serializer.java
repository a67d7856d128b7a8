/*
 * Converts conditional permission entries between the admin's form, a JSON shape for the web page
 * and a text file holding one entry per line. toJSON turns each entry into an object with its
 * name, its access decision, and string arrays of conditions and permissions, and toCPI builds an
 * entry back from such an object through the admin. exportCPI writes each entry's encoded form on
 * its own line and quotes a trailing name that has no quotes, and importCPI parses such lines back
 * and skips blank ones. All members are static and keep no state.
 */
package com.zalnoren.mbs.impl.web.console.cpa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.permissionadmin.PermissionInfo;

final class Serializer {
      
      /**
       * JSON keys shared by toJSON and toCPI; any client reading or sending this JSON must use the
       * same short names.
       */
      private static final String NAME = "name";
      private static final String CIS_ATTR = "cis";
      private static final String PIS_ATTR = "pis";
      private static final String ACCESS = "acc";
      
      static final JSONArray toJSON (List<ConditionalPermissionInfo> list) {
            JSONArray ret = new JSONArray ();
            for (int i = 0; list != null && i < list.size(); i++) {
                  ret.put (toJSON (list.get (i)));
            }
            return ret;
      }
      
      static final JSONObject toJSON (ConditionalPermissionInfo cpi) throws JSONException {
            JSONObject json = new JSONObject ();
            json.put (NAME, cpi.getName ());
            // The access decision is stored as the admin returns it, and toCPI hands it back
            // unchanged.
            json.put (ACCESS, cpi.getAccessDecision ());
            json.put (CIS_ATTR, toJSON ((Object) cpi.getConditionInfos ()));
            json.put (PIS_ATTR, toJSON ((Object) cpi.getPermissionInfos ()));
            return json;
      }
      
      static final ConditionalPermissionInfo toCPI (
            JSONObject json, ConditionalPermissionAdmin cpa) 
      {
            String name = json.getString (NAME);
            String access = json.getString (ACCESS);
            // Conditions are optional, and a missing or empty array becomes null; permissions are
            // required, and a missing key makes getJSONArray throw.
            ConditionInfo[] conditions = toConditionInfo (json.optJSONArray (CIS_ATTR));
            PermissionInfo[] permissions = toPermissionInfo (json.getJSONArray (PIS_ATTR));
            return cpa.newConditionalPermissionInfo (name, conditions, permissions, access);
      }
      
      static final void exportCPI (List<ConditionalPermissionInfo> cpi, Writer os) 
            throws IOException 
      {
            for (int i = 0; cpi != null && i < cpi.size(); i++) {
                  // Each entry's encoded form is written as it is, except that a bare trailing
                  // name gets quoted, so each line holds exactly one entry.
                  os.write (ensureIsQuotedName (cpi.get (i).getEncoded ()));
                  os.write ('\n');
            }
      }
      
      static final List<ConditionalPermissionInfo> importCPI (Reader reader, ConditionalPermissionAdmin cpa) 
            throws IOException 
      {
            BufferedReader lineReader = (reader instanceof BufferedReader) 
                  ? (BufferedReader) reader : new BufferedReader (reader);
            List<ConditionalPermissionInfo> list = new ArrayList<ConditionalPermissionInfo> ();
            // Counts every physical line, blank ones included, so the error names the 1-based line
            // in the file.
            int currentLine = 0;
            for (String line = null, s = null; (line = lineReader.readLine ()) != null; 
                  line = s) 
            {
                  s = line.trim();
                  currentLine++;
                  // Lines are trimmed first, so lines holding only whitespace are skipped too.
                  if (s.length() == 0) continue;
                  try {
                        list.add (cpa.newConditionalPermissionInfo (s));
                  } catch (IllegalArgumentException e) {
                        // A parse failure aborts the whole import, and entries parsed so far are
                        // dropped along with the list.
                        throw new IOException (
                              "Unable to parse the encoded Conditional Permission Info " +
                                    "at line # " + currentLine + ". " + e.toString ());
                  }
            }
            return list;
      }
      
      
      /**
       * Takes Object so that ConditionInfo[] and PermissionInfo[] share one path; null or
       * non-array input yields an empty array, and each element contributes its toString text.
       */
      private static final JSONArray toJSON (Object array) {
            JSONArray ret = new JSONArray ();
            if (null == array) return ret;
            if (!array.getClass().isArray()) return ret;
            int len = Array.getLength (array);
            for (int i = 0; i < len; i++) {
                  ret.put (Array.get (array, i).toString ());
            }
            return ret;
      }
      
      private static final PermissionInfo[] toPermissionInfo (JSONArray array) {
            PermissionInfo[] ret = new PermissionInfo[array.length ()];
            for (int i = 0; i < ret.length; i++) {
                  ret[i] = new PermissionInfo (array.getString (i));
            }
            return ret;
      }
      
      private static final ConditionInfo[] toConditionInfo (JSONArray array) {
            if (null == array) return null;
            ConditionInfo[] ret = new ConditionInfo[array.length ()];
            for (int i = 0; i < ret.length; i++) {
                  ret[i] = new ConditionInfo (array.getString (i));
            }
            // An empty condition array is reported as null, exactly like a missing one.
            return ret.length == 0 ? null : ret;
      }
      
      /**
       * An encoded entry ends in a closing brace, optionally followed by a name, and the name is
       * wrapped in quotes when no quote follows the brace. This assumes a single character between
       * the brace and the name. For example, in 'allow { (p) } foo' the brace is at index 12, a
       * quote goes in at index 14 and another is appended, giving 'allow { (p) } "foo"'. An
       * encoding that ends with the brace is returned unchanged.
       */
      private static final String ensureIsQuotedName (String encoded) {
            int permClosing = encoded.lastIndexOf ('}');
            if (permClosing != encoded.length() - 1) {
                  int hasQuot = encoded.indexOf ('"', permClosing);
                  if (hasQuot == -1) {
                        StringBuffer sb = new StringBuffer (encoded);
                        sb.insert (permClosing + 2, '"');
                        sb.append ('"');
                        return sb.toString ();
                  }
            }
            return encoded;   
      }
}
