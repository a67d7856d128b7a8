/*
 * Reads and writes a device's cached data as format 12, using the inherited stream logic and
 * changing only the version number written and how command class infos are restored. The restore
 * loop reads class ids until -1. A -2 marker switches the target from the device's plain class
 * maps to its secure ones. For each class, the loop picks a single-endpoint or multi-endpoint
 * restore from the endpoints cached in the device's non-secure multi channel info.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

@LogSource
class DevDataStoreV12 extends DevDataStoreV11 implements Externalizable {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DevDataStoreV12.class);
  private static final int DATA_VERSION = 12;

  DevDataStoreV12(ZWaveDev zWaveDev) {
    super(zWaveDev);
  }

  @Override
  protected void storeDataVersion(OutputStream os) throws IOException {
    // Overrides the parent's number so the stream is tagged as format 12.
    PDataStream.writeInt(DATA_VERSION, os);
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    super.readObject(is);
  }

  @Override
  public void writeObject(OutputStream os) throws Exception {
    super.writeObject(os);
  }

  @Override
  protected void restoreCommandClassInfos(int current, InputStream is) throws IOException {
    if (logger.enabled) {
      logger.trace_debug_new(
          "DevDataStoreV12.java",
          66,
          2,
          "Restore command class infos " + "current class: %d",
          new Object[] {Integer.valueOf(current)});
    }

    // Restore starts with the plain maps, and a -2 marker at the start or after any entry switches
    // to the secure maps; nothing switches back.
    HashMap[] ccStruct = zWaveDev.zwCCs;

    // -2 marks the start of the secure command class infos
    if (current == -2) {
      ccStruct = zWaveDev.zwSecureCCs;
      current = PDataStream.readInt(is);
    }

    // -1 marks the end of the command class infos
    while (current != -1) {
      // Without cached multi channel info, each class is treated as having only endpoint 0.
      int[] inst = new int[] {0};

      if (zWaveDev.channelsInfo != null) {
        inst = zWaveDev.channelsInfo.getCachedClassEndpoints(current);
      }

      if (inst.length == 1 && inst[0] == 0) {
        this.restoreCommandClassInfoForSingleInstance(current, ccStruct, is);
      } else {
        if (inst.length < 1) {
          throw new IOException(
              "The stream contains info for class id "
                  + current
                  + " but no information about the instance count is available");
        } else {
          // Binary search gives a reliable answer only if the endpoint list is sorted ascending.
          // If endpoint 1 is listed, endpoint 0 is prepended, e.g. {1,2} becomes {0,1,2}, so data
          // for endpoint 0 is also read.
          if (Arrays.binarySearch(inst, 1) >= 0) {
            int tmpInst[] = new int[inst.length + 1];
            tmpInst[0] = 0;
            System.arraycopy(inst, 0, tmpInst, 1, inst.length);
            inst = tmpInst;
          }
          this.restoreCommandClassInfoForMultipleInstances(current, ccStruct, is, inst);
        }
      }

      current = PDataStream.readInt(is);
      if (current == -2) {
        ccStruct = zWaveDev.zwSecureCCs;
        current = PDataStream.readInt(is);
      }
    }
  }
}
