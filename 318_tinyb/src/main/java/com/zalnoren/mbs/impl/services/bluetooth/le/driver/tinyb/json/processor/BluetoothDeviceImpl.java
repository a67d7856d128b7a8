/*
 * Represents one remote Bluetooth LE device on top of a JSON-RPC backend. The constructor copies a
 * snapshot of the device's properties out of a JSON object, and the command methods send a
 * parameter map (context "device", adapter address, device address) through
 * JSONUtils.basicJSONCall. getServices sends an asynchronous request, blocks until its nested
 * callback is signalled, and then caches the returned services by UUID. eventReceived applies
 * incoming property notifications to the cached fields and forwards them to the registered
 * callback, or routes characteristic and descriptor notifications to the cached service objects,
 * so those are dropped until getServices has run at least once.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothAdapter;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothDevice;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothEvent;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothGattService;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothNotification;
import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.EventHandler;
import com.zalnoren.util.encode.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDeviceImpl implements BluetoothDevice, EventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(BluetoothDeviceImpl.class);
    /**
     * The single listener for device events; set by enableNotifications, cleared by
     * disableNotifications, and read under synch in eventReceived before being invoked.
     */
    private BluetoothNotification<BluetoothEvent<Object>> notificationCallback;
    /**
     * Lock guarding services and notificationCallback; the plain property fields are assigned
     * without it, both in the constructor and in eventReceived.
     */
    private Object synch = new Object();

    private String address;
    private String addressType;
    private String alias;
    private String name;
    private long bluetoothClass;
    private int appearance;
    private String[] uuids;
    private boolean paired;
    private boolean connected;
    private boolean trusted;
    private boolean blocked;
    private boolean legacyPairing;
    private short rssi;
    private String modalias;
    private HashMap<String, byte[]> serviceData;
    private HashMap<Short, byte[]> advertisingData;
    private HashMap<Integer, byte[]> manufacturerData;
    private boolean servicesResolved;
    private byte[] advertisingFlags;
    private short txPower;
    private String icon;

    private BluetoothAdapterImpl adapter;
    /**
     * Null until the first successful getServices, then keyed by service UUID; if two services
     * share a UUID, the one later in the response list replaces the earlier one.
     */
    private HashMap<String, BluetoothGattService> services;

    /**
     * Keys read with getString or getBoolean without a has() check (address, addressType, alias
     * and the five pairing and connection flags, plus servicesResolved) are required, and org.json
     * throws JSONException when one is missing; the optional keys leave numeric fields at 0 and
     * object fields at null when absent.
     */
    public BluetoothDeviceImpl(BluetoothAdapterImpl adapter, JSONObject device) throws BluetoothException {
        super();

        this.adapter = adapter;
        address = device.getString("address");
        addressType = device.getString("addressType");
        alias = device.getString("alias");
        if (device.has("name") && !device.isNull("name")) {
            name = device.getString("name");
        }
        // The numeric optional keys are only checked for presence, unlike the string and array
        // keys, which are also checked for JSON null.
        if (device.has("bluetoothClass")) {
            bluetoothClass = device.getLong("bluetoothClass");
        }
        if (device.has("appearance")) {
            appearance = device.getInt("appearance");
        }
        if (device.has("icon") && !device.isNull("icon")) {
            icon = device.getString("icon");
        }
        if (device.has("uuids")
                && !device.isNull("uuids")) {
            uuids = JSONUtils.jsonArrayToStringArray(device.getJSONArray("uuids"));
        }
        paired = device.getBoolean("paired");
        connected = device.getBoolean("connected");
        trusted = device.getBoolean("trusted");
        blocked = device.getBoolean("blocked");
        legacyPairing = device.getBoolean("legacyPairing");
        if (device.has("rssi")) {
            // convertToShort can throw BluetoothException, as the catches in eventReceived show;
            // here that exception propagates out of the constructor.
            rssi = JSONUtils.convertToShort(device.getInt("rssi"));
        }
        if (device.has("modalias")
                && !device.isNull("modalias")) {
            modalias = device.getString("modalias");
        }
        if (device.has("manufacturerData")
                && !device.isNull("manufacturerData")) {
            manufacturerData = JSONUtils.jsonArrayToHashMapIntegerKey(device
                    .getJSONArray("manufacturerData"));
        }
        if (device.has("serviceData")
                && !device.isNull("serviceData")) {
            serviceData = JSONUtils
                    .jsonArrayToHashMapStringKey(device.getJSONArray("serviceData"));
        }
        if (device.has("txPower")) {
            txPower = JSONUtils.convertToShort(device.getInt("txPower"));
        }
        servicesResolved = device.getBoolean("servicesResolved");
        if (device.has("advertisingFlags")
                && !device.isNull("advertisingFlags")) {
            // Any decoding failure is wrapped in a BluetoothException that carries both the raw
            // flag string and the whole device object, so the constructor fails instead of leaving
            // advertisingFlags half set.
            try {
                advertisingFlags = Base64
                        .decode(device.getString("advertisingFlags").getBytes());
            } catch (Exception e) {
                throw new BluetoothException("Could not decode advertising flags "
                        + device.getString("advertisingFlags") + " of json object "
                        + device, e);
            }
        }
        if (device.has("advertisingData")
                && !device.isNull("advertisingData")) {
            advertisingData = JSONUtils.jsonArrayToHashMapShortKey(device
                    .getJSONArray("advertisingData"));
        }
    }

    @Override
    public void revive() throws BluetoothException {
        Collection<BluetoothGattService> serviceObjects = null;
        synchronized (synch) {
            if (services == null) {
                return;
            }
            serviceObjects = services.values();
        }
        for (BluetoothGattService service : serviceObjects) {
            service.revive();
        }
    }

    @Override
    public boolean disconnect() throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);

        return JSONUtils.basicJSONCall(params, "disconnect");
    }

    @Override
    public boolean connect() throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);

        return JSONUtils.basicJSONCall(params, "connect");
    }

    @Override
    public boolean connectProfile(String uuid) throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);
        params.put("uuid", uuid);

        return JSONUtils.basicJSONCall(params, "connectProfile");
    }

    @Override
    public boolean disconnectProfile(String uuid) throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);
        params.put("uuid", uuid);

        return JSONUtils.basicJSONCall(params, "disconnectProfile");
    }

    @Override
    public boolean pair() throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);

        return JSONUtils.basicJSONCall(params, "pair");
    }

    @Override
    public boolean remove() throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);

        return JSONUtils.basicJSONCall(params, "remove");
    }

    @Override
    public boolean cancelPairing() throws BluetoothException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);

        return JSONUtils.basicJSONCall(params, "cancelPairing");
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getAddressType() {
        return addressType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public long getBluetoothClass() {
        return bluetoothClass;
    }

    @Override
    public int getAppearance() {
        return appearance;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public boolean getPaired() {
        return paired;
    }

    @Override
    public boolean getConnected() {
        return connected;
    }

    @Override
    public String getModalias() {
        return modalias;
    }

    @Override
    public short getTxPower() {
        return txPower;
    }

    @Override
    public List<BluetoothGattService> getServices() throws BluetoothException {
        GetServicesRemoteCallback remoteCallback = new GetServicesRemoteCallback(this);
        JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
        HashMap<String, Object> params = getJSONParams();
        jsonProcessor.addClientRequest("getServices", params, remoteCallback);

        try {
            remoteCallback.waitForNotification();
        } catch (InterruptedException e) {
            throw new BluetoothException("Interrupted while waiting for response notification!", e);
        }

        String errorMessage;
        // A non-null error message comes either from the response's "error" object or from a JSON
        // parsing failure inside the callback.
        if ((errorMessage = remoteCallback.getErrorMessage()) != null) {
            throw new BluetoothException(errorMessage);
        }

        List<BluetoothGattService> lServices = remoteCallback.getServices();
        // Clearing and refilling happen in one synchronized block, so eventReceived, which looks
        // services up under the same lock, sees either the old set or the complete new set, never
        // a partial one.
        synchronized (synch) {
            if (services == null) {
                services = new HashMap<String, BluetoothGattService>();
            } else {
                services.clear();
            }
            for (BluetoothGattService service : lServices) {
                services.put(service.getUUID(), service);
            }
        }

        // Returns the callback's list in response order rather than the map, so duplicates by UUID
        // still appear here even though only one of them is cached.
        return lServices;
    }

    @Override
    public boolean getServicesResolved() {
        return servicesResolved;
    }

    @Override
    public byte[] getAdvertisingFlags() {
        return advertisingFlags;
    }

    @Override
    public Map<Short, byte[]> getAdvertisingData() {
        return advertisingData;
    }

    @Override
    public boolean getTrusted() {
        return trusted;
    }

    @Override
    public boolean getBlocked() {
        return blocked;
    }

    @Override
    public boolean getLegacyPairing() {
        return legacyPairing;
    }

    @Override
    public Map<String, byte[]> getServiceData() {
        return serviceData;
    }

    @Override
    public short getRSSI() {
        return rssi;
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Map<Integer, byte[]> getManufacturerData() {
        return manufacturerData;
    }

    @Override
    public String[] getUUIDs() {
        return uuids;
    }

    @Override
    public void setAlias(String value) throws BluetoothException {
        HashMap<String, Object> params = getJSONParams();
        params.put("alias", value);
        JSONUtils.basicJSONCall(params, "setProperties");
    }

    @Override
    public void setTrusted(boolean value) throws BluetoothException {
        HashMap<String, Object> params = getJSONParams();
        params.put("trusted", value);
        JSONUtils.basicJSONCall(params, "setProperties");
    }

    @Override
    public void setBlocked(boolean value) throws BluetoothException {
        HashMap<String, Object> params = getJSONParams();
        params.put("blocked", value);
        JSONUtils.basicJSONCall(params, "setProperties");
    }

    @Override
    public void enableNotifications(BluetoothNotification<BluetoothEvent<Object>> callback) throws BluetoothException {
        synchronized (synch) {
            notificationCallback = callback;
        }
    }

    @Override
    public void disableNotifications() throws BluetoothException {
        synchronized (synch) {
            notificationCallback = null;
        }
    }

    @Override
    public void eventReceived(JSONObject jsonObject) {
        JSONObject paramsObject = jsonObject.getJSONObject("params");
        String context = paramsObject.getString("context");
        String method = jsonObject.getString("method");
        if ("device".equals(context)) {
            // -1 marks "nothing recognised"; every handled branch replaces it with the numeric
            // type passed to BluetoothEvent.
            int eventType = -1;
            Object value = null;
            // Keys are tested in a fixed order and only the first match is applied. For example,
            // params holding both "alias" and "paired" update alias, send one event with type 34,
            // and leave paired unchanged.
            if ("notification".equals(method)) {
                if (paramsObject.has("alias")) {
                    eventType = 34;
                    alias = paramsObject.getString("alias");
                    value = alias;
                } else if (paramsObject.has("paired")) {
                    eventType = 35;
                    paired = paramsObject.getBoolean("paired");
                    value = paired;
                } else if (paramsObject.has("blocked")) {
                    eventType = 37;
                    blocked = paramsObject.getBoolean("blocked");
                    value = blocked;
                } else if (paramsObject.has("connected")) {
                    eventType = 40;
                    connected = paramsObject.getBoolean("connected");
                    value = connected;
                } else if (paramsObject.has("trusted")) {
                    eventType = 36;
                    trusted = paramsObject.getBoolean("trusted");
                    value = trusted;
                } else if (paramsObject.has("rssi")) {
                    eventType = 38;
                    // If conversion fails, eventType is already 38 but value stays null, so the
                    // listener still receives an event with a null value and rssi keeps its
                    // previous value; the txPower, advertising and data branches below behave the
                    // same way.
                    try {
                        rssi = JSONUtils.convertToShort(paramsObject.getInt("rssi"));
                        value = rssi;
                    } catch (BluetoothException e) {
                        LOG.error("Error while parsing rssi from {}", jsonObject, e);
                    }
                } else if (paramsObject.has("txPower")) {
                    eventType = 39;
                    try {
                        txPower = JSONUtils
                                .convertToShort(paramsObject.getInt("txPower"));
                        value = txPower;
                    } catch (BluetoothException e) {
                        LOG.error("Error while parsing tx power from {}", jsonObject, e);
                    }
                } else if (paramsObject.has("servicesResolved")) {
                    eventType = 43;
                    servicesResolved = paramsObject.getBoolean("servicesResolved");
                    value = servicesResolved;
                } else if (paramsObject.has("advertisingFlags")
                        && !paramsObject.isNull("advertisingFlags")) {
                    eventType = 33;
                    try {
                        // Decoded with the same Base64 helper as in the constructor, but failures
                        // here are logged instead of thrown, so one bad notification does not
                        // break event delivery.
                        advertisingFlags = Base64
                                .decode(paramsObject.getString("advertisingFlags")
                                        .getBytes());
                        value = advertisingFlags;
                    } catch (Exception e) {
                        LOG.error("Error while decoding advertising flags from {}", jsonObject, e);
                    }
                } else if (paramsObject.has("advertisingData")
                        && !paramsObject.isNull("advertisingData")) {
                    eventType = 32;
                    JSONArray jsonAdvData = paramsObject.getJSONArray("advertisingData");
                    try {
                        advertisingData = JSONUtils.jsonArrayToHashMapShortKey(jsonAdvData);
                        value = advertisingData;
                    } catch (BluetoothException e) {
                        LOG.error("Error while parsing advertising data from {}", jsonObject, e);
                    }
                } else if (paramsObject.has("manufacturerData")
                        && !paramsObject.isNull("manufacturerData")) {
                    eventType = 41;
                    JSONArray jsonMnfData = paramsObject
                            .getJSONArray("manufacturerData");
                    try {
                        manufacturerData = JSONUtils.jsonArrayToHashMapIntegerKey(jsonMnfData);
                        value = manufacturerData;
                    } catch (BluetoothException e) {
                        LOG.error("Error while parsing manufacturer data  from {}", jsonObject, e);
                    }
                } else if (paramsObject.has("serviceData")) {
                    eventType = 42;
                    JSONArray jsonSrvData = paramsObject.getJSONArray("serviceData");
                    try {
                        serviceData = JSONUtils.jsonArrayToHashMapStringKey(jsonSrvData);
                        value = serviceData;
                    } catch (BluetoothException e) {
                        LOG.error("Error while parsing service data from {}", jsonObject, e);
                    }
                }
            } else if (method.equals("displayPasskey")) {
                // The five authentication methods all use event type 44; the
                // AuthenticationEventImpl value tells them apart by its Type and carries the
                // top-level message "id", which sits beside "params" rather than inside it.
                eventType = 44;
                int passkey = paramsObject.getInt("passkey");
                int entered = paramsObject.getInt("entered");
                value = new AuthenticationEventImpl(jsonObject.getInt("id"),
                        AuthenticationEventImpl.Type.PASSKEY_NOTIFICATION, passkey, entered);
            } else if (method.equals("displayPinCode")) {
                eventType = 44;
                // The pin code arrives as a JSON integer and is turned into its decimal string,
                // e.g. 1234 becomes "1234"; a pin with leading zeros would lose them in that
                // conversion.
                int pinCode = paramsObject.getInt("pinCode");
                value = new AuthenticationEventImpl(jsonObject.getInt("id"),
                        AuthenticationEventImpl.Type.PIN_CODE_NOTIFICATION, Integer.toString(pinCode));
            } else if (method.equals("requestConfirmation")) {
                eventType = 44;
                int passkey = paramsObject.getInt("passkey");
                value = new AuthenticationEventImpl(jsonObject.getInt("id"),
                        AuthenticationEventImpl.Type.REQUEST_CONFIRMATION, passkey);
            } else if (method.equals("requestPasskey")) {
                eventType = 44;
                value = new AuthenticationEventImpl(jsonObject.getInt("id"),
                        AuthenticationEventImpl.Type.REQUEST_PASSKEY);
            } else if (method.equals("requestPinCode")) {
                eventType = 44;
                value = new AuthenticationEventImpl(jsonObject.getInt("id"),
                        AuthenticationEventImpl.Type.REQUEST_PIN_CODE);
            }
            // Reached for an unknown method or a notification with no recognised key; such
            // messages are logged and no event is delivered.
            if (eventType == -1) {
                LOG.warn("Could not extract event value from json notification {}", jsonObject);
                return;
            }

            BluetoothNotification<BluetoothEvent<Object>> btNotification = null;
            // The callback reference is read under the lock but run outside it, so the listener
            // can call enableNotifications or disableNotifications without deadlocking on synch.
            synchronized (synch) {
                btNotification = notificationCallback;
            }
            if (btNotification != null) {
                BluetoothEvent<Object> event = new BluetoothEvent<Object>(eventType, value);
                btNotification.run(event);
            }
        } else if ("characteristic".equals(context)
                || "descriptor".equals(context)) {
            // A characteristic notification carries its own UUID in "uuid", whereas a descriptor
            // notification carries the owning characteristic in "char-uuid" and its own UUID in
            // "uuid".
            boolean charContext = context.equals("characteristic");
            String charUuid = charContext ? paramsObject.getString("uuid")
                    : paramsObject.getString("char-uuid");
            String serviceUUid = paramsObject.getString("service-uuid");
            BluetoothGattServiceImpl service = null;
            synchronized (synch) {
                // Lookups depend on the cache built by getServices; before the first call services
                // is null, and the notification is logged and dropped below.
                service = (BluetoothGattServiceImpl) (services == null ? null : services.get(serviceUUid));
            }
            if (service == null) {
                LOG.warn("Received notification for nonexistent service {}", jsonObject);
                return;
            }

            BluetoothGattCharacteristicImpl characteristic = service
                    .getCharacteristic(charUuid);
            if (characteristic == null) {
                LOG.warn("Received notification for nonexistent characteristic {}", jsonObject);
                return;
            }

            if (charContext) {
                // Only the params object is passed down, not the whole JSON-RPC message, so the
                // characteristic and descriptor handlers read their fields directly from it.
                characteristic.eventReceived(paramsObject);
            } else {
                String descriptorUuid = paramsObject.getString("uuid");
                BluetoothGattDescriptorImpl descriptor = (BluetoothGattDescriptorImpl) characteristic
                        .getDescriptor(descriptorUuid);
                if (descriptor == null) {
                    LOG.warn("Received notification for nonexistent descriptor {}", jsonObject);
                    return;
                }
                descriptor.eventReceived(paramsObject);
            }

        }
    }

    /**
     * Returns a new map on every call so callers such as setAlias can add their own keys without
     * affecting other requests.
     */
    private HashMap<String, Object> getJSONParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("context", "device");
        params.put("adapter", adapter.getAddress());
        params.put("address", address);
        return params;
    }

    /**
     * Collects the result of one getServices request and wakes the thread blocked in
     * waitForNotification. errorMessage, lock, notified and responseReceived come from
     * RemoteCallback.
     */
    static class GetServicesRemoteCallback extends RemoteCallback {
        /**
         * Given to every BluetoothGattServiceImpl built from the response as its owning device.
         */
        private BluetoothDevice device;
        private List<BluetoothGattService> lServices;

        public GetServicesRemoteCallback(BluetoothDevice device) {
            this.device = device;
        }

        List<BluetoothGattService> getServices() {
            return lServices;
        }

        @Override
        public void responseReceived(JSONObject response) {
            try {
                if (response != null) {
                    if (response.has("result")) {
                        // A JSON null result means the device has no services and yields an empty
                        // list rather than null.
                        if (response.isNull("result")) {
                            lServices = new ArrayList<BluetoothGattService>(0);
                        } else {
                            JSONArray result = response.getJSONArray("result");
                            int length = result.length();
                            // One service object is built per array element in order, e.g. a
                            // three-element result gives a list of three services.
                            lServices = new ArrayList<BluetoothGattService>(length);
                            for (int i = 0; i < length; i++) {
                                BluetoothGattServiceImpl service = new BluetoothGattServiceImpl(device,
                                        result.getJSONObject(i));
                                lServices.add(service);
                            }
                        }
                    } else if (response.has("error")) {
                        JSONObject error = response.getJSONObject("error");
                        // An error object without a "message" key leaves errorMessage null, so
                        // getServices does not see it as an error.
                        errorMessage = error.has("message")
                                ? error.getString("message")
                                : null;
                    }

                }
            } catch (JSONException jsonExc) {
                // Storing the parse failure's message makes getServices throw a BluetoothException
                // instead of using a partly built list.
                errorMessage = jsonExc.getMessage();
                LOG.error("Error while parsing response {}", response, jsonExc);
            } finally {
                // wake up the thread waiting in waitForNotification, whatever the outcome
                try {
                    // The signal is sent only if the lock is obtained within
                    // JSONRPCProcessor.LOCK_TIMEOUT milliseconds; otherwise notified stays unset
                    // and nothing is signalled.
                    if (lock.tryLock(JSONRPCProcessor.LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        try {
                            // notified is set before signalAll while the lock is held, so a waiter
                            // can check the flag after waking and tell a real response from a
                            // spurious wakeup.
                            notified = true;
                            responseReceived.signalAll();
                        } finally {
                            lock.unlock();
                        }
                    }
                } catch (InterruptedException e) {
                    LOG.error("Could not obtain lock! Failed to process response: {}", response, e);
                }
            }
        }
    }
}
