package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.FirmwareUpdateMetadataInfo;
import com.zalnoren.mbs.services.zwave.ControllerNoACKIOException;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCFirmwareUpdateMD;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@LogSource
public class ZWaveCtrl implements ZWaveMessageStatistics {

	static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrl.class);

	private boolean isSecondary;
	private boolean isRealPrimary;
	private boolean isSISPresent;
	public boolean onOtherNetwork;

	int homeId;
	private int chipVersion;

	private int radioFrequency;
	private int radioFrequencyBandwidth;

	private ZWaveCtrlFirmwareUpdateMDHandler fwUpdateHandler;
	private Exception fwUpdateException;

	/**
	 * The array is indexed directly by node ID, so valid IDs are 0..231.
	 */
	final ZWaveDev[] devices = new ZWaveDev[232];
	private boolean isSUC = false;

	final EventsSender sender;

	final Object generalLock = new Object();

	private final File dataFile;

	public static interface MessageEventSender {
		public void fireMessageEvent(ZWaveMessage msg);
	}

	private class ZWaveControllerImpl implements ZWaveController, MessageEventSender {

		public boolean isSUCPresent() {
			final int methodId = 189;
			return ZWaveCtrl.this.isSISPresent;
		}

		public boolean isOnOtherNetwork() {
			final int methodId = 183;
			return ZWaveCtrl.this.onOtherNetwork;
		}

		public boolean isRemovableReplaceableNode(int nodeId, boolean forceSleepingDevice) throws Exception {
			final int methodId = 186;
			boolean z;
			synchronized (ZWaveCtrl.this.generalLock) {
				checkControllerState();
				z = _checkRemoveReplaceNode(nodeId, forceSleepingDevice);
			}
			return z;
		}
	}

	/**
	 * This single array is reused for every singlecast message. A later call overwrites the
	 * target, so callers must not keep the returned array.
	 */
	private ZWaveDevice[] singleTarget = new ZWaveDevice[1];

	private ZWaveDevice[] getContextTargets(ZWaveMessage msg) {
		final int methodId = 70;
		if (!msg.isSinglecast()) {
			return msg.getTargets();
		}
		singleTarget[0] = msg.getTarget();
		return singleTarget;
	}

	private void getRadioFrequencyInfo() {
		final int methodId = 78;
		radioFrequency = serialAPI.getRadioFrequency(chipVersion);
		radioFrequencyBandwidth = serialAPI.getRadioFrequencyBandwidth(chipVersion);
	}

	ThreadLocal<Object> contextThreadLocal = new ThreadLocal<Object>();
	private void _setSendContext(Object context) {
		final int methodId = 41;
		if (contextThreadLocal == null) {
			contextThreadLocal = new ThreadLocal<Object>();
		}
		contextThreadLocal.set(context);
	}

	/**
	 * The SIS flag is tested first. Primary/secondary matters only when no SIS is present and this
	 * controller is not SUC. Any other mix gives 5.
	 */
	final int calcRole() {
		final int methodId = 48;
		if (isSISPresent && !isSUC) {
			return 2;
		}
		if (isSISPresent && isSUC) {
			return 4;
		}
		if (!isSISPresent && isSUC) {
			return 3;
		}
		if (!isSecondary && isRealPrimary && !isSUC) {
			return 0;
		}
		if (isSecondary && !isRealPrimary && !isSUC) {
			return 1;
		}
		return 5;
	}


	public byte[] networkKey;
	/**
	 * The key is loaded or generated lazily on first use and then cached in the field.
	 */
	public byte[] getNetworkKey(ZWaveDev nd) {
		final int methodId = 76;
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 6969, methodId, "get", new Object[0]);
		}

		if (networkKey == null) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 6971, methodId, "Key was null try to read/generate", new Object[0]);
			}

			readOrGenerateNetworkKey(false);
		}

		if (logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 6975, methodId, "Network key is: %s", new Object[]{Util.toHexString(networkKey)});
		}
		return networkKey;
	}

	public ZWaveSerialAPI serialAPI;

	public boolean forceNetworkUpdate = false;
	private ZWaveCtrlAppNIF appNIFCurrent;

	
	void _firmwareUpdate(final int nodeId, final int manufacturerId, final int firmwareId, InputStream fwStream, final FirmwareUpdateListener fwListener) throws Exception {
		final int methodId = 17;

		final ZWaveDev dev = devices[nodeId];
		if (dev == null) {
			throw new IllegalArgumentException("Device not available! Node ID: " + nodeId);
		}

		// The plain command class is tried first and the secure one only as a fallback. If neither
		// is present, the update is refused.
		FirmwareUpdateMetadataInfo fwUpCC = (FirmwareUpdateMetadataInfo) dev.getZWaveDevice().getZWaveCommandClass(122, 0);
		if (fwUpCC == null) {
			fwUpCC = (FirmwareUpdateMetadataInfo) dev.getZWaveDevice().getSecureZWaveCommandClass(122, 0);
			if (fwUpCC == null) {
				throw new UnsupportedOperationException("Firmware Update MD command class not supported! Node ID: " + nodeId);
			}
		}

		final FirmwareUpdateMetadataInfo finalFwUpCC = fwUpCC;

		CCFirmwareUpdateMD.FirmwareMDReport firmwareMD = fwUpCC.getCachedFirmwareMD();
		if (firmwareMD==null) {
			firmwareMD = fwUpCC.getFirmwareMD();
		}
		// A firmware ID of 0 reported by the device accepts any given firmware ID. The
		// manufacturer ID must always match.
		if (firmwareMD.manufacturerId != manufacturerId || (firmwareMD.firmwareId != firmwareId && firmwareMD.firmwareId != 0)) {
			throw new IllegalArgumentException("Given IDs do not match the device or firmware! ManufacturerID: " + firmwareMD.manufacturerId + "(given: " + manufacturerId + "), FirmwareID: " + firmwareMD.firmwareId + "(given: " + firmwareId + ")");
		}

		// placeholder handler while the image is being copied locally
		fwUpdateHandler = new ZWaveCtrlFirmwareUpdateMDHandler() {
			
			public void handleFirmwareUpdateMDStatusReport(ZWaveMessage msg) throws IOException {
			}
			public void handleFirmwareUpdateMDGet(ZWaveMessage msg) throws IOException {
			}
			public int getNodeId() {
				return nodeId;
			}
			public void cancelFirmwareUpdate() {
			}
		};

		if(logger.enabled) {
			logger.trace_debug_new("ZWaveCtrl.java", 7021, methodId, "Will start firmware image copy to local file for node: %d", new Object[]{Integer.valueOf(nodeId)});
		}

		final File fwi;
		// CRC-16-CCITT initial value
		final int[] checksumOut = {7439};

			try {
				fwi = _streamToLocalImageFile(fwStream, manufacturerId, firmwareId, checksumOut, dev);
			} catch (IOException ioe) {
				if(logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7031, methodId, "Firmware image copy FAILED for node: %d", new Object[]{Integer.valueOf(nodeId)});
				}
				fwUpdateHandler = null;
				throw ioe;
			}

			if(logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 7035, methodId, "Firmware image copy OK for node: %d", new Object[]{Integer.valueOf(nodeId)});
			}


		final File fwImage = fwi;
		final int checksum = checksumOut[0];

		fwUpdateHandler = new ZWaveCtrlFirmwareUpdateMDHandler() {
			
			
			private final long fileLen = fwImage.length();

			// Version 1 of the command class carries 42 data bytes per report; every later version
			// carries 40.
			private final int max_bytes = ((finalFwUpCC.getVersion() == 1) ? 42 : 40);
			
			// This is a ceiling division. For example, a 100-byte image with 40-byte chunks gives
			// 100/40 = 2 full chunks plus one partial chunk, so 3 chunks. The file length is cast
			// to int before dividing.
			private final int chunksCount = fileLen % max_bytes > 0 ? (int) fileLen / max_bytes + 1 : (int) fileLen / max_bytes;
			
			private int progress = 0;

			
			public void handleFirmwareUpdateMDGet(ZWaveMessage msg) throws IOException {
				final byte[] data = msg.getParameters();

				// A Get needs at least the count byte and the two chunk-number bytes. Anything
				// shorter is ignored.
				if (data == null || data.length < 3) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7055, methodId, "Firmware Update MD Get with too few parameters, ignoring", new Object[0]);
					}
					return;
				}

				int reportsCount = data[0];

				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7057, methodId, "Total chunks: %d", new Object[]{Integer.valueOf(chunksCount)});
				}

				// The chunk number is 15 bits: the top bit of the second byte is masked off. For
				// example, bytes 0x81 and 0x02 give chunk 0x0102 = 258.
				int chunkNum = (data[1]&0x7F) << 8 | (data[2]&0xFF);
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7060, methodId, "chunkNum: %d", new Object[]{Integer.valueOf(chunkNum)});
				}

				// Chunk numbers are 1-based. A request outside 1..chunksCount is dropped without a
				// reply.
				if (chunkNum < 1 || chunkNum > chunksCount) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7062, methodId, "chunkNum %d out of range, ignoring", new Object[]{Integer.valueOf(chunkNum)});
					}
					return;
				}

				// One Get may ask for several consecutive chunks. The loop stops at the last chunk
				// even if more were requested. The count comes from a signed byte, so a value of
				// zero or an unsigned value above 127 sends nothing.
				while(reportsCount-->0 && chunkNum <= chunksCount) {
					// Every chunk is max_bytes long except the last, which carries the remainder.
					// For example, 100 bytes in 3 chunks of 40 makes the last chunk 100 - 2*40 =
					// 20 bytes.
					final long dataSize = (chunkNum != chunksCount) ? max_bytes : (fileLen - (chunksCount-1)* max_bytes);
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7065, methodId, "dataSize: %d", new Object[]{Long.valueOf(dataSize)});
					}

					if (dataSize > 0) {
						byte[] fwData = new byte[(int) dataSize];

						_fillFirmwareMD(fwData, (chunkNum-1)*max_bytes, fwImage);

						try {
							if (finalFwUpCC.getVersion()==1) {
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 7074, methodId, "reportFirmwareUpdateMD", new Object[0]);
								}
								finalFwUpCC.reportFirmwareUpdateMD(chunkNum==chunksCount, chunkNum, fwData);
							} else {
								if (logger.enabled) {
									logger.trace_debug_new("ZWaveCtrl.java", 7079, methodId, "reportFirmwareUpdateMD_V2", new Object[0]);
								}
								finalFwUpCC.reportFirmwareUpdateMD_V2(chunkNum==chunksCount, chunkNum, fwData);
							}
							if (fwListener!=null) {
								// Progress is an integer percentage. The listener is called only
								// when the value changes, so small chunks do not flood it. For
								// example, chunk 1 of 3 reports 33.
								final int newProgress = chunkNum*100/chunksCount;
								if (progress!=newProgress) {
									fwListener.progressChanged(newProgress);
									progress = newProgress;
								}
							}
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 7091, methodId, "progress: %d %", new Object[]{Integer.valueOf(chunkNum*100/chunksCount)});
							}
						} catch (NoACKIOException noack) {
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 7093, methodId, "reportFirmwareUpdateMD_V1_or_V2 not acknowledged...ignoring..", new Object[0]);
							}
						} catch (ControllerNoACKIOException cnoack) {
							if (logger.enabled) {
								logger.trace_debug_new("ZWaveCtrl.java", 7095, methodId, "reportFirmwareUpdateMD_V1_or_V2 not zwCtrl-acknowledged...ignoring..", new Object[0]);
							}
						}
					} else {
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveCtrl.java", 7098, methodId, "! FYI firmware update... dataSize: %d", new Object[]{Long.valueOf(dataSize)});
						}
					}

					// This sleep paces the reports 35 ms apart. An interrupt is swallowed, and the
					// loop continues with the next chunk.
					try {Thread.sleep(35);} catch (InterruptedException e) {} 							chunkNum++;
				}
			}

			
			public int getNodeId() {
				return nodeId;
			}

			
			// Cancelling tells the listener first, then clears the running flag. A failure to
			// clear the flag is only logged, so the local image is still deleted.
			public void cancelFirmwareUpdate() {
				if (fwListener!=null) {
					fwListener.statusChanged(8, null);
				}
				try {
					DataSource.clearFirmwareUpdateRunning(homeId, nodeId);
				} catch (IOException ioe) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveCtrl.java", 7121, methodId, ioe, "", new Object[0]);
					}
				}
				_cleanLocalImageFile(manufacturerId, firmwareId);
			}

			
			// The running flag and the local image are cleared before the status is examined, so
			// every outcome, success or error, cleans up.
			public void handleFirmwareUpdateMDStatusReport(ZWaveMessage msg) throws IOException {
				final int status = msg.getParameters()[0] & 0xFF;
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveCtrl.java", 7129, methodId, "Status: %d", new Object[]{Integer.valueOf(status)});
				}

				DataSource.clearFirmwareUpdateRunning(homeId, nodeId);

				_cleanLocalImageFile(manufacturerId, firmwareId);

				switch (status) {
				case 1: {
					final IOException ioe = new IOException("The device was unable to receive the requested firmware data.");
					if (fwListener!=null) {
						fwListener.statusChanged(6, ioe);
					}
					throw ioe;
				}
				// Status 255 means success. The node's stored data is dropped and the device is
				// re-read, because the new firmware may report different information.
				case 255:
					if (fwListener!=null) {
						fwListener.statusChanged(2, null);
					}
					final ZWaveDev dev = devices[nodeId];
					if (dev!=null) {
						DataSource.cleanNode(nodeId);
						_reinitDevice(nodeId);
					}
					return;
				case 0: {
					final IOException ioe = new IOException("The device was unable to receive the requested firmware data without checksum error.");
					if (fwListener!=null) {
						fwListener.statusChanged(5, ioe);
					}
					throw ioe;
				}
				default: {
					final IOException ioe = new IOException("The device was unable complete firmware update. Unknown Error: " + status );
					if (fwListener!=null) {
						fwListener.statusChanged(7, ioe);
					}
					throw ioe;
				}
				}

			}
		};

		// Only status 255 starts the transfer and marks the update as running. Every other status
		// clears the handler and deletes the local image. It then reports to the listener if there
		// is one, and otherwise throws.
		final int status = fwUpCC.getFirmwareUpdateMDRequest(manufacturerId, firmwareId, checksum);
		switch (status) {
		case 255: {
			if (fwListener!=null) {
				fwListener.statusChanged(1, null);
			}
			DataSource.storeFirmwareUpdateRunning(homeId, nodeId);
			break;
		}
		case 0: {
			fwUpdateHandler = null;
			final Exception ex = new IllegalStateException("The Manufacturer ID and/or Firmware ID fields are invalid. The firmware update will not be initiated.");
			_cleanLocalImageFile(manufacturerId, firmwareId);
			if (fwListener!=null) {
				fwListener.statusChanged(3, ex);
			} else {
				throw ex;
			}
			break;
		}
		case 1: {
			fwUpdateHandler = null;
			_cleanLocalImageFile(manufacturerId, firmwareId);
			final Exception ex = new IllegalStateException(
					" The Manufacturer ID and Firmware ID fields are valid but Firmware Update mode was not armed in " +
					"the device before the Firmware Update Meta Data Request Get message was issued. The firmware " +
					"update will not be initiated."
			);
			if (fwListener!=null) {
				fwListener.statusChanged(4, ex);
			} else {
				throw ex;
			}
			break;
		}
		default: {
			fwUpdateHandler = null;
			_cleanLocalImageFile(manufacturerId, firmwareId);
			final Exception ex = new IllegalStateException("Device will not start firmware update for Unknown reason!" + status);
			if (fwListener!=null) {
				fwListener.statusChanged(7, ex);
			} else {
				throw ex;
			}
		}
		}


		// without a listener, block until the update finishes or times out
		if (fwListener == null && fwUpdateException == null) {
			synchronized (_fwUpdateLock) {
				try {
					_fwUpdateLock.wait(20*60*1000);
				} catch (InterruptedException ie) {
				}
			}
			fwUpdateHandler = null;
		}

		// The stored exception is cleared before it is rethrown, so the next update does not see a
		// stale failure.
		if (fwListener == null && fwUpdateException != null) {
			final Exception tmpExc = fwUpdateException;
			fwUpdateException = null;
			throw new IOException(tmpExc);
		}
	}
	final private Object _fwUpdateLock = new Object();

	
	/**
	 * The old device is announced as removed (event 2) before the array slot is replaced, and the
	 * new one is then announced as added (event 1). Auto-route is switched on only for the
	 * re-interview. The finally block switches it back only if this call enabled it, and event
	 * 2062 fires even when the update throws.
	 */
	void _reinitDevice(int nodeId) {
		final int methodId = 26;
		final ZWaveDev newDev = getNodeProtocolInfo(nodeId);
		if (newDev!=null) {
			sender.fireEvent(2, ZWaveCtrl.this, devices[nodeId]);
			devices[nodeId] = newDev;
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 7270, methodId, "Node %d is now available", new Object[]{Integer.valueOf(nodeId)});
			}
			logger.trace_info_new("ZWaveCtrl.java", 7272, methodId, "Node with id %d unregistered and registered again after device update.", new Object[]{nodeId});
			sender.fireEvent(1, ZWaveCtrl.this, newDev);
			boolean enabledAutoRoute = _enableAutoRoute(newDev.nodeId, true);
			try {
				sender.fireEvent(2061, ZWaveCtrl.this, newDev);

				newDev.resetFailedCounters();
				clearWunmiSent(nodeId);
				newDev.updateInfo(newDev.basicType, newDev.genericClass, newDev.specificClass, (newDev.nifClasses != null) ? newDev.nifClasses : newDev.classes, newDev.controlled);
			} finally {
				if(enabledAutoRoute) {
					_enableAutoRoute(newDev.nodeId, false);
				}
				sender.fireEvent(2062, ZWaveCtrl.this, newDev);
			}
		} else {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveCtrl.java", 7301, methodId, " getNodeProtocolInfo for node %d failed! Force network update!", new Object[]{Integer.valueOf(nodeId)});
			}
			forceNetworkUpdate = true;
		}
	}

	
	private void _cleanLocalImageFile(int manufId, int fwId) {
		final int methodId = 10;

		// This name must match the one in _streamToLocalImageFile. An image for the same
		// manufacturer and firmware IDs overwrites or deletes the same file.
		final String fileNamePattern = "fwupmd-" + manufId + "-" + fwId;

		final File fwFile;
		if (dataFile != null) {
			fwFile = new File(dataFile.getAbsolutePath() + File.separatorChar + fileNamePattern);
		} else {
			fwFile = new File(fileNamePattern);
		}

		if (fwFile.exists()) {
			fwFile.delete();
		}
	}

	
	/**
	 * The image is written to disk and the CRC is computed in a single pass over the stream. Both
	 * the input stream and the file stream are closed even if a read or write fails.
	 */
	private File _streamToLocalImageFile(InputStream fwStream, int manufId, int fwId, int[] checksumOut, ZWaveDev dev) throws IOException {
		final int methodId = 43;
		final String fileNamePattern = "fwupmd-" + manufId + "-" + fwId;

		final File fwFile;
		if (dataFile != null) {
			fwFile = new File(dataFile.getAbsolutePath() + File.separatorChar + fileNamePattern);
		} else {
			fwFile = new File(fileNamePattern);
		}

		FileOutputStream fos = new FileOutputStream(fwFile);

		byte[] buf = new byte[2048];

		try {
			int len = 0;
			while ((len = fwStream.read(buf)) != -1) {
				fos.write(buf, 0, len);
				for (int i=0; i<len; i++) {
					checksumOut[0] = CRC16EncapInfo.crc16ccitt(checksumOut[0], 0x1021, buf[i]);
				}
			}
		} finally {
			try {fwStream.close();} finally {fos.close();}
		}

		return fwFile;
	}

	protected void _fillFirmwareMD(byte[] data, int offset, File fwImage) throws IOException {
		final int methodId = 16;
		final FileInputStream fis = new FileInputStream(fwImage);

		try {
			fis.skip(offset);
			fis.read(data);
		} finally {
			fis.close();
		}
	}

	
	/**
	 * This uses the same start value and polynomial as the streaming CRC in
	 * _streamToLocalImageFile, so both give the same result for the same bytes.
	 */
	private int _calculateChecksum(File file) throws IOException {
		final int methodId = 5;
		final FileInputStream fis = new FileInputStream(file);
		int checksum = 0x1D0F;
		try {
			int r = 0;
			while ((r = fis.read()) != -1) {
				checksum = CRC16EncapInfo.crc16ccitt(checksum, 0x1021, (byte) r);
			}
		} finally {
			fis.close();
		}

		return checksum;
	}

	/**
	 * The given NIF is stored first, because the -1/null arguments carry no data of their own.
	 */
	void _setApplicationNodeInfo(ZWaveCtrlAppNIF appNIF) throws IOException {
		final int methodId = 37;
		this.appNIFCurrent = appNIF;
		_setApplicationNodeInfo(-1, -1, null, null, null, null);
	}

	void _setDefaultApplicationNodeInfo() throws IOException {
		final int methodId = 38;
		_setApplicationNodeInfo(-1, -1, null, null, null, null);
	}
}
