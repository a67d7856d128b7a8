/*
 * REST resource under /v1/system/platform for hostname, monitored processes, watchdog state,
 * software version, restart, log download or deletion and a serial-number liveness check. Each
 * endpoint checks its input, converts strings and integers to the platform enums or DTOs, and
 * delegates to PlatformManager, or to RestartManager for restarts; SCR injects both through the
 * bind and unbind methods. Invalid input is reported as a PlatformException carrying a code, which
 * PlatformExceptionMapper turns into a 400 response. The single-process lookup reuses the
 * all-processes listing to pick out the running instance.
 */
package com.hg.osgi.fwk.services.rest.platform.impl;

import com.hg.osgi.fwk.rest.platform.dto.HostnameDTO;
import com.hg.osgi.fwk.rest.platform.dto.IsAliveDTO;
import com.hg.osgi.fwk.rest.platform.dto.ProcessDTO;
import com.hg.osgi.fwk.rest.platform.dto.RestartParametersDTO;
import com.hg.osgi.fwk.rest.platform.dto.SoftwareVersionDTO;
import com.hg.osgi.fwk.rest.platform.dto.WatchdogDTO;
import com.hg.osgi.fwk.rest.platform.mapper.PlatformMapper;
import com.hg.osgi.fwk.rest.platform.mapper.PlatformMapperImpl;
import com.hg.osgi.fwk.services.platform.PlatformManager;
import com.hg.osgi.fwk.services.platform.ProcessInfo;
import com.hg.osgi.fwk.services.platform.ProcessName;
import com.hg.osgi.fwk.services.platform.ServiceState;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;
import com.hg.osgi.fwk.services.platform.WatchdogState;
import com.hg.osgi.fwk.services.platform.exception.PlatformException;
import com.hg.osgi.fwk.services.platform.exception.PlatformExceptionCode;
import com.hg.osgi.fwk.services.rest.platform.PlatformRestService;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform REST web service implementation.
 * 
 */
@Path("/v1/system/platform")
@Service(value = Object.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "platform"),
		@Property(name = "WebAppConfig.Name", value = "Platform REST Web Service") 
		})
public class PlatformRestServiceImpl implements PlatformRestService {

	/** The Logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/** Internal message */
	private static final String NO_PROCESS_REFERENCED_WITH_THIS_NAME = "No process referenced with this name";

	/**
	 * Platform manager.
	 */
	@SuppressWarnings("unused")
	@Reference
	PlatformManager platformManager;

    /** RestartManager service instance. */
    @SuppressWarnings("unused")
    @Reference
    RestartManager restartManager;

	/** The platform mapper. */
	private final PlatformMapper platformMapper = new PlatformMapperImpl();

	/**
	 * Constructor.
	 */
	public PlatformRestServiceImpl() {
	}

	/**
	 * Constructor.
	 * 
	 * @param platformManager
	 *            the platform manager.
	 */
	public PlatformRestServiceImpl(PlatformManager platformManager) {
		// Lets a caller supply the manager without SCR; restartManager then stays null, so restart
		// cannot be used on such an instance.
		this.platformManager = platformManager;
	}

	@GET
	@Path("/hostname")
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public HostnameDTO getHostname() throws PlatformException {
		// Stays null when the manager reports no hostname, so no DTO is built and the method
		// returns null.
		HostnameDTO hostnameDTO = null;
		String hostname = platformManager.getHostname();
		String defaultHostname = platformManager.getDefaultHostname();
		if (hostname != null) {
			hostnameDTO = new HostnameDTO(hostname, defaultHostname);
		}
		return hostnameDTO;
	}

	@PUT
	@Path("/hostname")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@Override
	public void updateHostname(HostnameDTO hostnameDTO) throws PlatformException {
		// Only a missing body is rejected here; a body with a null name is still passed to
		// setHostname.
		if (hostnameDTO == null) {
			throw new PlatformException("The hostname can't be empty", PlatformExceptionCode.EMPTY_HOSTNAME);
		} else {
			platformManager.setHostname(hostnameDTO.getName());
		}
	}

