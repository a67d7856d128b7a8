/*
 * Pairs one GATT service with its ordered characteristic nodes.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import com.zalnoren.mbs.services.btle.GattService;

import java.util.List;

class Serv {

    GattService service;
    List<Char> characteristics;

}
