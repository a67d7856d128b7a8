/*
 * Firmware update item for one ONVIF device, driven by RCP+ requests over the device's connection
 * service. start records a PENDING status under the lock, announces it and hands a
 * FirmwareUpdateThread, given this object, to the thread pool. The public methods
 * updateDownloadPercentage, readUploadProgress and notifyFinished each replace the status and
 * publish it as the "status" property. Total progress is split so that the download stage covers
 * 0–50 and the camera's upload stage, read from status codes in an RCP+ XML reply, covers 50–100.
 * cancel calls cancel on the thread and deinitialize calls stop on it.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateState;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the {@link FirmwareUpdate} Device Class Object (DCO).
 */
public class FirmwareUpdateDC extends AbstractItem implements FirmwareUpdate {
  
  private final static String PROPERTIES[] = {"status"};
  private final static String OPERATIONS[] = {"start", "cancel"};

  /**
   * Error codes placed in each status: zero for pending, running and HTTP 200, otherwise offsets,
   * 2000 plus a camera status code or 3000 plus an HTTP response code.
   */
  private static final int ERROR_CODE_CANCELED = -1;
  private static final int ERROR_CODE_PENDING = 0;
  private static final int ERROR_CODE_RUNNING = 0;
  private static final int ERROR_CODE_IOEXCEPTION = 1001;
  private static final int ERROR_CODE_CAMERA_ERROR_STATUS = 2000;   
  private static final int ERROR_CODE_HTTP_OK_200 = 0;
  private static final int ERROR_CODE_HTTP_ERROR_CODE = 3000;   

  /**
   * Returned as is from getAttributes; the constructor fills it once with service, extension and
   * firmware version entries.
   */
  private final HashMap<String, String> attributes;
  private final HashSet<String> tags;
  private OnvifDevice onvifDevice;
  ThreadPoolManager threadPoolManager;
  private final Lock lock = new ReentrantLock();
  /**
   * Null until the first start; start and cancel use its state to decide whether to act.
   */
  private FirmwareUpdateStatus status = null;
  private String currentFileUrl;
  /**
   * Set by startThread and replaced on every start; cancel and deinitialize act only on the latest
   * one.
   */
  private FirmwareUpdateThread firmwareUpdateThread;
  private DeviceItemsProvider provider;

  public FirmwareUpdateDC(OnvifDevice onvifDevice, ThreadPoolManager threadPoolManager, DeviceItemsProvider provider) {
    super(FirmwareUpdate.class.getName(), PROPERTIES, OPERATIONS, "RcpPlus");
    this.attributes = new HashMap<>();
    this.tags = new HashSet<>();
    this.onvifDevice = onvifDevice;
    this.threadPoolManager = threadPoolManager;
    this.provider = provider;
    attributes.put("onvif.service", "Device Service");
    attributes.put("onvif.extension", "RCP+");
    attributes.put("firmware.version", onvifDevice.getFirmwareVersion());
  }

  @Override
  public void setDeviceSpi(OnvifDeviceSpi hd) {
    // The super call comes first so that hd is set; the current firmware version is then pushed as
    // a device property on the new SPI.
    super.setDeviceSpi(hd);
    
    // create event representing the current firmware.version
    Map<String, String> props = new HashMap<>();
    props.put("firmware.version", onvifDevice.getFirmwareVersion());
    hd.homeDevicePropertiesChanged(props);
  }
  
  @Override
  public Map<String, ?> getAttributes() {
    return attributes;
  }

  @Override
  public Set<String> getTags() {
    return tags;
  }

  @Override
  public FirmwareUpdateStatus getStatus() throws IOException {
    return status;
  }

  // /////////////////////////////////////////////
  // FirmwareUpdate thread notification methods
  // /////////////////////////////////////////////

