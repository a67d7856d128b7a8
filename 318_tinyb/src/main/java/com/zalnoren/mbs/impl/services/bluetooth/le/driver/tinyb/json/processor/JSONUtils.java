package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.util.encode.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared JSON-RPC field and method names for talking to the JSON server, plus helpers that turn
 * JSON arrays into Java arrays and maps.
 */
public class JSONUtils {

	/**
	 * Top-level member that marks a message as JSON-RPC; every request and response carries it.
	 */
	public static final String JSONRPC = "jsonrpc";

	public static final String JSONRPC_VERSION = "2.0";

	public static final String METHOD = "method";

	public static final String PARAMS = "params";

	public static final String ID = "id";

	public static final String RESULT = "result";

	/**
	 * Field inside "result" that holds a status code; responseReceived reads it and basicJSONCall
	 * compares it to STATUS_OK.
	 */
	public static final String STATUS = "status";

	/**
	 * Return status code: ok.
	 */
	public static final int STATUS_OK = 0;

	/**
	 * Return status code: rejected.
	 */
	public static final int STATUS_REJECTED = 1;

	/**
	 * Top-level response member; when present instead of "result", its "message" becomes the error
	 * text.
	 */
	public static final String ERROR = "error";

	public static final String MESSAGE = "message";

	public static final String CONTEXT = "context";

	public static final String ADDRESS = "address";

	public static final String ADDRESS_TYPE = "addressType";

	public static final String NAME = "name";

	public static final String INTERFACE_NAME = "interfaceName";
	
	public static final String ADAPTER = "adapter";

	/**
	 * Method name to obtain the BluetoothManager.
	 */
	public static final String MANAGER = "manager";

	//////////////////////////////////////
	/////////////// ADAPTER //////////////
	//////////////////////////////////////
	
	public static final String ALIAS = "alias";

	public static final String DEVICE = "device";

	public static final String SERVICE = "service";

	public static final String DEVICE_REMOVED = "deviceRemoved";

	public static final String NOTIFICATION = "notification";

	public static final String ADAPTER_REMOVED = "adapterRemoved";

	public static final String CHARACTERISTIC = "characteristic";

	public static final String DESCRIPTOR = "descriptor";

	public static final String POWERED = "powered";

	public static final String DISCOVERABLE = "discoverable";

	public static final String PAIRABLE = "pairable";

	public static final String UUID = "uuid";

	/**
	 * Method name to shutdown the jsonserver.
	 * 
	 */
	public static final String SHUTDOWN = "shutdown";

	/**
	 * Method name to get the list of available Adapters.
	 * 
	 */
	public static final String GET_ADAPTERS = "getAdapters";

	/**
	 * Method name to start discovery for nearby devices.
	 * 
	 */
	public static final String START_DISCOVERY = "startDiscovery";

	public static final String PATHLOSS = "pathloss";

	public static final String TRANSPORT_TYPE = "transportType";
	
	public static final String DEVICE_ADDRESS = "deviceAddress";

	/**
	 * Method name to get list of discovered devices.
	 * 
	 */
	public static final String GET_DEVICES = "getDevices";

	/**
	 * Method name to set discovery filters.
	 * 
	 */
	public static final String SET_DISCOVERY_FILTER = "setDiscoveryFilter";

	/**
	 * Method name to get all discovery filters.
	 * 
	 */
	public static final String GET_DISCOVERY_FILTERS = "getDiscoveryFilters";
	
	//////////////////////////////////////
	/////////////// DEVICE ///////////////
	//////////////////////////////////////

	public static final String IO_CAPABILITIES = "ioCapabilities";

	public static final String PAIRED = "paired";

	public static final String BLOCKED = "blocked";

	public static final String TRUSTED = "trusted";

	public static final String CONNECTED = "connected";

	public static final String LEGACY_PAIRING = "legacyPairing";

	public static final String BLUETOOTH_CLASS = "bluetoothClass";

	public static final String APPEARANCE = "appearance";

	public static final String ICON = "icon";

	public static final String UUIDS = "uuids";

	public static final String RSSI = "rssi";

	public static final String MODALIAS = "modalias";

	/**
	 * Entry name for the key in data maps; the map helpers read it as a string, int or short.
	 */
	public static final String KEY = "key";

	public static final String MANUFACTURER_DATA = "manufacturerData";

	public static final String SERVICE_DATA = "serviceData";

	public static final String ADVERTISING_DATA = "advertisingData";

	public static final String TX_POWER = "txPower";

	public static final String SERVICES_RESOLVED = "servicesResolved";

	public static final String ADVERTISING_FLAGS = "advertisingFlags";

