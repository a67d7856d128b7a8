/*
 * Contract for getting and setting a send delay and for reflecting a named class's fields.
 */
package com.welvera.domovea.devices.knx.service;

import java.lang.reflect.Field;

public interface KnxConfigurationService {
    long getDelayAfterSend();
    void setDelayAfterSend(long delayAfterSend);
    Field[] getFieldsForClassName(String className) throws ClassNotFoundException;
}