  /**
   * Sets the download percentage for the download stage of the firmware update.
   * 
   * @param downloadPercentage - the FW download percentage integer 0-100
   */
  public void updateDownloadPercentage(byte downloadPercentage) {

    FirmwareUpdateStatus newStatus;
    // A value outside 0..100 yields a FAILED status with error 1001 rather than throwing.
    if(downloadPercentage < 0 || downloadPercentage > 100) {
      String errorMessage = "Invalid download percentage: " + downloadPercentage;  
      Log.error(errorMessage, new Exception(errorMessage));
      newStatus = new FirmwareUpdateStatus(this.currentFileUrl, FirmwareUpdateState.FAILED, downloadPercentage, ERROR_CODE_IOEXCEPTION, errorMessage);
    } else {
      // The download stage maps onto 0..50; for example, 80 becomes 40.
      byte totalPercentage = convertProgressPercentage(downloadPercentage, false);
      newStatus = createProgress(totalPercentage);
    }

    // Written without taking the lock, unlike in start, cancel and notifyFinished.
    this.status = newStatus;
    propertyStatusChanged(newStatus);
  }

  /**
   * Read the upload progress and update DCO status.
   */
  public void readUploadProgress() throws IOException, OnvifException {
    Log.debug("FirmwareUpdate status check for {}", onvifDevice.getID());

    ArrayList<Integer> codes = readFWStatus();

    // Codes are ignored unless an update is PENDING or RUNNING, so a reply arriving after cancel
    // or finish does not overwrite the final status.
    boolean running =
        status != null && (status.getState() == FirmwareUpdateState.RUNNING ||
            status.getState() == FirmwareUpdateState.PENDING);

    if (running && !codes.isEmpty()) {
      FirmwareUpdateStatus newStatus;
      // Only the last code in the reply counts.
      Integer lastCode = codes.get(codes.size() - 1);

      // Codes 1..100 are taken as upload progress; for example, 60 becomes 50 + 30 = 80. Any other
      // code, such as 0 or 149, becomes a FAILED status.
      if(lastCode >= 1 && lastCode <= 100) {
        byte uploadPercentage = convertProgressPercentage(lastCode.byteValue(), true);
        newStatus = createProgress(uploadPercentage);
      } else {
        newStatus = createStatusFromCode(lastCode.intValue());
      }
      
      this.status = newStatus;
      propertyStatusChanged(newStatus);
    }
  }

  /**
   * Converts a stage progress percentage (0-100) to the total progress percentage (0-100). The
   * stage value is halved; the download stage covers 0-50 and the upload stage adds an offset of
   * 50.
   * 
   * @return the value of the total FW download and installation progress percentage
   * @param upload if <code>true</code> upload stage is implied, else download stage.
   */
  public static byte convertProgressPercentage(final byte progressPercentage, final boolean upload) {
	  // Integer division truncates, so 45 gives 22; inputs of 0..100 give a result within 0..100,
	  // well inside the byte range.
	  byte half = (byte) (progressPercentage / 2);
    byte offset = (byte) (upload ? 50 : 0);
    return (byte) (offset + half);
  }

  /**
   * Each progress status carries the URL of the current update and no error message.
   */
  private FirmwareUpdateStatus createProgress(byte fwProgressPercentage) {
    return new FirmwareUpdateStatus(currentFileUrl, FirmwareUpdateState.RUNNING, fwProgressPercentage, 
        ERROR_CODE_RUNNING, null);
  }

  /**
   * Every code, listed or not, gives FAILED; the error code is 2000 plus the camera code, so 149
   * becomes 2149.
   */
  private FirmwareUpdateStatus createStatusFromCode(int fwStatusCode) {
    FirmwareUpdateState fwState;
    switch (fwStatusCode) {
      case 100:
        fwState = FirmwareUpdateState.FAILED;
        break;

      case 149:
        fwState = FirmwareUpdateState.FAILED;
        break;

      default:
        fwState = FirmwareUpdateState.FAILED;
        break;
    }

    return new FirmwareUpdateStatus(currentFileUrl, fwState, (byte) 0, 
        ERROR_CODE_CAMERA_ERROR_STATUS + fwStatusCode, "Camera FW Status: " + fwState);
  }

