/*
 * Pairs one descriptor with the public methods declared by its class.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import com.zalnoren.mbs.services.btle.GattDescriptor;

import java.lang.reflect.Method;
import java.util.List;

class Descr {

    GattDescriptor descriptor;
    List<Method> methods;

}