	@GET
	@Path("/processes")
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public List<ProcessDTO> getProcesses() throws PlatformException {
		// The manager's list holds only running processes, which is why every mapped entry is
		// stamped with the START state below.
		List<com.hg.osgi.fwk.services.platform.Process> runningProcesses = platformManager.getRunningProcesses();
		List<ProcessDTO> processDTOs = platformMapper.processesToProcessDTOs(runningProcesses);
		// The mapper may hand back null, so the state loop is skipped and null is returned.
		if (processDTOs != null) {
			for (ProcessDTO processDTO : processDTOs) {
				// State is sent as the enum's integer in string form, the same encoding
				// updateProcess parses back.
				processDTO.setState(String.valueOf(ServiceState.START.getIntValue()));
			}
		}
		return processDTOs;
	}

	@GET
	@Path("/processes/{processName}")
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public List<ProcessDTO> getProcesses(@PathParam(value = "processName") String processName)
	        throws PlatformException {
		// Collects at most one entry; it stays empty when the process is started but no running
		// instance with the matching watch is found.
		List<ProcessDTO> processes = new ArrayList<ProcessDTO>();
		try {
			if (processName == null) {
				throw new PlatformException("Process can't be null", PlatformExceptionCode.NO_SUCH_PROCESS);
			}
			// The path value is upper-cased before enum lookup, so "abc" and "ABC" both resolve to
			// constant ABC; an unknown name makes valueOf throw IllegalArgumentException, which
			// the catch below turns into NO_SUCH_PROCESS.
			ProcessName processNameEnum = ProcessName.valueOf(processName.toUpperCase());
			ServiceState serviceState = platformManager.getProcessState(processNameEnum);
			if (ServiceState.START.equals(serviceState)) {
				// Only a started process has live data such as a PID, so it is searched in the
				// running list; any other state gets a STOP placeholder built from process info.
				ProcessDTO processDTO = getProcessFromRunningProcesses(processNameEnum);
				if (processDTO != null) {
					processes.add(processDTO);
				}
			} else {
				processes.add(getStoppedProcessDTO(processNameEnum));
			}
		} catch (IllegalArgumentException e) {
			throw new PlatformException(NO_PROCESS_REFERENCED_WITH_THIS_NAME, e, 
			        PlatformExceptionCode.NO_SUCH_PROCESS);
		}
		return processes;
	}
	
	@PUT
	@Path("/processes")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@Override
	public void updateProcess(ProcessDTO processDTO) throws PlatformException {
		if (processDTO == null) {
			throw new PlatformException("The process can't be empty", PlatformExceptionCode.EMPTY_HOSTNAME);
		} else {
			try {
				ProcessName processName = getProcessName(processDTO);
				// Integer.valueOf throws NumberFormatException for a null or non-numeric state;
				// getEnum returns null for a number with no matching state, checked just after.
				ServiceState state = ServiceState.getEnum(Integer.valueOf(processDTO.getState()));
				if (state == null) {
		            throw new PlatformException("Incorrect state", PlatformExceptionCode.VALIDATION_ERROR);
		        }
				platformManager.setProcessState(processName, state);
			} catch (NumberFormatException e) {
		        throw new PlatformException("Bad state argument", e, PlatformExceptionCode.VALIDATION_ERROR);			    
			} catch (IllegalArgumentException e) {
		        throw new PlatformException(NO_PROCESS_REFERENCED_WITH_THIS_NAME, e, 
		                PlatformExceptionCode.NO_SUCH_PROCESS);
			}
		}
	}

	// Upper-cases the command to match ProcessName constants; a missing command yields null
	// instead of an exception, and an unknown one throws IllegalArgumentException for the caller
	// to map.
	private ProcessName getProcessName(ProcessDTO processDTO) {
		String command = processDTO.getCommand();
		ProcessName processName = null;
		if (command != null) {
			processName = ProcessName.valueOf(command.toUpperCase());
		}
		return processName;
	}	
	
	@GET
	@Path("/watchdog")
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public WatchdogDTO getWatchdog() throws PlatformException {
		// Null unless the manager reports a state, in which case the DTO carries its integer
		// value.
		WatchdogDTO watchdogDTO = null;
		WatchdogState watchdogState = platformManager.getWatchdogState();
		if (watchdogState != null) {
			watchdogDTO = new WatchdogDTO(watchdogState.getIntValue());
		}
		return watchdogDTO;
	}

