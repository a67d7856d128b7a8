/*
 * Talks to a device's management SOAP endpoint at one fixed address, building a request/response
 * pair for each operation, sending it through the inherited sendSOAPRequest and mapping the
 * generated schema types into the project's own data objects. Most methods are single round trips,
 * but readCapabilities, readServices, readServiceCapabilities, readDeviceInfo and
 * readNetworkInterfaces fill cached fields that the plain getters later return without contacting
 * the device. writeObject persists that cache and readObject restores it, so the two must read and
 * write fields in exactly the same order. Which capability view is used depends on what was
 * filled: getCapabilities refuses once services are known, and service data is stored only when
 * the legacy capabilities are empty.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.CapabilitiesImpl;
import com.zalnoren.mbs.impl.services.onvif.data.DeviceInfo;
import com.zalnoren.mbs.impl.services.onvif.data.HostnameInformationImpl;
import com.zalnoren.mbs.impl.services.onvif.data.NTPSettingsImpl;
import com.zalnoren.mbs.impl.services.onvif.data.NetworkProtocolImpl;
import com.zalnoren.mbs.impl.services.onvif.data.ServiceCapabilitiesImpl;
import com.zalnoren.mbs.impl.services.onvif.data.UserImpl;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.FirmwareUpgradeInfo;
import com.zalnoren.mbs.services.onvif.data.HostnameInformation;
import com.zalnoren.mbs.services.onvif.data.NTPSettings;
import com.zalnoren.mbs.services.onvif.data.NetworkHost;
import com.zalnoren.mbs.services.onvif.data.NetworkProtocol;
import com.zalnoren.mbs.services.onvif.data.Service;
import com.zalnoren.mbs.services.onvif.data.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.pellatec.ver10.device.wsdl.DeviceServiceCapabilities;
import org.pellatec.ver10.device.wsdl.GetCapabilities;
import org.pellatec.ver10.device.wsdl.GetCapabilitiesResponse;
import org.pellatec.ver10.device.wsdl.GetDeviceInformation;
import org.pellatec.ver10.device.wsdl.GetDeviceInformationResponse;
import org.pellatec.ver10.device.wsdl.GetHostname;
import org.pellatec.ver10.device.wsdl.GetHostnameResponse;
import org.pellatec.ver10.device.wsdl.GetNTP;
import org.pellatec.ver10.device.wsdl.GetNTPResponse;
import org.pellatec.ver10.device.wsdl.GetNetworkInterfaces;
import org.pellatec.ver10.device.wsdl.GetNetworkInterfacesResponse;
import org.pellatec.ver10.device.wsdl.GetNetworkProtocols;
import org.pellatec.ver10.device.wsdl.GetNetworkProtocolsResponse;
import org.pellatec.ver10.device.wsdl.GetServiceCapabilities;
import org.pellatec.ver10.device.wsdl.GetServiceCapabilitiesResponse;
import org.pellatec.ver10.device.wsdl.GetServices;
import org.pellatec.ver10.device.wsdl.GetServicesResponse;
import org.pellatec.ver10.device.wsdl.GetSystemDateAndTime;
import org.pellatec.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.pellatec.ver10.device.wsdl.GetUsers;
import org.pellatec.ver10.device.wsdl.GetUsersResponse;
import org.pellatec.ver10.device.wsdl.SendAuxiliaryCommand;
import org.pellatec.ver10.device.wsdl.SendAuxiliaryCommandResponse;
import org.pellatec.ver10.device.wsdl.SetHostname;
import org.pellatec.ver10.device.wsdl.SetHostnameResponse;
import org.pellatec.ver10.device.wsdl.SetNTP;
import org.pellatec.ver10.device.wsdl.SetNTPResponse;
import org.pellatec.ver10.device.wsdl.SetSystemDateAndTime;
import org.pellatec.ver10.device.wsdl.SetSystemDateAndTimeResponse;
import org.pellatec.ver10.device.wsdl.SetSystemFactoryDefault;
import org.pellatec.ver10.device.wsdl.SetSystemFactoryDefaultResponse;
import org.pellatec.ver10.device.wsdl.StartFirmwareUpgrade;
import org.pellatec.ver10.device.wsdl.StartFirmwareUpgradeResponse;
import org.pellatec.ver10.device.wsdl.SystemReboot;
import org.pellatec.ver10.device.wsdl.SystemRebootResponse;
import org.pellatec.ver10.schema.Capabilities;
import org.pellatec.ver10.schema.Date;
import org.pellatec.ver10.schema.DateTime;
import org.pellatec.ver10.schema.FactoryDefaultType;
import org.pellatec.ver10.schema.NTPInformation;
import org.pellatec.ver10.schema.SetDateTimeType;
import org.pellatec.ver10.schema.Time;

/**
 * Implementation of {@link DeviceService}
 */
