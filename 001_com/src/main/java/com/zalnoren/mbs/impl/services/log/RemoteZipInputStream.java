/*
 * Input stream that returns the gzip-compressed form of another stream. On the first read or
 * available call it reads the whole source into a memory buffer, compresses it, closes the source
 * and then serves bytes from that buffer. Memory use grows with the compressed size of the source.
 */
package com.zalnoren.mbs.impl.services.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class RemoteZipInputStream extends InputStream {
  private InputStream source;
  private GZIPOutputStream gzip;
  private ByteArrayOutputStream baos;
  private ByteArrayInputStream bais;
  private byte[] readBuffer;
  private boolean created = false;
  private boolean read = false;

  public RemoteZipInputStream(InputStream source) {
    this.source = source;
  }

  public int read() throws IOException {
    checkCreated();
    return bais.read();
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    checkCreated();
    return bais.read(b, off, len);
  }

  public int available() throws IOException {
    checkCreated();
    return bais == null ? 0 : bais.available();
  }

  /**
   * Runs the full read and compress only once; later calls return at once.
   */
  private void checkCreated() throws IOException {
    if (created) {
      return;
    }
    readBuffer = new byte[4096];
    baos = new ByteArrayOutputStream();
    gzip = new GZIPOutputStream(baos, 1024);
    created = true;
    readFully();
  }

  private void readFully() throws IOException {
    if (read) {
      return;
    }
    int size = source.read(readBuffer);
    // Copies in chunks of up to 4096 bytes; a read that returns 0 or -1 ends the copy.
    for (; size > 0; size = source.read(readBuffer)) {
      gzip.write(readBuffer, 0, size);
      gzip.flush();
    }
    readBuffer = null;
    read = true;
    gzip.flush();
    // The stream must be closed to write the gzip trailer before the bytes are taken, or the
    // output would be incomplete.
    gzip.close();
    gzip = null;
    bais = new ByteArrayInputStream(baos.toByteArray());
    baos.close();
    baos = null;
    source.close();
    source = null;
  }

  public void close() throws IOException {
    // Only the in-memory buffer is released; after close, available reports 0.
    if (bais != null) {
      bais.close();
      bais = null;
    }
  }
}