	// duration comes from a query parameter; as a primitive long, JAX-RS gives it 0 when the
	// parameter is absent.
	@PUT
	@Path("/watchdog")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@Override
	public void updateWatchdog(@QueryParam(value = "duration") long duration, WatchdogDTO watchdogDTO)
	        throws PlatformException {
		if (watchdogDTO == null) {
			throw new PlatformException("The watchdog can't be empty", PlatformExceptionCode.EMPTY_WATCHDOG);
		} else {
			// The DTO's integer state is converted back to the enum before being applied with the
			// duration.
			platformManager.setWatchdogState(WatchdogState.getEnum(watchdogDTO.getState()), duration);
		}
	}

    @GET
    @Path("/softwareversion")
    @Produces({ MediaType.APPLICATION_JSON })
    @Override
    public SoftwareVersionDTO getSoftwareVersion() throws PlatformException {
        SoftwareVersion softwareVersion = platformManager.getSoftwareVersion();
        return platformMapper.softwareVersionToSoftwareVersionDTO(softwareVersion);
    }

	/**
	 * Get a process DTO for a stopped process
	 * 
	 * @param processName
	 *            the process name
	 * @return a process DTO
	 * @throws PlatformException
	 *             a PlatformException
	 */
	private ProcessDTO getStoppedProcessDTO(ProcessName processName) throws PlatformException {
		ProcessInfo processInfo = platformManager.getProcessInfo(processName);
		// A stopped process is described by its watch value in the command field and the STOP
		// state's integer; no PID is set.
		return new ProcessDTO(processInfo.getWatch(), String.valueOf(ServiceState.STOP.getIntValue()));
	}
	
	/**
	 * Get information about a process that is running.
	 * When several process are presents with same watch, we return the one with the smallest PID.
	 * 
	 * @param processName
	 *            the process name
	 * @return the process
	 * @throws PlatformException
	 *             a PlatformException
	 */
	private ProcessDTO getProcessFromRunningProcesses(ProcessName processName) throws PlatformException {
		// Missing info means there is no watch value to match against, so the lookup fails with
		// NO_SUCH_PROCESS.
		ProcessInfo processInfo = platformManager.getProcessInfo(processName);
		if (processInfo == null) {
			throw new PlatformException("No info about the process", PlatformExceptionCode.NO_SUCH_PROCESS);
		}
		// Calls the public all-processes method, so each candidate already carries the START state
		// and its PID.
		List<ProcessDTO> runningProcesses = getProcesses();
		return extractProcessFromRunningProcesses(processInfo, runningProcesses);
	}

	// Keeps only processes whose command equals the watch value and returns the one with the
	// smallest PID, or null when none match.
	private ProcessDTO extractProcessFromRunningProcesses(ProcessInfo processInfo, List<ProcessDTO> runningProcesses) {
		ProcessDTO processDTOToReturn = null;
		for (ProcessDTO processDTO : runningProcesses) {
			if (processInfo.getWatch().equals(processDTO.getCommand())) {
				processDTOToReturn = replaceProcessToReturnIfSmallerPid(processDTOToReturn, processDTO);
			}
		}
		return processDTOToReturn;
	}

	private ProcessDTO replaceProcessToReturnIfSmallerPid(ProcessDTO processDTOToReturn, ProcessDTO processDTO) {
		// The first match is always taken; later ones replace it only with a strictly smaller PID,
		// e.g. PIDs 120 then 45 keep 45, and a later equal PID keeps the earlier entry.
		if ((processDTOToReturn == null) || (processDTOToReturn.getpID() > processDTO.getpID())) {
			processDTOToReturn = processDTO;
		}
		return processDTOToReturn;
	}

	@Override
	@POST
	@Path("/restart")
	@Consumes({ MediaType.APPLICATION_JSON })
	public void restart(RestartParametersDTO parameters) throws PlatformException {
		// Validation runs first because the log line and the restart call both read fields from
		// parameters.
		validateRestartParameters(parameters);
		logger.info("Restart operation required by end-user. Restart mode={}, clean={}.", 
				parameters.getMode(), parameters.getClean());
		try {
			// Only these three runtime exceptions are wrapped; the PlatformException built here
			// carries no code, so the mapper falls through to its final BAD_REQUEST.
			restartManager.restart(parameters.getMode(), parameters.getClean(),
			        "Restart operation required by end-user");
		} catch (IllegalStateException | IllegalArgumentException | SecurityException e) {
			logger.error("restart operation: an error occured while calling restartManager restart method.", e);
			throw new PlatformException(
					"restart operation: an error occured while calling restartManager restart method.", e);
		}
	}

