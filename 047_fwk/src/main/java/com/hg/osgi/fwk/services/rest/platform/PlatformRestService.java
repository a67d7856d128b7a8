package com.hg.osgi.fwk.services.rest.platform;

import com.hg.osgi.fwk.rest.platform.dto.HostnameDTO;
import com.hg.osgi.fwk.rest.platform.dto.IsAliveDTO;
import com.hg.osgi.fwk.rest.platform.dto.ProcessDTO;
import com.hg.osgi.fwk.rest.platform.dto.RestartParametersDTO;
import com.hg.osgi.fwk.rest.platform.dto.SoftwareVersionDTO;
import com.hg.osgi.fwk.rest.platform.dto.WatchdogDTO;
import com.hg.osgi.fwk.services.platform.exception.PlatformException;

import java.util.List;

import javax.ws.rs.core.Response;

/**
 * <p>
 * These REST services handle platform information.
 * </p>
 */
public interface PlatformRestService {

	/**
	 * Get the hostname.
	 * 
	 * @return Hostname.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	HostnameDTO getHostname() throws PlatformException;

	/**
	 * Change the hostname.
	 * 
	 * @param hostname
	 *            New hostname.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	void updateHostname(HostnameDTO hostname) throws PlatformException;

	/**
	 * Get processes for monitored processes.
	 * 
	 * @return Array with Processes objects.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	List<ProcessDTO> getProcesses() throws PlatformException;

	/**
	 * Get specific process monitoring information.
	 * 
	 * @param processName
	 *            Process name.
	 * @return Array with Process object.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	List<ProcessDTO> getProcesses(String processName) throws PlatformException;

	/**
	 * Update process. This operation is used to start stop process.
	 * 
	 * @param process
	 *            process command and new state object.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	void updateProcess(ProcessDTO process) throws PlatformException;

	/**
	 * Get the watchdog state.
	 * 
	 * @return New watchdog state.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	WatchdogDTO getWatchdog() throws PlatformException;

	/**
	 * Get the software version.
	 * 
	 * @return Software version DTO
	 * @throws PlatformException
	 *             the platform exception
	 */
	SoftwareVersionDTO getSoftwareVersion() throws PlatformException;

	/**
	 * Update the watchdog state.
	 * 
	 * @param duration
	 *            Duration in seconds.
	 * @param watchdog
	 *            New watchdog state.
	 * @throws PlatformException
	 *             the platform exception.
	 */
	void updateWatchdog(long duration, WatchdogDTO watchdog)
			throws PlatformException;

    /**
     * Restart framework operation.
     * 
     * @param parameters
     *            to provide to Restart Manager.
     * @throws PlatformException
     */
    void restart(RestartParametersDTO parameters) throws PlatformException;

    /**
     * Get framework logs.
     * 
     * @return text file with logs.
     * @throws PlatformException
     */
    Response getFrameworkLogs() throws PlatformException;

    /**
     * Delete framework logs file.
     * 
     * @throws PlatformException
     */
    void deleteFrameworkLogs() throws PlatformException;

    /**
     * Get an archive containing framework logs and some statistics.
     * 
     * @return a zip file
     * @throws PlatformException
     */
    Response getArchiveLogs() throws PlatformException;

    /**
     * Check if a device is still alive by comparing its serial number.
     * 
     * @param serialNumber of the device to check
     * @return isAlive that is true if the device is still alive
     */
    IsAliveDTO isAlive(String serialNumber);
}