  protected ArrayList<Integer> readFWStatus() throws IOException, OnvifException {
    // The XML reply to this request is parsed by RcpXMLParser into a list of decimal codes, which
    // may be empty.
    String rcpCommandUri = "/rcp.xml?message=0x0701&direction=WRITE"; // get FW status
    HttpURLConnection httpConn = openHttpDigestAuth(rcpCommandUri);

    // The body stream is read here but not closed.
    StringBuilder body = readBody(httpConn.getInputStream(), httpConn.getContentLength());

    Log.debug("FirmwareUpdate RCP+ status XML:\n{}", body);

    String rcpXML = body.toString();
    ArrayList<Integer> decCodes = RcpXMLParser.getFWStatusCodes(rcpXML);
    Log.info("FirmwareUpdate status codes (dec) {}", decCodes);

    return decCodes;
  }

  /**
   * Opens the URI once. On 401 it writes the error body to the log, opens a second connection to
   * the same URI through the connection service and returns that one whatever its status. Any
   * other status, errors included, returns the first connection.
   */
  protected HttpURLConnection openHttpDigestAuth(String rcpCommandUri) throws IOException, OnvifException {
    Log.debug("FirmwareUpdate RCP+ command  {}", rcpCommandUri);
    ConnectionService conServ = onvifDevice.getService(ConnectionService.class);
    HttpURLConnection conn = (HttpURLConnection) conServ.open(rcpCommandUri);
    conn.connect();
    int responseCode = conn.getResponseCode();
    String responseMessage = conn.getResponseMessage();

    Log.debug("FirmwareUpdate RCP+ response status: {} = {} ", responseCode, responseMessage);

  		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      StringBuilder body = readBody(conn.getErrorStream(), conn.getContentLength());
      Log.debug("FirmwareUpdate RCP+ response body: \n{}", body);

  			Log.debug("Repeating the RCP+ request with added digest authentication to {} ", rcpCommandUri);
  			HttpURLConnection retryConn = (HttpURLConnection) conServ.open(rcpCommandUri);
  			retryConn.connect();
  			int retryResponseCode = retryConn.getResponseCode();
  			String retryResponseMessage = retryConn.getResponseMessage();

  			Log.debug("FirmwareUpdate RCP+ response2 status: {} = {} ", retryResponseCode, retryResponseMessage);
  			return retryConn;
  		} 

