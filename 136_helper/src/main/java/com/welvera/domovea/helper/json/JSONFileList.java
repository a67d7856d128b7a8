package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.FileList;

/**
 * Json object to retrieve informations about a list of setting or templates files
 */
public class JSONFileList implements FileList {
	@Expose private String description;
	@Expose private String[] paths;

	@Override
	public String getDescription() {
		// Gives an empty string rather than null so callers can print the description without
		// checking.
		return description == null ? "" : description;
	}

	@Override
	public String[] getPaths() {
		// Returns a copy, so callers cannot change the parsed array; null still means the key was
		// absent.
		return paths == null ? null : paths.clone();
	}
}
