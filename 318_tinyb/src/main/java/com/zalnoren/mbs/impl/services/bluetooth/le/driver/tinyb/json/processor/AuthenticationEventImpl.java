/*
 * Represents one pending authentication request from the Bluetooth stack and answers it by queuing
 * a JSON result, keyed by the request's jsonId, on the JSONRPCProcessor obtained from
 * BluetoothManagerImpl. The constructors differ only in which optional fields they fill; any unset
 * field keeps its default of 0 or null. Each reply method checks the request type before building
 * its result: passkey requests need providePasskey, PIN code requests need providePinCode, all
 * other types use confirm, and reject accepts any type. A package-level BluetoothException from
 * the processor is rethrown as the service-level BluetoothException, carrying only its message.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.services.btle.AuthenticationEvent;
import com.zalnoren.mbs.services.btle.BluetoothException;

import org.json.JSONObject;

public class AuthenticationEventImpl implements AuthenticationEvent {
    public enum Type {
        PASSKEY_NOTIFICATION, REQUEST_PASSKEY, PIN_CODE_NOTIFICATION, REQUEST_PIN_CODE, REQUEST_CONFIRMATION
    }
    
    private Type type;
    /**
     * This id is passed to addClientResponse with every reply, so the response is matched to the
     * request that raised this event.
     */
    private int jsonId;
    private int passkey;
    private int entered;
    private String pinCode;

    public AuthenticationEventImpl(int jsonId, Type authType, int passkey, int entered) {
        this.type = authType;
        this.jsonId = jsonId;
        this.passkey = passkey;
        this.entered = entered;
    }

    public AuthenticationEventImpl(int jsonId, Type authType, int passkey) {
        this.type = authType;
        this.jsonId = jsonId;
        this.passkey = passkey;
    }

    public AuthenticationEventImpl(int jsonId, Type authType, String pinCode) {
        this.type = authType;
        this.jsonId = jsonId;
        this.pinCode = pinCode;
    }
    
    /**
     * Used when the request carries no data; getPasskey and getEntered then return 0, and
     * getPinCode returns null.
     */
    public AuthenticationEventImpl(int jsonId, Type authType) {
        this.type = authType;
        this.jsonId = jsonId;
    }
    
    @Override
    public Type getType() {
        return type;
    }
    
    @Override
    public String getPinCode() {
        return pinCode;
    }

    public int getPasskey() {
        return passkey;
    }

    public int getEntered() {
        return entered;
    }

    @Override
    public void reject() throws com.zalnoren.mbs.services.btle.BluetoothException {
        try {
            JSONObject result = new JSONObject();
            // Status 1 signals refusal, while confirm sends status 0 for acceptance.
            result.put("status", 1);

            // The processor is fetched from BluetoothManagerImpl's static accessor each time a
            // reply is sent.
            JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
            jsonProcessor.addClientResponse(result, jsonId);
        } catch (com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException ble) {
            // The wrapper keeps only the message, so the original cause and its stack trace are
            // lost.
            throw new com.zalnoren.mbs.services.btle.BluetoothException(ble.getMessage());
        }
    }

    @Override
    public void providePasskey(int passkey) throws com.zalnoren.mbs.services.btle.BluetoothException {
        try {
            // This check sits inside the try, but IllegalStateException is unchecked, so it passes
            // through the catch and nothing is queued.
            if (type != Type.REQUEST_PASSKEY) {
                throw new IllegalStateException("Only RequestPasskey requests can be serviced by providePasskey method!");
            }

            JSONObject result = new JSONObject();
            result.put("passkey", passkey);

            JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
            jsonProcessor.addClientResponse(result, jsonId);
        } catch (com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException ble) {
            throw new com.zalnoren.mbs.services.btle.BluetoothException(ble.getMessage());
        }
    }

    @Override
    public void providePinCode(String pinCode) throws com.zalnoren.mbs.services.btle.BluetoothException {
        try {
            if (type != Type.REQUEST_PIN_CODE) {
                throw new IllegalStateException("Only RequestPinCode requests can be serviced by providePinCode method!");
            }

            JSONObject result = new JSONObject();
            result.put("pinCode", pinCode);

            JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
            jsonProcessor.addClientResponse(result, jsonId);
        } catch (com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException ble) {
            throw new com.zalnoren.mbs.services.btle.BluetoothException(ble.getMessage());
        }
    }

    @Override
    public void confirm() throws com.zalnoren.mbs.services.btle.BluetoothException {
        try {
            // Every other type, including both notification types, may be confirmed with status 0.
            if (type == Type.REQUEST_PASSKEY || type == Type.REQUEST_PIN_CODE) {
                throw new IllegalStateException("RequestPasskey and RequestPinCode requests can not be confirmed! Use providePasskey or providePinCode methods!");
            }

            JSONObject result = new JSONObject();
            result.put("status", 0);

            JSONRPCProcessor jsonProcessor = BluetoothManagerImpl.getJSONProcessor();
            jsonProcessor.addClientResponse(result, jsonId);
        } catch (com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.BluetoothException ble) {
            throw new com.zalnoren.mbs.services.btle.BluetoothException(ble.getMessage());
        }
    }
 
}