public class DeviceServiceImpl extends AbstractSoap implements DeviceService {

	/**
	 * Namespace passed to the base constructor for the requests built here.
	 */
	private static final String DEVICE_WSDL = "http://www.pellatec.org/ver10/device/wsdl";
	/**
	 * Prefix for every error logged or thrown by readNetworkInterfaces; each site appends its own
	 * reason.
	 */
	private static final String MAC_NOT_FOUND = "Unable to get MAC address from device. Reason: ";

	/**
	 * Endpoint address that every request in this class is sent to; set once in the constructor.
	 */
	final String uri;
	/**
	 * Passed into ServiceCapabilitiesImpl.fromSoap, so it should be set through
	 * setSupportedOnvifVersion before readServiceCapabilities runs; until then it is null.
	 */
	private String supportedOnvifVersion;
	/**
	 * Legacy capabilities cache; it starts as an empty object so writeObject and getCapabilities
	 * work before readCapabilities is called.
	 */
	private CapabilitiesImpl capabilities = new CapabilitiesImpl();
	/**
	 * Filled only by readServices or readObject, and returned by getServices once the flag below
	 * is true.
	 */
	private List<Service> servicesSoap = new ArrayList<>();
	/**
	 * Becomes true when readServices receives at least one service; it gates both getCapabilities
	 * and getServices.
	 */
	private Boolean getServicesSupported = false;
	private ServiceCapabilitiesImpl serviceCapabilities = new ServiceCapabilitiesImpl();
	/**
	 * Cached identity data, replaced by readDeviceInfo, readObject or restoreDeviceInfo.
	 */
	private DeviceInfo deviceInfo;
	private OnvifDeviceImpl onvifDevice;
	/**
	 * Hardware address of the first network interface, set by readNetworkInterfaces or restored by
	 * readObject; null until one of them succeeds.
	 */
	private String macAddress;

	/**
	 * Standard Constructor
	 * @param deviceIoUri - device io url
	 * @param soapAuth - soap authentication
	 * @param httpAuth - http authentication
	 * @param onvifDevice - parent device
	 * @param deviceInfo - initial device info
	 */
	public DeviceServiceImpl(String deviceIoUri, SoapAuthentication soapAuth, HttpAuthenticator httpAuth,
        OnvifDeviceImpl onvifDevice, DeviceInfo deviceInfo) {
		// Only the address, parent device and initial info are stored; capabilities and services
		// stay empty until the read methods run.
		super(soapAuth, httpAuth, DEVICE_WSDL);
		this.uri = deviceIoUri;
		this.onvifDevice = onvifDevice;
		this.deviceInfo = deviceInfo;
	}

	public void setSupportedOnvifVersion(String supportedOnvifVersion) {
		this.supportedOnvifVersion = supportedOnvifVersion;
	}

	@Override
	public String getId() {
		return "DeviceService";
	}

