/*
 * Serializes a list of storage root strings. setStorages captures each storage's root, writeObject
 * writes the count followed by each root, and readObject reads them back in that order.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ExternalizableStorage implements Externalizable {
  
  private String[] roots;
  

  public void setStorages(ArrayList<Storage> storages) {
    int size = storages.size();
    roots = new String[size];
    for (int s = 0; s < size; s++) {
      roots[s] = storages.get(s).getRoot();
    }
  }
  
  
  public String[] getRoots() {
    return roots;
  }
  
  
  public void writeObject(OutputStream os) throws Exception {
    int size = roots.length;
    PDataStream.writeInt(size, os);
    for (int i = 0; i < size; i++) {
      PDataStream.writeUTF(roots[i], os);
    }
  }
  
  
  public void readObject(InputStream is) throws Exception {
    int size = PDataStream.readInt(is);
    // A count of 0 leaves roots null rather than an empty array, and getRoots then returns null.
    if (size == 0) {
      roots = null;
      return;
    }
    roots = new String[size];
    for (int i = 0; i < size; i++) {
      // Interning makes equal roots that are read back share one String instance.
      roots[i] = PDataStream.readUTF(is).intern();
    }
  }
}