    return conn;
  }
  

  // /////////////////////////////////////////////
  // FirmwareUpdate operations methods
  // /////////////////////////////////////////////

  @Override
  public void start(String fileUrl) throws IOException {
    // The state check and the PENDING write happen under one lock, so two concurrent starts cannot
    // both pass.
    this.lock.lock();

    try {
      if (this.status != null
          && (this.status.getState() == FirmwareUpdateState.PENDING || this.status.getState() == FirmwareUpdateState.RUNNING)) {
        Log.debug("FirmwareUpdate already started");
        // Throws while PENDING or RUNNING; a SUCCEEDED, FAILED or CANCELED status allows a new
        // start.
        throw new IllegalStateException("Already started.");
      }

      // create current status
      this.status =
          new FirmwareUpdateStatus(fileUrl, FirmwareUpdateState.PENDING, (byte) 0, 
              ERROR_CODE_PENDING, null);
      this.currentFileUrl = fileUrl;
    } finally {
      this.lock.unlock();
    }

    // inform
    propertyStatusChanged(this.status);

    // start
    startThread(fileUrl);
  }

  /**
   * Passes the current cache, which may be null, and hd, which stays null unless setDeviceSpi has
   * run.
   */
  private void startThread(String urlStr) {
    firmwareUpdateThread =
        new FirmwareUpdateThread(urlStr, onvifDevice, this, provider.getCacheService(), this.hd);

    threadPoolManager.execute(firmwareUpdateThread, 5, //
        "RCPPlus FirmwareUpdate for device " + onvifDevice.getID());
  }

  @Override
  public void cancel() throws IOException {
    this.lock.lock();

    try {
      // Does nothing when no update has run or the last one has already ended.
      if (this.status == null
          || (this.status.getState() != FirmwareUpdateState.PENDING && this.status.getState() != FirmwareUpdateState.RUNNING)) {
        // nothing to do
        return;
      }

      // The thread is told to cancel before the status changes; the CANCELED status keeps the
      // progress reached so far and carries error -1.
      if (firmwareUpdateThread != null) {
        this.firmwareUpdateThread.cancel();
      }

      // set current status
      this.status =
          new FirmwareUpdateStatus(this.currentFileUrl, FirmwareUpdateState.CANCELED,
              this.status.getProgress(), ERROR_CODE_CANCELED, null);
    } finally {
      this.lock.unlock();
    }

    // inform
    propertyStatusChanged(this.status);
  }

  /**
   * Only HTTP 200 gives SUCCEEDED and any other code gives FAILED. The error code is 0 for 200, or
   * else 3000 plus the code, so 404 gives 3404. A non-null exception replaces the code with 1001
   * and appends its message.
   */
  public void notifyFinished(final String urlStr, int progress, final int httpResponseCode,
      final String httpResponseMessage, final Throwable ioExc) {

    Log.info(
        "FWUpdate notifyFinished progress={}, responseCode={}, responseMessage={}", 
        progress, httpResponseCode, httpResponseMessage);

    this.lock.lock();
    int defaultErrorCode;
    String errorMsg = httpResponseMessage;
    int errorCode, finalErrorCode;
    defaultErrorCode = httpResponseCode == 200 ? ERROR_CODE_HTTP_OK_200 : ERROR_CODE_HTTP_ERROR_CODE + httpResponseCode;

    try {
      errorCode = defaultErrorCode;

      if (ioExc != null) {
        finalErrorCode = ERROR_CODE_IOEXCEPTION;
        errorCode = finalErrorCode ; // ioexception
        errorMsg = httpResponseMessage + ", because: " + ioExc.getMessage();
      }

      this.status =
          new FirmwareUpdateStatus(urlStr,
              httpResponseCode == 200 ? FirmwareUpdateState.SUCCEEDED : FirmwareUpdateState.FAILED,
              (byte)progress, errorCode, errorMsg);
    } finally {
      this.lock.unlock();
    }

    // inform
    propertyStatusChanged(this.status);
  }

  // /////////////////////////////////////////////
  // FirmwareUpdate property changed SPI methods
  // /////////////////////////////////////////////

  protected void propertyStatusChanged(FirmwareUpdateStatus newStatus) {
    // Logs the status, then publishes it through AbstractItem.propertyChanged under "status", the
    // only declared property.
    Log.debug(
        "FirmwareUpdate status changed: state={}, progress={}, errorCode={}, errorMessage={}",
        newStatus.getState(), newStatus.getProgress(), newStatus.getErrorCode(), newStatus.getErrorMessage());

    super.propertyChanged("status", newStatus);

  }

  // //////////////////////////////////////////
  /**
   * Reads the body up to the given content length, or up to 100k characters if the length is
   * unknown. The stream is not closed.
   * @param inputStream the stream to read
   * @param contentLength the expected length, or a value &lt;= 0 if unknown
   * @return the body read
   * @throws IOException if reading fails
   */
  protected static StringBuilder readBody(InputStream inputStream, int contentLength) throws IOException {
    boolean running = true;
    // An unknown length caps the read at 102400 characters.
    if (contentLength <= 0) {
      contentLength = 100 * 1024;// 100k
    }

    StringBuilder httpBody = new StringBuilder();
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

    int bufferSize = 8 * 1024;
    char[] buffer = new char[bufferSize];
    int read = 0;
    // Reads chunks of up to 8192 characters, never more than the remaining count, and stops at end
    // of stream; a length of 10000 reads 8192 and then at most 1808.
    while (running && (contentLength > 0)) {
      read = bufferedReader.read(buffer, 0, contentLength < bufferSize ? contentLength : bufferSize);
      if (read == -1) {
        running = false;
      } else {
        httpBody = httpBody.append(buffer, 0, read);
        contentLength -= read;
      }
    }
    return httpBody;
  }


	@Override
	public void deinitialize() {
		// Stops any update thread before the base cleanup when the item is deinitialized.
		if(firmwareUpdateThread != null) {
			firmwareUpdateThread.stop();
		}
		super.deinitialize();
	}
  
  
}