	/**
	 * Asks the device for its clock and returns it as epoch milliseconds in UTC. Unlike the other
	 * requests in this class, it passes false as the final sendSOAPRequest argument.
	 */
	public long getSystemDateAndTime() throws OnvifException {
		GetSystemDateAndTime req = new GetSystemDateAndTime();
		GetSystemDateAndTimeResponse resp = new GetSystemDateAndTimeResponse();
		resp = (GetSystemDateAndTimeResponse) sendSOAPRequest(req, resp, uri, false);
		DateTime soapTime = resp.getSystemDateAndTime().getUTCDateTime();
		Date d = soapTime.getDate();
		Time t = soapTime.getTime();
		// Schema months are 1-based while Calendar months are 0-based, hence the minus one: a
		// schema month of 3 becomes Calendar index 2.
		GregorianCalendar g = new GregorianCalendar(d.getYear(), d.getMonth() - 1, d.getDay(), t.getHour(),
		                                            t.getMinute(), t.getSecond());
		// The zone is set before the milliseconds are first computed, so the fields given to the
		// constructor are interpreted as UTC rather than in the JVM's default zone.
		g.setTimeZone(TimeZone.getTimeZone("UTC"));
		return g.getTimeInMillis();
	}

	/**
	 * Sends one SetSystemDateAndTime request; useNTP selects NTP or MANUAL mode, and the time-zone
	 * string is passed unchanged inside the schema wrapper.
	 */
	public void setSystemDateAndTime(boolean useNTP, boolean daylightSavings, String timeZone, long utcTimeMillis)
		throws OnvifException {
		DateTime soapTime = null;
		// A negative utcTimeMillis means no explicit time: soapTime stays null and the request
		// carries no UTC date-time. Zero is accepted and maps to the epoch start.
		if (utcTimeMillis >= 0) { // there is utcTime entered, convert it
			soapTime = new DateTime();
			Date d = new Date();
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(utcTimeMillis);
			d.setYear(c.get(Calendar.YEAR));
			// Calendar months are 0-based and schema months 1-based, so January (0) is sent as 1.
			d.setMonth(c.get(Calendar.MONTH) + 1);
			d.setDay(c.get(Calendar.DAY_OF_MONTH));
			soapTime.setDate(d);
			Time t = new Time();
			t.setHour(c.get(Calendar.HOUR_OF_DAY));
			t.setMinute(c.get(Calendar.MINUTE));
			t.setSecond(c.get(Calendar.SECOND));
			soapTime.setTime(t);
		}
		SetSystemDateAndTime req = new SetSystemDateAndTime();
		SetSystemDateAndTimeResponse resp = new SetSystemDateAndTimeResponse();
		req.setDateTimeType(useNTP ? SetDateTimeType.NTP : SetDateTimeType.MANUAL);
		req.setDaylightSavings(daylightSavings);

		org.pellatec.ver10.schema.TimeZone tzWrapper = new org.pellatec.ver10.schema.TimeZone();
		tzWrapper.setTZ(timeZone);
		req.setTimeZone(tzWrapper);
		req.setUTCDateTime(soapTime);
		sendSOAPRequest(req, resp, uri, true);
	}

	/**
	 * The raw response is returned so that readDeviceInfo can both build the device id from it and
	 * convert it into DeviceInfo.
	 */
	private GetDeviceInformationResponse getSoapDeviceInformation() throws OnvifException {
		GetDeviceInformation req = new GetDeviceInformation();
		GetDeviceInformationResponse resp = new GetDeviceInformationResponse();
		resp = (GetDeviceInformationResponse) sendSOAPRequest(req, resp, uri, true);
		return resp;
	}

	/**
	 * Read capabilities from the device and cache them
	 * @throws OnvifException - onvif device exception
	 */
	public void readCapabilities() throws OnvifException {
		// readSoapCapabilities returns null when no response object comes back, and that null is
		// handed to fromSoap as is; the result overwrites the cached capabilities.
		Capabilities soapCaps = readSoapCapabilities();
		capabilities = CapabilitiesImpl.fromSoap(soapCaps);
	}

	private Capabilities readSoapCapabilities() throws OnvifException {
		GetCapabilities req = new GetCapabilities();
		GetCapabilitiesResponse resp = new GetCapabilitiesResponse();
		resp = (GetCapabilitiesResponse) sendSOAPRequest(req, resp, uri, true);
		if (resp != null) {
			return resp.getCapabilities();
		}
		return null;
	}

