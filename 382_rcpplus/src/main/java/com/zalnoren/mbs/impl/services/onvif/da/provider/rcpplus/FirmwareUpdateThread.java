/*
 * Downloads a firmware file, either from a local file URL or through the cache service, and sends
 * it to a device as a multipart/form-data HTTP POST, reporting progress and the result through the
 * FirmwareUpdateDC callbacks. run() drives the sequence: download, an empty GET to the upload
 * path, the start of upload-progress polling, and then the upload itself. Timers registered with
 * DeviceItemsProvider call back into timer(), which re-arms either download-percentage polling or
 * upload-progress polling for as long as running is true. stop() is the shared teardown, and every
 * step checks running, so a stop from another thread ends the work at the next check.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.cache.Cache;
import com.zalnoren.mbs.services.onvif.cache.CacheResource;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class FirmwareUpdateThread implements Runnable, TimerListener {
	private static final String CR_LF = "\r\n";
	private static final String CANNOT_GET_DIGEST_PARAMS = "Error trying to get authentication digest parameters from: ";
	private static final String CANNOT_CHECK_FIRMWARE_STATUS = "Error trying to check firmware status for: ";
	private static final String CANNOT_UPLOAD_FIRMWARE_FILE = "Error trying to upload firmware file to: ";
	private static final String CANNOT_DOWNLOAD_FIRMWARE_FILE = "Error trying to download firmware file from: ";
	private static final String UPLOAD_STOPPED = "Firmware upload was stopped";
	private static final String DOWNLOAD_STOPPED = "Firmware download was stopped";
	private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=\"upload\"; filename=\"";
	private static final String CONTENT_OCTET_STREAM = "Content-Type: application/octet-stream";
	private static final String SINGLE_QUOTE = "\"";
	private static final String DOUBLE_DASH = "--";
	private static final String UTF_8 = "UTF-8";
	private static final String DOWNLOAD_CANCELLED = "Download process is cancelled.";
	private static final String CACHE_SERVICE_NOT_AVAILABLE = "Cache Service is not available." + " Either start"
			+ " the Cache Service" + " or download the file manually and provide link" + " from the local storage.";

	/**
	 * Set to true by the constructor and cleared only by stop(), never set back to true, so an
	 * instance performs at most one update.
	 */
	private boolean running;
	private OnvifDevice onvifDevice;
	private FirmwareUpdateDC firmwareUpdateImpl;
	private String fileURL;
	private String uploadPath;
	private Cache cache;
	private String fileName;
	/**
	 * Holds the firmware bytes from download() until the upload consumes them; stop() closes it.
	 */
	private InputStream inputStream;
	/**
	 * Set only on the cache path; the download-percentage timer reads its progress and stop()
	 * closes it.
	 */
	private CacheResource cacheFile;
	/**
	 * Kept in a field so stop() can disconnect the connection while run() is blocked inside the
	 * upload.
	 */
	private HttpURLConnection uploadConnection;
	private OutputStream uploadStream;
	private OnvifDeviceSpi device;
	/**
	 * Fetched in run() and reused by cancel(); if cancel() runs before run(), it is still null and
	 * no status is reported.
	 */
	private HomeDeviceAdminSpi hdaSpi;

	public FirmwareUpdateThread(String fileURL, OnvifDevice onvifDevice,
			FirmwareUpdateDC firmwareUpdate, Cache cache, OnvifDeviceSpi device) {
		this.onvifDevice = onvifDevice;
		this.fileURL = fileURL;
		this.firmwareUpdateImpl = firmwareUpdate;
		this.device = device;
		this.cache = cache;
		this.running = true;
		
		// The path is relative and is later handed to ConnectionService.open; the system property
		// overrides the default.
		this.uploadPath = System.getProperty("mbs.onvif.firmware.upload.path", "/upload.htm");
	}

	@Override
	public void run() {
		
		Log.info("RCP+ Firmware Update started. Device information: "
				+ "deviceAddress={}, firmwareVersion={}",
				onvifDevice.getAddress(), onvifDevice.getFirmwareVersion());

		this.inputStream = null;

		// Report the status change to the home device admin
		hdaSpi = device.getHomeDeviceAdminSpi();
		if (hdaSpi != null) {
			hdaSpi.homeDeviceStatusChanged(device,
					8, null, true);
		}

		try {
			// If the update was stopped before start, inputStream and fileName stay null; every
			// later step also checks running, so nothing further is sent.
			if (running) {
				this.inputStream = this.download(this.fileURL);
				// urlTofileName throws for a bad last path segment even after the stream is open;
				// that lands in the catch below as a download failure, and stop() closes the
				// stream.
				this.fileName = urlTofileName(new URL(this.fileURL));
			} else {
				Log.debug(UPLOAD_STOPPED);
			}
		} catch (Exception e) {
			// Any download failure is reported with progress 0 and code -1, resources are
			// released, status 2 goes to the admin, and the upload phase is skipped.
			Log.error(CANNOT_DOWNLOAD_FIRMWARE_FILE + this.fileURL, e);
			this.firmwareUpdateImpl.notifyFinished(this.fileURL, 0, -1,
					CANNOT_DOWNLOAD_FIRMWARE_FILE + this.fileURL, e);
			this.stop();
			if (hdaSpi != null) {
				hdaSpi.homeDeviceStatusChanged(device,
						2, null, true);
			}
			return;
		}

		if (hdaSpi != null) {
			hdaSpi.homeDeviceStatusChanged(device,
					108, null, true);
		}
		// This finally block reports status 102 whenever the download phase succeeded, whatever
		// happens during the upload.
		try {
			if (running) {
				try {
					// The response is only logged; the failure message names this call as fetching
					// the digest authentication parameters. A failure stops the update, so the
					// next block is skipped.
					this.doEmptyRequest(this.uploadPath);
				} catch (Exception e) {
					Log.error(CANNOT_GET_DIGEST_PARAMS + this.uploadPath, e);
					this.firmwareUpdateImpl.notifyFinished(this.fileURL, 0, -1,
							CANNOT_GET_DIGEST_PARAMS + this.uploadPath, e);
					this.stop();
				}
			} else {
				Log.debug(UPLOAD_STOPPED);
			}

			if (running) {
				try {
					// Polling starts before the blocking upload on this thread, so the timer
					// thread can report progress while bytes are being written.
					this.checkFWStatusAndStartTimer();
					this.doRequestFileUpload(this.inputStream, this.fileName,
							this.uploadPath);
				} catch (Exception e) {
					Log.error(CANNOT_UPLOAD_FIRMWARE_FILE + this.uploadPath, e);
					this.firmwareUpdateImpl.notifyFinished(this.fileURL, 0, -1,
							CANNOT_UPLOAD_FIRMWARE_FILE + this.uploadPath, e);
				} finally {
					// Runs on success as well, removing the timers and closing the streams after
					// notifyFinished has already been called.
					this.stop();
				}
			} else {
				Log.debug(UPLOAD_STOPPED);
			}
		} finally {
			if (hdaSpi != null) {
				hdaSpi.homeDeviceStatusChanged(device,
						102, null, true);
			}
		}
	}

	/**
	 * Only the "file" protocol counts as local; a malformed string throws MalformedURLException.
	 */
	private boolean isLocalFile(String urlStr) throws MalformedURLException {
		URL url = new URL(urlStr);
		return (url.getProtocol()).equals("file");
	}

	/**
	 * Downloads a file from a URL
	 * 
	 * @param urlStr
	 *            URL of the file to be downloaded
	 * @throws IOException
	 */
	private InputStream download(String urlStr) throws IOException {

		Log.debug("Firmware file downloading from {}", urlStr);
		this.firmwareUpdateImpl.updateDownloadPercentage((byte) 0);
		this.inputStream = null;

		URL url = new URL(this.fileURL);

		// If file is from local storage, return the stream
		if (this.isLocalFile(urlStr)) {
			try {
				// The local path converts the URL to a URI and then to a File; no timer is used,
				// so the reported percentage stays at the 0 set above.
				this.inputStream = new FileInputStream(new File(url.toURI()));
				return this.inputStream;
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL " + this.fileURL, e);
			}
		}

		// if not local file, download via CACHE SERVICE
		if (this.cache != null) {
			try {
				cacheFile = this.cache.get(url);
				// While asStream() blocks until the download finishes, this timer forwards the
				// resource's progress every DEFAULT_TIMER_INTERVAL_MILLIS.
				DeviceItemsProvider.registerTimer(this, TimersUtil.DEFAULT_TIMER_INTERVAL_MILLIS,
						TimersUtil.FW_DOWNLOAD_STATUS_TIMER,
						0);

				// Returns a stream for reading after the file is downloaded.
				this.inputStream = cacheFile.asStream();

				// Skipped when asStream() throws; in that case the timer stays registered until
				// stop() removes it.
				DeviceItemsProvider.unregisterTimer(this, TimersUtil.FW_DOWNLOAD_STATUS_TIMER);
			} catch (IOException e) {
				// A cancelled download is not reported as an error
				if (e.getMessage().equals(DOWNLOAD_CANCELLED)) {
					// Do nothing
				} else {
					Log.error(
							"Firmware Update of {}, ERROR from Download Cache: "
									+ e.getMessage(),
							this.onvifDevice.getID());
					// run() catches this and reports it as a download failure.
					throw new IOException("ERROR from Download Cache: "
							+ e.getMessage());
				}
			}
			// A stop during the download yields null here; run() then skips the upload because
			// running is false.
			if (isRunning()) {
				this.firmwareUpdateImpl.updateDownloadPercentage((byte) 100);
				return this.inputStream;
			} else {
				Log.debug(DOWNLOAD_STOPPED);
				return null;
			}
		} else {
			Log.error(CACHE_SERVICE_NOT_AVAILABLE);
			throw new IOException(CACHE_SERVICE_NOT_AVAILABLE);
		}
	}

	/**
	 * Issues a plain GET with no body and only logs the response, so any status code counts as
	 * success; only an exception signals failure.
	 */
	private void doEmptyRequest(String uploadPath) throws IOException,
			OnvifException {
		Log.debug("FirmwareUpload check with empty request to {}", uploadPath);

		ConnectionService conServ = this.onvifDevice
				.getService(ConnectionService.class);
		HttpURLConnection httpConnection = (HttpURLConnection) conServ
				.open(uploadPath);
		// Set request method to GET method
		httpConnection.setRequestMethod("GET");
		httpConnection.setDoOutput(true);
		httpConnection.connect();
		int responseCode = httpConnection.getResponseCode();
		String responseMessage = httpConnection.getResponseMessage();
		Log.debug("Empty request to get authentiation details for "
				+ "device: {}, responseCode: {}, responseMessage: {}",
				onvifDevice.getAddress(), responseCode, responseMessage);
	}

	/**
	 * Upload file to the server through HTTP
	 * 
	 * @param fileName
	 *            url name of the file
	 * @throws IOException
	 */
	void doRequestFileUpload(InputStream inputStream, String fileName,
			String uploadPath) throws IOException, OnvifException {
		
		// A null stream means the download produced nothing; run() reports this as an upload
		// failure.
		if (inputStream == null) {
			throw new IOException("Firmware file is not downloaded from Cache "
					+ "or not present locally: " + this.fileURL);
		}
		Log.debug("Firmware file uploading to {} from {} ", uploadPath,
				this.fileURL);

		ConnectionService conServ = this.onvifDevice
				.getService(ConnectionService.class);

		HttpURLConnection httpConnection = (HttpURLConnection) conServ.open(uploadPath);
		// Set request method to POST method
		this.uploadConnection = httpConnection;
		httpConnection.setRequestMethod("POST");
		httpConnection.setDoOutput(true);

		// Send the firmware file as multipart/form-data
		this.constructMultipartFormData(inputStream, fileName, httpConnection);
		// Stopped while uploading, return without connecting
		if (!running) {
			return;
		}
		// getOutputStream() has already connected, so this call adds nothing; getResponseCode()
		// then blocks until the device answers.
		httpConnection.connect();

		int responseCode = httpConnection.getResponseCode();
		String responseMessage = httpConnection.getResponseMessage();
		// Only 200 counts as success; any other code, such as 401, is reported with progress 0,
		// that code and the response message.
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			Log.info("Firmware file was send successfully to: {}",
					this.onvifDevice.getAddress());
			this.firmwareUpdateImpl.notifyFinished(this.fileURL, 100,
					responseCode, null, null);
			break;
		default:
			Log.error("Error trying to send firmware file, reason: {}",
					responseMessage);
			InputStream stream = httpConnection.getErrorStream();
			// The response may have no error body
			if (stream != null) {
				StringBuilder httpBody = readStream(stream);
				String errorMessage = httpBody.toString();
				Log.debug("Firmware file was not send, error message: {}",
						errorMessage);
			}
			this.firmwareUpdateImpl.notifyFinished(this.fileURL, 0,
					responseCode, responseMessage, null);
			break;
		}
	}

	/*
	 * Checks upload status periodically
	 */
	private void checkFWStatusAndStartTimer() {
		// Each tick reads the progress once and registers the timer again, so polling continues as
		// a chain until running turns false or a read fails; a failure stops the whole update.
		boolean hasError = false;
		if (running) {
			try {
				this.firmwareUpdateImpl.readUploadProgress();
			} catch (IOException | OnvifException e) {
				Log.error("Cannot check firmware update status", e);
				hasError = true;
				this.firmwareUpdateImpl.notifyFinished(this.fileURL, 0, -1,
						CANNOT_CHECK_FIRMWARE_STATUS + this.fileURL, e);
				this.stop();
			}
			if (running && !hasError) {
				DeviceItemsProvider.registerTimer(this,
						TimersUtil.DEFAULT_TIMER_INTERVAL_MILLIS,
						TimersUtil.FW_UPLOAD_STATUS_TIMER,
						0);
			}
		}
	}

	// Checks download percentage
	private void checkDownloadPercentageAndStartTimer() {
		if (running) {
			// Forwards the cache resource's progress value, cast to a byte, and then re-arms the
			// download timer.
			this.firmwareUpdateImpl.updateDownloadPercentage((byte) this.cacheFile
					.progress());
			DeviceItemsProvider.registerTimer(this, TimersUtil.DEFAULT_TIMER_INTERVAL_MILLIS,
					TimersUtil.FW_DOWNLOAD_STATUS_TIMER,
					0);
		}
	}

	/**
	 * Executes task on timer event.
	 * 
	 * @param timerID
	 *            The identifier of the fired timer event. Generated during the
	 *            registration of the timer.
	 */
	@Override
	public void timer(int timerID) {
		// Both checks re-test running, so a tick that fires after stop() does nothing.
		if (running && (timerID == TimersUtil.FW_UPLOAD_STATUS_TIMER)) {
			this.checkFWStatusAndStartTimer();
		}
		if (running && (timerID == TimersUtil.FW_DOWNLOAD_STATUS_TIMER)) {
			this.checkDownloadPercentageAndStartTimer();
		}
	};

	private void constructMultipartFormData(InputStream inputStream,
			String fileName, HttpURLConnection httpConnection)
					throws IOException {
		// available() is taken as the file length. Fixed-length streaming needs the exact body
		// size, so this count must match the number of bytes the loop below writes.
		int fileLength = inputStream.available();
		Log.debug("Constructing multipart/form-data...");
		Log.debug("Using content len from the file inputStream available bytes: " + fileLength);
		Log.debug("Using FileName for constructing Content Disposition: " + fileName);
		
		httpConnection.setRequestProperty(
				"Content-Length", "" + fileLength);

		// Boundary derived from the current time
		String boundary = Long.toHexString(System.currentTimeMillis());
		httpConnection.setRequestProperty("Content-Type",
				"multipart/form-data" + "; boundary=" + boundary);

		// For boundary "ff" and file name "a.bin", the framing comes to 6 + 65 + 42 + 2 + 8 = 123
		// bytes, so the fixed length is 123 plus fileLength.
		StringBuilder contentToWrite = this.getContentToWrite(boundary,
				fileName);

		// This will setup fixed length streaming
		{
			httpConnection.setFixedLengthStreamingMode(contentToWrite.toString()
					.getBytes(UTF_8).length
					+ (long) fileLength);
		}
		OutputStream outputStream = httpConnection.getOutputStream();
		this.uploadStream = outputStream;
		// The writer and the raw stream share outputStream, and each text part is flushed before
		// raw bytes follow, which keeps the parts in order.
		PrintWriter printWriter = new PrintWriter(
				new OutputStreamWriter(outputStream, UTF_8), true);
		// Write the part header of the file.
		printWriter.append(DOUBLE_DASH + boundary).append(CR_LF);
		printWriter
		.append(CONTENT_DISPOSITION + fileName + SINGLE_QUOTE)
		.append(CR_LF);
		printWriter.append(CONTENT_OCTET_STREAM).append(CR_LF)
		.append(CR_LF);
		printWriter.flush();
		byte[] bufferRead = new byte[8 * 1024];
		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(
				inputStream)) {
				int readedChar = 0;
				// running is checked before each chunk of up to 8 KiB; stop() also closes
				// uploadStream, so a write that is blocked fails as well.
				while ((readedChar = bufferedInputStream.read(bufferRead)) != -1) {
					// Flush output buffer at every write
					if (!running) {
						throw new IOException(
								"Uploading the firmware file was interrupted...");
					}
					outputStream
					.write(bufferRead, 0, (char) readedChar); // Write
					// file
					outputStream.flush();
				}
				// The CRLF and the closing boundary with trailing dashes must match the last two
				// appends in getContentToWrite.
				printWriter.append(CR_LF).flush(); // Write \r\n
				// at end
				// of file
				// contents.
				printWriter.append(DOUBLE_DASH + boundary + DOUBLE_DASH)
				.append(CR_LF).flush();
				
			}
	}

	/**
	 * Builds every byte written around the file content, used only for its length; any change here
	 * must be matched in constructMultipartFormData, or the fixed-length count breaks.
	 */
	private StringBuilder getContentToWrite(String boundary, String fileName) {
		StringBuilder sb = new StringBuilder();
		sb.append(DOUBLE_DASH + boundary).append(CR_LF);
		sb.append(CONTENT_DISPOSITION + fileName + SINGLE_QUOTE).append(CR_LF);
		sb.append(CONTENT_OCTET_STREAM).append(CR_LF).append(CR_LF);
		sb.append(CR_LF); // end of file contents
		sb.append(DOUBLE_DASH + boundary + DOUBLE_DASH).append(CR_LF);
		return sb;
	}

	/**
	 * Reads the whole stream as UTF-8 text in chunks of up to 64K chars until end of stream, then
	 * closes it.
	 */
	private static StringBuilder readStream(InputStream in) throws IOException {
		StringBuilder str = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(in, UTF_8))) {
				final int buffSize = 64 * 1024;
				char[] buff = new char[buffSize];
				int read;

				int available = buffSize;
				while ((read = reader.read(buff, 0, available)) > 0) {
					str.append(buff, 0, read);
				}
		}
		return str;
	}

	/**
	 * The running guard makes repeat calls return at once. The method is called from run() and
	 * from cancel(), possibly on another thread, and releases the output stream, the connection,
	 * the input, the cache resource and both timers.
	 */
	public void stop() {
		if (!this.running) {
			return;
		}
		Log.info("FirmwareUpdate stopping for device " + onvifDevice.getID()
		+ " ...");
		this.running = false;
		if (this.uploadStream != null) {
			try {
				this.uploadStream.close();
			} catch (IOException e) {
				Log.debug(
						"Firmware Update of {}, Cannot close upload output stream, reason: "
								+ e.getMessage(), this.onvifDevice.getID());
			}
			this.uploadStream = null;
		}
		if (this.uploadConnection != null) {
			this.uploadConnection.disconnect();
			this.uploadConnection = null;
		}
		if (this.inputStream != null) {
			Log.info(this.onvifDevice.getID()
					+ " Closing the File InputStream...");
			try {
				this.inputStream.close();
			} catch (IOException e) {
				Log.error("Error trying to close the File InputStream.", e);
			}
		}
		// Releases the cache resource obtained in download().
		if (this.cacheFile != null) {
			Log.info(this.onvifDevice.getID() + " Releasing file...");
			this.cacheFile.close();
		}
		// Both timers are removed regardless of which one is active.
		DeviceItemsProvider.unregisterTimer(this, TimersUtil.FW_UPLOAD_STATUS_TIMER);
		DeviceItemsProvider.unregisterTimer(this, TimersUtil.FW_DOWNLOAD_STATUS_TIMER);
	}

	public boolean isRunning() {
		return this.running;
	}

	public static String urlTofileName(URL url) throws IOException {
		String path = url.getPath();
		int index = path.lastIndexOf('/');
		if (index != -1) {
			path = path.substring(index + 1);
			if (!path.contains(".") || path.length() < 3) {
				throw new IOException(
						"Fetched file name from the URL is not valid: " + path);
			}
		} else {
			throw new IOException("URL does not contain a valid file name.");
		}
		Log.debug("URL->File name = " + path);
		return path;
	}

	/**
	 * Tears down like stop() and then reports status 2, the same code run() sends on a download
	 * failure.
	 */
	public void cancel() {
		this.stop();
		if (hdaSpi != null) {
			hdaSpi.homeDeviceStatusChanged(device,
					2, null, true);
		}
	}

}
