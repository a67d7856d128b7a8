/*
 * Extends format 12 into format 13 by adding a secure multi channel entry to the special command
 * class infos. readSpecialCCInfos walks marker and id pairs until it reaches -255. Markers -3 and
 * -4 restore plain and secure version info for class 134, and -5 and -6 restore plain and secure
 * multi channel info for class 96; afterwards it returns the next int to the caller. The restored
 * multi channel info objects are kept on the device, and restoreCommandClassInfos later reads them
 * to choose the plain or secure endpoint list that matches the plain or secure class map being
 * filled.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.ClassInfoProvider;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelInfo;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

@LogSource
public class DevDataStoreV13 extends DevDataStoreV12 {
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(DevDataStoreV13.class);
  private static final int DATA_VERSION = 13;

  /**
   * Marker written before the secure multi channel entry; the reader requires class id 96 right
   * after it.
   */
  protected static final int NEXT_INFO_IS_SECURE_MULTICHANNEL = -6;

  public DevDataStoreV13(ZWaveDev zWaveDev) {
    super(zWaveDev);
  }

  @Override
  protected void storeDataVersion(OutputStream os) throws IOException {
    PDataStream.writeInt(DATA_VERSION, os);
  }

  @Override
  protected int readSpecialCCInfos(InputStream is, int clid) throws IOException {
    if (logger.enabled) {
      logger.trace_debug_new(
          "DevDataStoreV13.java",
          64,
          1,
          "readSpecialCCInfos clid = %d",
          new Object[] {Integer.valueOf(clid)});
    }
    // Each pass consumes a marker, its class id and the entry data, then reads the next marker.
    // Any unknown marker or unexpected id throws IOException.
    clidLoop:
    while (true) {
      // depending on clid restore appropriate info
      switch (clid) {
        case -3:
          if (logger.enabled) {
            logger.trace_debug_new(
                "DevDataStoreV13.java", 68, 1, "will restore VersionsInfo", new Object[0]);
          }
          // The id after the marker is checked: only 134 is accepted, so -3 followed by 96 throws.
          clid = PDataStream.readInt(is);
          if (clid == 134) {
            this.restoreVersionInfo(is, false);
          } else {
            throw new IOException(
                "The streame contained class id "
                    + clid
                    + " but "
                    + 134
                    + " was expected!");
          }
          break;
        case -4:
          if (logger.enabled) {
            logger.trace_debug_new(
                "DevDataStoreV13.java", 85, 1, "will restore VersionsInfo", new Object[0]);
          }
          clid = PDataStream.readInt(is);
          if (clid == 134) {
            this.restoreVersionInfo(is, true);
          } else {
            throw new IOException(
                "The streame contained class id "
                    + clid
                    + " but "
                    + 134
                    + " was expected!");
          }
          break;
        case -5:
          clid = PDataStream.readInt(is);
          if (clid == 96) {
            if (logger.enabled) {
              logger.trace_debug_new(
                  "DevDataStoreV13.java", 105, 1, "will restore MultiInstanceIofo", new Object[0]);
            }
            this.restoreMultiChannelInfo(is, false);
          } else {
            throw new IOException(
                "The streame contained class id "
                    + clid
                    + " but "
                    + 96
                    + " was expected!");
          }
          break;
        case NEXT_INFO_IS_SECURE_MULTICHANNEL:
          clid = PDataStream.readInt(is);
          if (clid == 96) {
            if (logger.enabled) {
              logger.trace_debug_new(
                  "DevDataStoreV13.java", 122, 1, "will restore MultiInstanceIofo", new Object[0]);
            }
            this.restoreMultiChannelInfo(is, true);
          } else {
            throw new IOException(
                "The streame contained class id "
                    + clid
                    + " but "
                    + 96
                    + " was expected!");
          }
          break;
        case -255:
          // end of the special command class infos
          break clidLoop;
        default:
          throw new IOException("Unsupported special command class " + clid);
      }
      clid = PDataStream.readInt(is);
    }
    // After -255 one more int is read and returned, so the caller receives the first value past
    // the special section, not the terminator.
    clid = PDataStream.readInt(is);
    return clid;
  }

  @Override
  protected void restoreMultiChannelInfo(InputStream is, boolean isSecure) throws IOException {
    // The new MultiChannelInfo is put under class 96 in map slot 0 before its data is read,
    // replacing any earlier entry there. If the device lacks the matching class, cached data for
    // it is an error rather than being skipped.
    if (isSecure) {
      if (zWaveDev.hasSecureClass(96)) {
        zWaveDev.secureChannelsInfo =
            new MultiChannelInfo(zWaveDev.controller, zWaveDev, 0, isSecure);
        zWaveDev.zwSecureCCs[0].put(Util.intValueOf(96), zWaveDev.secureChannelsInfo);
        this.restoreCommandClassInfo(zWaveDev.secureChannelsInfo, is);
      } else {
        throw new IOException(
            "This device does not support the secured MultiChannel"
                + " command class but there was cached info about it!");
      }
    } else {
      if (zWaveDev.hasClass(96)) {
        zWaveDev.channelsInfo =
            new MultiChannelInfo(zWaveDev.controller, zWaveDev, 0, isSecure);
        zWaveDev.zwCCs[0].put(Util.intValueOf(96), zWaveDev.channelsInfo);
        this.restoreCommandClassInfo(zWaveDev.channelsInfo, is);
      } else {
        throw new IOException(
            "This device does not support the MultiChannel command "
                + "class but there was cached info about it!");
      }
    }
  }

  @Override
  protected void storeSpecialCCInfos(OutputStream os) throws IOException {
    // The secure multi channel entry is appended after whatever the parent writes, and only when
    // the device has one. The class id written here must be 96 for readSpecialCCInfos to accept
    // it.
    super.storeSpecialCCInfos(os);
    if (null != zWaveDev.secureChannelsInfo) {
      if (logger.enabled) {
        logger.trace_debug_new(
            "DevDataStoreV13.java", 185, 5, "Write version info", new Object[0]);
      }
      PDataStream.writeInt(NEXT_INFO_IS_SECURE_MULTICHANNEL, os);
      PDataStream.writeInt(((ClassInfoProvider) zWaveDev.secureChannelsInfo).getCommandClass(), os);
      this.storeCommandClassInfo(zWaveDev.secureChannelsInfo, os);
    }
  }

  @Override
  protected void restoreCommandClassInfos(int current, InputStream is) throws IOException {
    if (logger.enabled) {
      logger.trace_debug_new(
          "DevDataStoreV13.java",
          200,
          2,
          "Restore command class infos " + "current class: %d",
          new Object[] {Integer.valueOf(current)});
    }

    HashMap[] ccStruct = zWaveDev.zwCCs;
    // Unlike the format 12 loop, the endpoint source follows the section: the plain multi channel
    // info here, and the secure one once -2 is seen.
    MultiChannelInfo mcInfo = zWaveDev.channelsInfo;

    // -2 marks the start of the secure command class infos
    if (current == -2) {
      ccStruct = zWaveDev.zwSecureCCs;
      mcInfo = zWaveDev.secureChannelsInfo;
      current = PDataStream.readInt(is);
    }

    // -1 marks the end of the command class infos
    while (current != -1) {
      int[] inst = new int[] {0};

      // A null info, e.g. a secure section on a device without secure multi channel info, means
      // only endpoint 0.
      if (mcInfo != null) {
        inst = mcInfo.getCachedClassEndpoints(current);
      }

      if (inst.length == 1 && inst[0] == 0) {
        this.restoreCommandClassInfoForSingleInstance(current, ccStruct, is);
      } else {
        // An empty list means the stream holds data for a class with no known endpoints, so
        // restore stops with IOException.
        if (inst.length < 1) {
          throw new IOException(
              "The stream contains info for class id "
                  + current
                  + " but no information about the instance count is available");
        } else {
          // Same endpoint rule as format 12: for a sorted list containing 1, endpoint 0 is
          // prepended, e.g. {1,3} becomes {0,1,3}. A list without 1 is used as is.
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
        mcInfo = zWaveDev.secureChannelsInfo;
        current = PDataStream.readInt(is);
      }
    }
  }
}