	public com.zalnoren.mbs.services.onvif.data.Capabilities getCapabilities() throws OnvifException {
		// The legacy view is refused once readServices has found services, so callers must then
		// use getServices and getServiceCapabilities instead.
		if (isGetServicesSupported()) {
			throw new OnvifException(
				"Cannot Get backward-compatible Capabilities while Service Capabilities are available.", null);
		}
		return capabilities;
	}

	public HostnameInformation getHostnameInformation() throws OnvifException {
		GetHostname req = new GetHostname();
		GetHostnameResponse resp = new GetHostnameResponse();
		resp = (GetHostnameResponse) sendSOAPRequest(req, resp, uri, true);
		// A missing response yields null rather than an exception, the same pattern used by
		// getUsers, getNTPSettings and getNetworkProtocols.
		if (resp == null) {
			return null;
		}
		org.pellatec.ver10.schema.HostnameInformation soapObj = resp.getHostnameInformation();
		return new HostnameInformationImpl(soapObj.isFromDHCP(), soapObj.getName());
	}

	/**
	 * Set a new devices hostname.
	 * @param hostname - the name for SetHostname method of DeviceIO
	 * @throws OnvifException - onvif device exception
	 */
	public void setHostname(String hostname) throws OnvifException {
		SetHostname req = new SetHostname();
		req.setName(hostname);
		SetHostnameResponse resp = new SetHostnameResponse();
		sendSOAPRequest(req, resp, uri, true);
	}

	@Override
	public List<User> getUsers() throws OnvifException {
		GetUsers request = new GetUsers();
		GetUsersResponse response = new GetUsersResponse();
		response = (GetUsersResponse) sendSOAPRequest(request, response, uri, true);
		if (response == null) {
			return null;
		}
		List<org.pellatec.ver10.schema.User> soapUserList = response.getUser();
		List<User> dUserList = UserImpl.fromSoap(soapUserList);
		return dUserList;
	}

	/**
	 * Logs the target address before sending; returns the device's reboot message, or null when no
	 * response object came back.
	 */
	public String systemReboot() throws OnvifException {
		Log.info("System Reboot for " + uri);
		SystemReboot request = new SystemReboot();
		SystemRebootResponse response = new SystemRebootResponse();
		response = (SystemRebootResponse) sendSOAPRequest(request, response, uri, true);
		return response != null ? response.getMessage() : null;
	}

	/**
	 * Identical to systemFactoryDefaultHard except that it requests the SOFT reset type.
	 */
	public void systemFactoryDefaultSoft() throws OnvifException {
		Log.info("Factory Default Soft Reset for " + uri);
		SetSystemFactoryDefault request = new SetSystemFactoryDefault();
		request.setFactoryDefault(FactoryDefaultType.SOFT);
		SetSystemFactoryDefaultResponse resp = new SetSystemFactoryDefaultResponse();
		sendSOAPRequest(request, resp, uri, true);
	}

	public void systemFactoryDefaultHard() throws OnvifException {
		Log.info("Factory Default Hard Reset for " + uri);
		SetSystemFactoryDefault request = new SetSystemFactoryDefault();
		request.setFactoryDefault(FactoryDefaultType.HARD);
		SetSystemFactoryDefaultResponse resp = new SetSystemFactoryDefaultResponse();
		sendSOAPRequest(request, resp, uri, true);
	}

	public NTPSettings getNTPSettings() throws OnvifException {
		GetNTP request = new GetNTP();
		GetNTPResponse resp = new GetNTPResponse();
		resp = (GetNTPResponse) sendSOAPRequest(request, resp, uri, true);
		if (resp == null) {
			return null;
		}
		NTPInformation ntpInfo = resp.getNTPInformation();
		// Both the DHCP-provided and the manually configured host lists are converted, together
		// with the flag that says which source is in use.
		List<NetworkHost> ntpFromDHCP = NTPSettingsImpl.fromSoap(ntpInfo.getNTPFromDHCP());
		List<NetworkHost> ntpManual = NTPSettingsImpl.fromSoap(ntpInfo.getNTPManual());

		return new NTPSettingsImpl(ntpInfo.isFromDHCP(), ntpFromDHCP, ntpManual);
	}

