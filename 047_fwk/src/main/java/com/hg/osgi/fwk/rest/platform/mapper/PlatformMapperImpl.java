/*
 * Implements PlatformMapper by hand. Each method creates a new target object and copies every
 * property through the getter and setter pair. Every method returns null for null input, and the
 * list method reuses the single-process conversion for each element.
 */
package com.hg.osgi.fwk.rest.platform.mapper;

import com.hg.osgi.fwk.rest.platform.dto.ProcessDTO;
import com.hg.osgi.fwk.rest.platform.dto.SoftwareVersionDTO;
import com.hg.osgi.fwk.services.platform.SoftwareVersion;

import java.util.ArrayList;
import java.util.List;

public class PlatformMapperImpl implements PlatformMapper {

	public ProcessDTO processToProcessDTO(com.hg.osgi.fwk.services.platform.Process process) {
		// A null source yields null rather than an empty DTO, so callers must check the result.
		if (process == null) {
			return null;
		}

		ProcessDTO processDTO = new ProcessDTO();
		processDTO.setpID(process.getpID());
		processDTO.setCommand(process.getCommand());

		return processDTO;
	}

	/**
	 * Reverse of processToProcessDTO, copying the same two fields, pID and command.
	 */
	public com.hg.osgi.fwk.services.platform.Process processDTOToProcess(ProcessDTO processDTO) {
		if (processDTO == null) {
			return null;
		}

		com.hg.osgi.fwk.services.platform.Process process = new com.hg.osgi.fwk.services.platform.Process();
		process.setpID(processDTO.getpID());
		process.setCommand(processDTO.getCommand());

		return process;
	}

	/**
	 * Builds a new ArrayList in input order. A null element becomes a null entry because
	 * processToProcessDTO returns null for it, so [p1, null] becomes [dto1, null].
	 */
	public List<ProcessDTO> processesToProcessDTOs(List<com.hg.osgi.fwk.services.platform.Process> list) {
		if (list == null) {
			return null;
		}

		List<ProcessDTO> processDTOs = new ArrayList<ProcessDTO>();
		for (com.hg.osgi.fwk.services.platform.Process process : list) {
			processDTOs.add(processToProcessDTO(process));
		}

		return processDTOs;
	}

	/**
	 * Copies all nine version fields one to one. A property added to both classes must also be
	 * added here, or it stays unset in the DTO.
	 */
	public SoftwareVersionDTO softwareVersionToSoftwareVersionDTO(SoftwareVersion softwareVersion) {
		if (softwareVersion == null) {
			return null;
		}

		SoftwareVersionDTO softwareVersionDTO = new SoftwareVersionDTO();
		softwareVersionDTO.setOsName(softwareVersion.getOsName());
		softwareVersionDTO.setBspVersion(softwareVersion.getBspVersion());
		softwareVersionDTO.setJvmVersion(softwareVersion.getJvmVersion());
		softwareVersionDTO.setOsVersion(softwareVersion.getOsVersion());
		softwareVersionDTO.setVendorURL(softwareVersion.getVendorURL());
		softwareVersionDTO.setSoftwareVersion(softwareVersion.getSoftwareVersion());
		softwareVersionDTO.setVendor(softwareVersion.getVendor());
		softwareVersionDTO.setVendorInfo(softwareVersion.getVendorInfo());
		softwareVersionDTO.setSoftwareName(softwareVersion.getSoftwareName());

		return softwareVersionDTO;
	}
}
