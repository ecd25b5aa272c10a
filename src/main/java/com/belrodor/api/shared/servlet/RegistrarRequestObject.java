/*
 * Immutable request body carrying a key, the device id and the register flag. A single type serves
 * both registering and unregistering, and the flag alone chooses between them. All three values
 * are set once in the constructor.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

/**
 * Registers (register true) or unregisters a device id for push mail.
 */
public class RegistrarRequestObject implements Serializable {

    private String key;
    private String deviceId;
    private boolean register;

    public RegistrarRequestObject(String key, String deviceId, boolean register) {
        this.key = key;
        this.deviceId = deviceId;
        this.register = register;
    }

    public String getKey() {
        return key;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isRegister() {
        return register;
    }
}