	public void setNTP(boolean dhcp, NetworkHost... manualNTPhosts) throws OnvifException {
		SetNTP request = new SetNTP();
		request.setFromDHCP(dhcp);
		// Manual hosts are attached only when DHCP is off; with dhcp true, any hosts passed in are
		// ignored.
		if (!dhcp) {
			request.getNTPManual().addAll(NTPSettingsImpl.toSoap(manualNTPhosts));
		}
		SetNTPResponse response = new SetNTPResponse();
		sendSOAPRequest(request, response, uri, true);
	}

	@Override
    public List<NetworkProtocol> getNetworkProtocols() throws OnvifException {
	    GetNetworkProtocols request = new GetNetworkProtocols();
	    GetNetworkProtocolsResponse resp = new GetNetworkProtocolsResponse();
	    resp = (GetNetworkProtocolsResponse) sendSOAPRequest(request, resp, uri, true);
	    if (resp == null) {
	        return null;
	    }
	    return NetworkProtocolImpl.fromSoap(resp.getNetworkProtocols());
    }

	/**
	 * Write Db information for the {@link DeviceService}
	 * @param oStream - Ouput stream for writing
	 * @throws IOException - exception
	 */
	public void writeObject(OutputStream oStream) throws IOException {
		// Write order is capabilities, device info, then the optional service block, then the MAC
		// address; readObject must mirror this order exactly.
		capabilities.writeObject(oStream);
		deviceInfo.writeObject(oStream);

		// Service data is only stored when there are no backward-compatible capabilities
		if (capabilities.isEmpty()) {
			// This block is written only when the capabilities are empty, and readObject repeats
			// the same check on the capabilities it has just read, so both sides agree on whether
			// the block is present.
			DBUtils.writeObject(servicesSoap, oStream);
			serviceCapabilities.writeObject(oStream);
			DBUtils.writeObject(getServicesSupported, oStream);
		}
		// Always written, but readObject reads it back only for database version 1 or newer.
		DBUtils.writeObject(macAddress, oStream);
	}

	/**
	 * Read Db information for the {@link DeviceService}
	 * @param iStream - Input stream for reading
	 * @param databaseVersion - database version for migration
	 * @throws IOException - exception
	 */
	public void readObject(InputStream iStream, int databaseVersion) throws IOException {
		// Fresh objects are created before each read, so no cached state from an earlier read
		// carries over into the restored values.
		capabilities = new CapabilitiesImpl();
		capabilities.readObject(iStream, databaseVersion);
		deviceInfo = new DeviceInfo();
		deviceInfo.readObject(iStream, databaseVersion);
		if (capabilities.isEmpty()) {
			servicesSoap = new ArrayList<>();
			// The unchecked cast relies on writeObject having stored a List of Service at this
			// position in the stream.
			servicesSoap = (List<Service>) DBUtils.readObject(iStream);
			serviceCapabilities = new ServiceCapabilitiesImpl();
			serviceCapabilities.readObject(iStream, databaseVersion);
			getServicesSupported = (Boolean) DBUtils.readObject(iStream);
		}
		// Streams older than version 1 carry no MAC address, so the device is queried over the
		// network instead; a failure there is logged without aborting the restore and leaves
		// macAddress as it was.
		if (databaseVersion >= 1) {
			macAddress = (String) DBUtils.readObject(iStream);
		} else {
			Log.warn(
				"[ONVIF DB] Unable to restore the mac address from DB. Reason: old version provided. Will be read from the device.");
			try {
				readNetworkInterfaces();
			} catch (OnvifException e) {
				Log.error("[ONVIF DB] Unable to get network interfaces and set the mac address property.", e);
			}
		}
	}

