package com.hg.osgi.fwk.services.platform;

import com.hg.osgi.fwk.services.platform.exception.PlatformException;

import java.util.List;

/**
 * Provides methods to interact the system.
 * 
 *
 */
public interface PlatformManager {

    /**
     * Sets the hostname of the local unit.
     * 
     * @param newHostname
     *            The new hostname of the device.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    void setHostname(String newHostname) throws PlatformException;

    /**
     * Gets the hostname of the local unit.
     * 
     * @return The hostname of the device.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    String getHostname() throws PlatformException;

    /**
     * Gets the default hostname of the local unit set in the OS.
     * 
     * @return The hostname of the device.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    String getDefaultHostname() throws PlatformException;

    /**
     * Sets the state of the process.
     * 
     * @param processName
     *            The name of the process which will be set to the specified
     *            state.
     * @param state
     *            The state in which the the process will be set.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    void setProcessState(ProcessName processName, ServiceState state) throws PlatformException;

    /**
     * Gets the state of the process.
     * 
     * @param processName
     *            The name of the process which state will be returned.
     * @return The state of the process.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    ServiceState getProcessState(ProcessName processName) throws PlatformException;
    
    /**
     * Gets the running processes
     * 
     * @throws PlatformException
     *             Thrown when an internal error occurs
     */
    List<Process> getRunningProcesses() throws PlatformException;

    /**
     * Sets the state of the watchdog.
     * 
     * @param state
     *            The state in which the the watchdog will be set.
     * @param timeOut
     *            period of time in which the watchdog will be waiting  for next signal.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    void setWatchdogState(WatchdogState state, long timeOut) throws PlatformException;

    /**
     * Gets the state of the watchdog.
     * 
     * @return The state of the watchdog.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    WatchdogState getWatchdogState() throws PlatformException;

    /**
     * Returns the current software version.
     * 
     * @return {@link SoftwareVersion} object that contains information about software version
     */
    SoftwareVersion getSoftwareVersion();
    
    /**
     * Returns information about a process which is in the config.
     * 
     * @param processName
     *            Name of the process.
     * @return new object of {@link ProcessInfo} which contains the information about the given process.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    ProcessInfo getProcessInfo(ProcessName processName) throws PlatformException;
    
    /**
     * Get the device serial number 
     */
    public String getSerialNumber();
    
    /**
     * Gets the framework logs to attach to the logs archive.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    public byte[] getFrameworkLogs() throws PlatformException;
    
    /**
     * Delete the framework logs to attach to the logs archive.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    public void deleteFrameworkLogs() throws PlatformException;
    /**
     * Gets the other logs to attach to the logs archive.
     * @throws PlatformException
     *             Thrown when an internal error occurs.
     */
    public byte[] getLogsArchive() throws PlatformException;
}
