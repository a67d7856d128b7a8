package com.welvera.domovea.devices.iot.service;

/**
 * Interface to be implemented by all services that manage device pairing (IoT provider).
 */
public interface IotConfigurationService {
}
