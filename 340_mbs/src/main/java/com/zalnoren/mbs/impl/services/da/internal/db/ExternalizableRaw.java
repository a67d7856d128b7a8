/*
 * Holds a value as raw bytes, so it can be read from one stream and written unchanged to another;
 * DBUtil shares one instance to move values.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a raw value as bytes.
 */
public class ExternalizableRaw implements Externalizable {

  private ByteArrayOutputStream data;

  private byte[] buffer;

  public ExternalizableRaw() {
    data = new ByteArrayOutputStream(4096);
    buffer = new byte[4096];
  }
  
  public void writeObject(OutputStream os) throws Exception {
    data.writeTo(os);
  }
  
  
  public void readObject(InputStream is) throws Exception {
    // Reset drops the previous value, so each read replaces rather than appends; bytes come in
    // chunks of up to 4096 until end of stream.
    data.reset();
    
    for (int n = is.read(buffer); n > -1; n = is.read(buffer)) {
      data.write(buffer, 0, n);
    }
  }
}