	/**
	 * Method name to disconnect from the device.
	 * 
	 */
	public static final String DISCONNECT = "disconnect";

	/**
	 * Method name to connect to the device.
	 * 
	 */
	public static final String CONNECT = "connect";

	/**
	 * Method name to pair with the device.
	 * 
	 */
	public static final String PAIR = "pair";

	public static final String REMOVE = "remove";

	/**
	 * Method name to cancel any active pairing operation.
	 * 
	 */
	public static final String CANCEL_PAIRING = "cancelPairing";

	/**
	 * Method name to connect to a device's profile.
	 * 
	 */
	public static final String CONNECT_PROFILE = "connectProfile";

	/**
	 * Method name to uncouple a connection to a device's profile.
	 * 
	 */
	public static final String DISCONNECT_PROFILE = "disconnectProfile";
	
	//////////////////////////////////////////////////////////////////
	/////////////// ADAPTER AND DEVICE AGENT METHODS /////////////////
	//////////////////////////////////////////////////////////////////

	public static final String SET_PROPERTIES = "setProperties";
	
	//////////////////////////////////////////////////////////////////
	/////////////// DEVICE AGENT METHODS /////////////////////////////
	//////////////////////////////////////////////////////////////////
	
	public static final String DISPLAY_PASSKEY = "displayPasskey";

	public static final String DISPLAY_PIN_CODE = "displayPinCode";

	public static final String REQUEST_PASSKEY = "requestPasskey";

	public static final String REQUEST_PIN_CODE = "requestPinCode";

	public static final String REQUEST_CONFIRMATION = "requestConfirmation";
	
	public static final String PASSKEY = "passkey";

	public static final String ENTERED = "entered";

	public static final String PIN_CODE = "pinCode";

	//////////////////////////////////////////
	/////////////// SERVICE //////////////////
	//////////////////////////////////////////

	public static final String PRIMARY = "primary";

	/**
	 * Hyphenated, unlike most names here, so it must match the server spelling exactly.
	 */
	public static final String SERVICE_UUID = "service-uuid";

	/**
	 * Method name to get the list of characteristics of the service.
	 * 
	 */
	public static final String GET_CHARACTERISTICS = "getCharacteristics";
	
	//////////////////////////////////////////////////
	/////////////// NOTIFICATION AGENT //////////////
	//////////////////////////////////////////////////
	
	public static final String NOTIFYING = "notifying";

	public static final String FLAGS = "flags";

	public static final String VALUE = "value";

	public static final String ENABLE_NOTIFICATIONS = "enableNotifications";

	public static final String DISABLE_NOTIFICATIONS = "disableNotifications";

	public static final String CONFIRM = "confirm";

	public static final String READ_VALUE = "readValue";

	public static final String WRITE_VALUE = "writeValue";

	//////////////////////////////////////////
	/////////////// MANAGER //////////////////
	//////////////////////////////////////////

	/**
	 * Method name to get the list of available BluetoothServices.
	 * 
	 */
	public static final String GET_SERVICES = "getServices";

	public static final String PAIRABLE_TIMEOUT = "pairableTimeout";

	public static final String DISCOVERABLE_TIMEOUT = "discoverableTimeout";

	public static final String DISCOVERING = "discovering";

	/**
	 * Method name to stop discovery for nearby devices.
	 * 
	 */
	public static final String STOP_DISCOVERY = "stopDiscovery";

	/**
	 * Method name to remove an already discovered device.
	 * 
	 */
	public static final String REMOVE_DEVICE = "removeDevice";

	public static final String DUPLICATE_DATA = "duplicateData";
	
	/**
	 * Hyphenated like SERVICE_UUID; keep the spelling the server expects.
	 */
	public static final String CHAR_UUID = "char-uuid";

	/**
	 * Method name to get the list of BluetoothGattDescriptors of the
	 * BluetoothGATTCharacteristic.
	 * 
	 */
	public static final String GET_DESCRIPTORS = "getDescriptors";
	
	//////////////////////////////////////////////////////////////////
	/////////////////////// JSON PROCESSING UTILITIES ////////////////
	//////////////////////////////////////////////////////////////////
	
	public static final String[] jsonArrayToStringArray(JSONArray jsonArray) {
		// An empty array gives an empty result; a non-string element makes getString throw.
		int length = jsonArray.length();
		String[] strArr = new String[length];
		
		for (int i = 0; i < length; i++) {
			strArr[i] = jsonArray.getString(i);
		}
		
		return strArr;
	}
	
