/*
 * Groups one characteristic with its descriptor nodes and its public methods, each held as an
 * ordered list.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import com.zalnoren.mbs.services.btle.GattCharacteristic;

import java.lang.reflect.Method;
import java.util.List;

class Char {

    GattCharacteristic characteristic;
    List<Descr> descriptors;
    List<Method> methods;

}
