/*
 * Transport choices: automatic selection, classic BR/EDR, or Low Energy.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

public enum TransportType {
    AUTO, BREDR, LE
}