	/**
	 * Builds a map from entries of the form {key: string, value: Base64 text}. A later entry with
	 * the same key replaces an earlier one.
	 */
	public static final HashMap<String, byte[]> jsonArrayToHashMapStringKey(JSONArray jsonArray) throws BluetoothException {
		int length = jsonArray.length();
		HashMap<String, byte[]> map = new HashMap<>();
		JSONObject jsonObj;
		for (int i = 0; i < length; i++) {
			jsonObj = jsonArray.getJSONObject(i);
			// A missing key is not caught here, so the JSON library exception escapes unwrapped.
			// Only the Base64 decode step is turned into a BluetoothException.
			String key = jsonObj.getString(JSONUtils.KEY);
			byte[] value;
			try
			{			
				// Decodes the platform-default bytes of the Base64 text into the raw value.
				value = Base64.decode(jsonObj.getString(JSONUtils.VALUE).getBytes());
			}
			catch (Exception e)
			{
				throw new BluetoothException("Error while parsing " + jsonObj, e);
			}
			map.put(key, value);
		}
		
		return map;
	}
	
	/**
	 * Only the upper bound is checked. 40000 throws, while -40000 passes and wraps to 25536 when
	 * cast.
	 */
	public static final short convertToShort(int number) throws BluetoothException {
		if (number > Short.MAX_VALUE) {
			throw new BluetoothException("Value too big to convert to short: " + number);
		}
		return (short) number;
	}
	
	/**
	 * Same as the string-keyed version, but keys are ints narrowed through convertToShort, which
	 * can throw before the value is decoded.
	 */
	public static final HashMap<Short, byte[]> jsonArrayToHashMapShortKey(JSONArray jsonArray) throws BluetoothException {
		int length = jsonArray.length();
		HashMap<Short, byte[]> map = new HashMap<>();
		JSONObject jsonObj;
		for (int i = 0; i < length; i++) {
			jsonObj = jsonArray.getJSONObject(i);
			Short key = convertToShort(jsonObj.getInt(JSONUtils.KEY));
			byte[] value;
			try
			{			
				value = Base64.decode(jsonObj.getString(JSONUtils.VALUE).getBytes());
			}
			catch (Exception e)
			{
				throw new BluetoothException("Error while parsing " + jsonObj, e);
			}
			map.put(key, value);
		}
		
		return map;
	}
	
	/**
	 * Same as the string-keyed version, but keys stay as int with no range check.
	 */
	public static final HashMap<Integer, byte[]> jsonArrayToHashMapIntegerKey(JSONArray jsonArray) throws BluetoothException {
		int length = jsonArray.length();
		HashMap<Integer, byte[]> map = new HashMap<>();
		JSONObject jsonObj;
		for (int i = 0; i< length; i++) {
			jsonObj = jsonArray.getJSONObject(i);
			Integer key = jsonObj.getInt(JSONUtils.KEY);
			byte[] value;
			try
			{			
				value = Base64.decode(jsonObj.getString(JSONUtils.VALUE).getBytes());
			}
			catch (Exception e)
			{
				throw new BluetoothException("Error while parsing " + jsonObj, e);
			}
			map.put(key, value);
		}
		
		return map;
	}
	
	/**
	 * Utility method for executing basic JSON calls. This call does not return
	 * any result. Successful execution is determined by the response status - 0
	 * means success.
	 * 
	 * @param params
	 *            method parameters
	 * @param methodName
	 *            name of the method to invoke
	 * @return true - if successful
	 * @throws BluetoothException
	 *             if there was error while invoking the method
	 */
	public static boolean basicJSONCall(HashMap<String, Object> params, String methodName)
			throws BluetoothException
	{
		// The callback is handed to the processor, which is expected to deliver the response
		// through responseReceived.
		RemoteCallback remoteCallback = new RemoteCallback();

		JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();		
		jsonProcessor.addClientRequest(methodName, params, remoteCallback);

		try {
			// A timeout also arrives here as InterruptedException and is wrapped in the same way.
			remoteCallback.waitForNotification();
		} catch (InterruptedException exc) {
			throw new BluetoothException("Interrupted while waiting for response notification!", exc);
		}
		
		String errMsg;
		
		// A server error is checked before the status, because an error response leaves status at
		// its default, STATUS_OK.
		if ((errMsg = remoteCallback.getErrorMessage()) != null) {
			throw new BluetoothException(errMsg);
		}

		// Any non-zero status counts as failure, including STATUS_REJECTED.
		if (remoteCallback.getStatus() != JSONUtils.STATUS_OK) {
			throw new BluetoothException("Remote call to " + methodName + " returned status " + remoteCallback.getStatus());
		}

		return true;
	}

}
