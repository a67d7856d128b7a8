package com.welvera.knxng.device.group.model;

import com.welvera.easy.channel.model.ConnectionCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Util class handling Connection Codes: indeed, groups could reuse some connection code!
 * This means that a "connection code binary" - as called in Domovea - can be shared and only
 * one device is present in this channel. Thus, in order to host channel comport ConnectionCodes,
 * we make this util class, able to take collection of ConnectionCode and creating a unique
 * representation with them.
 *
 */
public class ConnectionCodes {
   
   /**
    * Dumb separator
    */
   private static final String SEPARATOR = "cc";
   /**
    * In practice could be unbound, but as only used in creation, could be an issue ...
    */
   private Collection<ConnectionCode> connectionCodes;
   
   /**
    * A null collection is treated as empty; the wrapper is read-only but follows later changes of
    * the caller's collection.
    */
   public  ConnectionCodes(Collection<ConnectionCode> connectionCodes) {
      this.connectionCodes = Collections.unmodifiableCollection(
            connectionCodes != null?
                  connectionCodes:
                  new ArrayList<ConnectionCode>());
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (ConnectionCode cc : connectionCodes) {
         sb.append(SEPARATOR).append(cc.getCode());
      }
      return sb.toString();
   }
   
   /**
    * Reverse operation
    * @param string
    * @return
    */
   public static ConnectionCodes fromString(String string) {
      Collection<ConnectionCode> connectionCodes = new ArrayList<>();
      // Splitting "cc3cc12" gives "", "3", "12"; the empty leading piece is skipped below.
      String[] split = string.split(SEPARATOR);
      for (String cc : split) {
         if (!cc.isEmpty()) {
            // A non-numeric piece throws NumberFormatException.
            connectionCodes.add(new ConnectionCode(Integer.valueOf(cc)));
         }
      }
      return new ConnectionCodes(connectionCodes);
   }
}