	private void validateRestartParameters(RestartParametersDTO parameters) throws PlatformException {
		if (parameters == null) {
			throw new PlatformException("restart operation: parameters can not be null.",
			        PlatformExceptionCode.VALIDATION_ERROR);
		}
		// Accepted modes are 1 and 2 only; for example mode 0 or 3 is rejected with
		// VALIDATION_ERROR before RestartManager is called.
		if ((parameters.getMode() < 1) || (parameters.getMode() > 2)) {
			throw new PlatformException("restart operation: The specified mode is not supported:"
					+ parameters.getMode(), PlatformExceptionCode.VALIDATION_ERROR);
		}

		// Clean is a 0/1 flag; any other value such as 2 is rejected.
		if ((parameters.getClean() < 0) || parameters.getClean() > 1) {
			throw new PlatformException("restart operation: The specified clean is not supported:"
					+ parameters.getClean(), PlatformExceptionCode.VALIDATION_ERROR);
		}
	}

	@Override
	@GET
	@Path("/logs/framework")
	@Produces({ MediaType.TEXT_PLAIN })
	public Response getFrameworkLogs() throws PlatformException {
	    // An empty byte array means no log content and yields 204 No Content instead of an empty
	    // attachment.
	    byte[] logs = platformManager.getFrameworkLogs();
	    ResponseBuilder responseBuilder;
	    if (logs.length != 0) {
	        responseBuilder = Response.ok(logs);
            // Content-Disposition makes a client save the body as logs.txt instead of showing it
            // inline.
            responseBuilder.header("Content-Disposition", "attachment; filename=\"logs.txt\"");
	    } else {
	        responseBuilder = Response.noContent();
	    }
	    return responseBuilder.build();
	}

    @Override
    @DELETE
    @Path("/logs/framework")
    public void deleteFrameworkLogs() throws PlatformException {
        platformManager.deleteFrameworkLogs();
    }

    @Override
    @GET
    @Path("/logs/archive")
    @Produces({ MediaType.APPLICATION_OCTET_STREAM })
    public Response getArchiveLogs() throws PlatformException {
        // Same empty-versus-attachment rule as the framework log, served as a zip named logs.zip.
        byte[] logs = platformManager.getLogsArchive();
        ResponseBuilder responseBuilder;
        if (logs.length != 0) {
            responseBuilder = Response.ok(logs);
            responseBuilder.header("Content-Disposition", "attachment; filename=\"logs.zip\"");
        } else {
            responseBuilder = Response.noContent();
        }
        return responseBuilder.build();
    }

	@Override
	@GET
	@Path("/isalive")
	@Produces({ MediaType.APPLICATION_JSON })
	public IsAliveDTO isAlive(@QueryParam(value = "serialNumber") String serialNumber) {
		String sn = platformManager.getSerialNumber();
		// True only when the platform has a serial number and it equals the query value exactly; a
		// missing query parameter arrives as null and yields false.
		return new IsAliveDTO(sn != null && sn.equals(serialNumber));
	}

    /**
     * Bind the PlatformManager service instance.
     * 
     * @param platformManager PlatformManager instance to set
     */
    protected void bindPlatformManager(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }
    
    /**
     * Unbind the service instance.
     * @param manager service instance
     */
    protected void unbindPlatformManager(PlatformManager manager) {
        // Clears the field only when the departing instance is the one held, so unbinding an old
        // service after a replacement has been bound keeps the replacement.
        if (this.platformManager == manager) {
            this.platformManager = null;
        }
    }

    /**
     * Bind the RestartManager service instance.
     * 
     * @param restartManager RestartManager instance to set
     */
    protected void bindRestartManager(RestartManager restartManager) {
        this.restartManager = restartManager;
    }
    
    /**
     * Unbind the service instance.
     * @param manager service instance
     */
    protected void unbindRestartManager(RestartManager manager) {
        // Same identity check as for PlatformManager, so a newer RestartManager bound first is not
        // wiped by the old one's unbind.
        if (this.restartManager == manager) {
            this.restartManager = null;
        }
    }
}