	/**
	 * Get cached Basic parameters about the device that do not change
	 * @see #readDeviceInfo() - used to read new parameters and check if a device id has changed
	 * @return {@link DeviceInfo} object, containing parameters about the {@link #uri device}
	 */
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * Repeat read of the {@link DeviceInfo} parameters about the device that do not change. Validate the new result
	 * with the old device id
	 * @return {@link DeviceInfo} object, containing parameters about the {@link #uri device}
	 * @throws OnvifException - exception
	 */
	public DeviceInfo readDeviceInfo() throws OnvifException {
		// The trust state is captured before the request so that it can be compared with the state
		// after id validation, which detects a trusted-to-untrusted transition.
		boolean oldTrusted = onvifDevice.areCertsTrusted();
		GetDeviceInformationResponse soapInfo = getSoapDeviceInformation();
		if (soapInfo == null) {
			throw new OnvifException("Cannot read SOAP:DeviceInformation ", null);
		}
		// The candidate id is built from manufacturer, model and serial number and validated by
		// the parent device before the cached info is replaced.
		String candidateDeviceId = OnvifDeviceImpl.createDeviceID(soapInfo.getManufacturer(), soapInfo.getModel(),
		                                                          soapInfo.getSerialNumber());
		Log.debug("[ONVIF Device Service] Checking device id: " + candidateDeviceId);
		onvifDevice.validateDeviceId(candidateDeviceId);
		// this happens only during transition from ACCEPTED and Trusted to ACCEPTED and NOT Trusted
		if (oldTrusted && onvifDevice.isOnline() && onvifDevice.areCertsTrustedByUser()
			&& !onvifDevice.areCertsTrusted()) {
			// The device-updated event is raised through the parent's factory only when that
			// transition is seen while the device is online and its certificates are still trusted
			// by the user.
			Log.debug("[ONVIF Device Service][" + onvifDevice.optID()
				+ "] Transition of Accepted & Trusted -> Accepted & Not Trusted detected. Calling device updated event.");
			onvifDevice.getFactory().deviceUpdated(onvifDevice);
		}
		deviceInfo = DeviceInfo.fromSoap(soapInfo);
		Log.debug("[ONVIF Device Service][" + onvifDevice.getID() + "] Read device info complete - OK!");
		return deviceInfo;
	}

	/**
	 * Supports restoring {@link DeviceInfo} from dB
	 * @param oldInfo - old {@link DeviceInfo} values from dB
	 */
	protected void restoreDeviceInfo(DeviceInfo oldInfo) {
		// Replaces the cache without contacting the device.
		this.deviceInfo = oldInfo;
	}

	/**
	 * Start a firmware upgrade on the {@link #uri device}
	 * @return {@link FirmwareUpgradeInfo} the needed info to perform a firmware upgrade
	 * @throws OnvifException - exception
	 */
	public FirmwareUpgradeInfo startFirmwareUpgrade() throws OnvifException {
		StartFirmwareUpgrade request = new StartFirmwareUpgrade();
		StartFirmwareUpgradeResponse resp = new StartFirmwareUpgradeResponse();
		resp = (StartFirmwareUpgradeResponse) sendSOAPRequest(request, resp, uri, true);
		if (resp == null) {
			throw new OnvifException("Cannot initiate StartFirmwareUpgrade", null);
		}
		// The upload delay and the expected downtime are each converted to milliseconds relative
		// to the current time, divided by 1000 and cast to whole seconds, truncating: 1500 ms
		// becomes 1.
		return new FirmwareUpgradeInfo(resp.getUploadUri(),
		                               (int) (resp.getUploadDelay().getTimeInMillis(Calendar.getInstance()) / 1000),
		                               (int) (resp.getExpectedDownTime().getTimeInMillis(Calendar.getInstance()) / 1000));
	}

	public String sendAuxiliaryCommand(String auxiliaryCommand) throws OnvifException {
		// Null or empty commands are rejected locally, before any request is sent.
		if (null == auxiliaryCommand || auxiliaryCommand.isEmpty()) {
			throw new OnvifException("Invalid Auxiliary command. Command cannot be null or empty", null);
		}
		SendAuxiliaryCommand request = new SendAuxiliaryCommand();
		request.setAuxiliaryCommand(auxiliaryCommand);
		SendAuxiliaryCommandResponse resp = new SendAuxiliaryCommandResponse();
		resp = (SendAuxiliaryCommandResponse) sendSOAPRequest(request, resp, uri, true);
		if (resp == null) {
			throw new OnvifException("Cannot send auxiliary command", null);
		}
		return resp.getAuxiliaryCommandResponse();
	}

	/**
	 * Errors are logged, not thrown; after a failure, resp still refers to the locally constructed
	 * response object.
	 */
	public void readServices() {
		GetServices request = new GetServices();
		// Capabilities are not requested here; readServiceCapabilities fetches them separately.
		request.setIncludeCapability(false);
		GetServicesResponse resp = new GetServicesResponse();
		try {
			resp = (GetServicesResponse) sendSOAPRequest(request, resp, uri, true);
		} catch (OnvifException e) {
			Log.error("Cannot read GetServices.", e);
		}
		if (resp != null && !resp.getService().isEmpty()) {
			for (org.pellatec.ver10.device.wsdl.Service soapService : resp.getService()) {
				// Each service is appended with its namespace, address and version formatted as
				// major.minor, so 2 and 6 give "2.6". Nothing clears the list first, so entries
				// from earlier calls or from readObject remain.
				servicesSoap.add(
					new Service(soapService.getNamespace(), soapService.getXAddr(), soapService.getVersion().getMajor()
						+ "." + soapService.getVersion().getMinor()));
				getServicesSupported = true;
			}
		}
	}

	public List<Service> getServices() throws OnvifException {
		// Null, rather than an empty list, signals that the device has not reported any services.
		if (!isGetServicesSupported()) {
			return null;
		}
		return servicesSoap;
	}

	/**
	 * Returns the cache as it stands; before readServiceCapabilities or readObject it is the empty
	 * object created with the field.
	 */
	public com.zalnoren.mbs.services.onvif.data.Capabilities getServiceCapabilities() throws OnvifException {
		return serviceCapabilities;
	}

	public void readServiceCapabilities() throws OnvifException {
		GetServiceCapabilities request = new GetServiceCapabilities();
		GetServiceCapabilitiesResponse resp = new GetServiceCapabilitiesResponse();
		resp = (GetServiceCapabilitiesResponse) sendSOAPRequest(request, resp, uri, true);
		if (resp == null) {
			throw new OnvifException("Cannot get Device Service Capabilities.", null);
		}
		DeviceServiceCapabilities soapCapabilities = resp.getCapabilities();
		// The endpoint address and the supported version are passed along with the raw
		// capabilities.
		serviceCapabilities = ServiceCapabilitiesImpl.fromSoap(uri, soapCapabilities, supportedOnvifVersion);
	}

	public boolean isGetServicesSupported() {
		return getServicesSupported;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void readNetworkInterfaces() throws OnvifException {
		GetNetworkInterfaces request = new GetNetworkInterfaces();
		GetNetworkInterfacesResponse resp = new GetNetworkInterfacesResponse();
		resp = (GetNetworkInterfacesResponse) sendSOAPRequest(request, resp, uri, true);
		if (resp == null) {
			throw new OnvifException(MAC_NOT_FOUND + "Cannot get Network Interfaces.", null);
		}
		// Only the first interface is treated as the main one. When it is absent, or has no info
		// or no hardware address, an error is logged and macAddress keeps its previous value,
		// whereas a missing response throws.
		if (!resp.getNetworkInterfaces().isEmpty()) {
			if (resp.getNetworkInterfaces().get(0).getInfo() != null) {
				if (resp.getNetworkInterfaces().get(0).getInfo().getHwAddress() != null) {
					this.macAddress = resp.getNetworkInterfaces().get(0).getInfo().getHwAddress();
				} else {
					Log.error(MAC_NOT_FOUND + "MAC address not provided in the main network interface info.");
				}
			} else {
				Log.error(MAC_NOT_FOUND + "No info provided for the main network interface.");
			}
		} else {
			Log.error(MAC_NOT_FOUND + "Not found main network interface.");
		}
	}

}
