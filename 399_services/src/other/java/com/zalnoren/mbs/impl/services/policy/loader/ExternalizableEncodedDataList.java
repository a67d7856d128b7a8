/*
 * Writes a list of EncodedData instances to a byte stream and reads it back. writeObject emits a
 * count, then for each element its dataType followed by a flag and optional value for each of the
 * ten string fields. readObject consumes the same layout in the same order and builds a new
 * element for each record through the EncodedData(int) constructor. Nothing in the stream names a
 * field, so both methods must keep exactly the same field order. The encoded string is not
 * written, so elements read back have a null encoded value.
 */
package com.zalnoren.mbs.impl.services.policy.loader;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class exists for managing serialization/deserialization of
 * <em>EncodedData</em> instances using the same list, since EncodedData
 * itself does not implement the Externalizable interface.
 */
public class ExternalizableEncodedDataList implements Externalizable {

  /**
   * Flag written before each field; only AVAILABLE is followed by a UTF string. On read, any flag
   * value other than AVAILABLE is treated as missing and no string is consumed.
   */
  private static final int     AVAILABLE = 1;
  private static final int     MISSING   = 0;
  /**
   * The list is held by reference, not copied; writeObject needs it non-null because its first
   * step calls data.size().
   */
  private List<EncodedData>    data      = null;

  /**
   * Creates the list wrapper.
   * 
   * @param data the list of EncodedData instances to be managed.
   */
  public ExternalizableEncodedDataList(List<EncodedData> data) {
    // The caller's list is stored as given, so later changes to it are visible to writeObject.
    this.data = data;
  }

  /**
   * Obtain the list of EncodedData instances.
   * 
   * @return the list of EncodedData instances managed.
   */
  public List<EncodedData> getData() {
    return data;
  }

  /**
   * Replace the list of EncodedData instances.
   * 
   * @param data the list of EncodedData instances to set.
   */
  public void setData(List<EncodedData> data) {
    this.data = data;
  }

  public void writeObject(OutputStream oStream) throws Exception {
    // The number of instances: one byte from 1 to 255, else a 0 byte followed by the whole number.
    if (data.size() > 0 && data.size() < 256) {
      // For example, 3 elements are written as the single byte 3.
      oStream.write(data.size());
    } else {
      // A count of 0 or over 255 takes this path: 300 becomes a 0 byte then writeInt(300), and an
      // empty list becomes a 0 byte then writeInt(0). A lone 0 byte cannot mean "empty" because
      // readObject treats 0 as the marker for a following int.
      oStream.write(0);
      com.zalnoren.util.io.PDataStream.writeInt(data.size(), oStream);
    }

    for (int i = 0; i < data.size(); i++) {
      EncodedData current = data.get(i);

      // dataType comes first so readObject can construct the element before filling in its fields.
      com.zalnoren.util.io.PDataStream.writeInt(current.dataType, oStream);
      // Each field is written as a flag, then the UTF value only when the field is non-null. The
      // order id, type, name, descr, members, filter, perms, condtitions, signers, params must
      // match readObject.
      if (current.id != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.id, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.type != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.type, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.name != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.name, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.descr != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.descr, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.members != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.members, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.filter != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.filter, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.perms != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.perms, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.condtitions != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.condtitions, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.signers != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.signers, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
      if (current.params != null) {
        com.zalnoren.util.io.PDataStream.writeInt(AVAILABLE, oStream);
        com.zalnoren.util.io.PDataStream.writeUTF(current.params, oStream);
      } else {
        com.zalnoren.util.io.PDataStream.writeInt(MISSING, oStream);
      }
    }
  }

  public void readObject(InputStream iStream) throws Exception {
    // The number of instances; a 0 byte is followed by the whole number.
    int size = iStream.read();
    // read() returns -1 at end of stream, which skips this branch. The ArrayList constructor then
    // rejects the negative capacity with IllegalArgumentException.
    if (size == 0) {
      size = com.zalnoren.util.io.PDataStream.readInt(iStream);
    }

    // Any previously held list is replaced, not appended to.
    data = new ArrayList<EncodedData>(size);
    int intValue;
    int dataType;

    for (int i = 0; i < size; i++) {
      dataType = com.zalnoren.util.io.PDataStream.readInt(iStream);
      // This constructor only sets dataType, so each field stays null unless its flag below reads
      // AVAILABLE, and encoded stays null.
      EncodedData dataElement = new EncodedData(dataType);

      // Fields are read back in the exact order writeObject wrote them; reading one out of order
      // would misread every later flag and string.
      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.id = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.type = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.name = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.descr = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.members = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.filter = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.perms = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.condtitions = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.signers = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }

      intValue = com.zalnoren.util.io.PDataStream.readInt(iStream);
      if (intValue == AVAILABLE) {
        dataElement.params = com.zalnoren.util.io.PDataStream.readUTF(iStream);
      }
      // An element is added only after all ten flags are read, so a stream that ends midway fails
      // inside PDataStream and adds no partial element.
      data.add(dataElement);
    }
  }
}
