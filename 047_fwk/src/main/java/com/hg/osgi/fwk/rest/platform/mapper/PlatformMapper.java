/*
 * Declares the conversions between platform service objects and REST DTOs: Process in both
 * directions, a list of processes, and SoftwareVersion in one direction only.
 */
package com.hg.osgi.fwk.rest.platform.mapper;

import com.hg.osgi.fwk.rest.platform.dto.ProcessDTO;
import com.hg.osgi.fwk.rest.platform.dto.SoftwareVersionDTO;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;

import java.util.List;

public interface PlatformMapper {

	/**
	 * Process is written fully qualified because the bare name would resolve to java.lang.Process.
	 */
	public ProcessDTO processToProcessDTO(com.hg.osgi.fwk.services.platform.Process process);

	public com.hg.osgi.fwk.services.platform.Process processDTOToProcess(ProcessDTO processDTO);

	public List<ProcessDTO> processesToProcessDTOs(List<com.hg.osgi.fwk.services.platform.Process> list);

	public SoftwareVersionDTO softwareVersionToSoftwareVersionDTO(SoftwareVersion softwareVersion);
}
