/*
 * Wraps the ordered list of MigrationVersion entries that Gson reads from a JSON resource;
 * MigrationScriptProcessor treats the last entry as the target version and walks the whole list
 * when updating.
 */
package com.hg.osgi.fwk.migration.database.script;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationScript {

	static Logger logger = LoggerFactory.getLogger(MigrationScript.class);
	/**
	 * MigrationVersions to processed
	 */
	private List<MigrationVersion> versions;
	
	public MigrationScript(List<MigrationVersion> versions){
		this.versions = versions;
	}
	
	public List<MigrationVersion> getVersions(){
		return versions;
	}
	
	public MigrationVersion getLastVersion(){
		// Relies on list position rather than the largest number, so for versions 1, 3, 2 this
		// returns 2; an empty list throws, and a JSON without "versions" leaves the list null,
		// which gives a NullPointerException here.
		return versions.get(versions.size() -1);
	}
	
	/**
	 * Load a MigrationScript from Json contained into the specified URL
	 */
	public static MigrationScript loadFromJson(URL resource){
		// Stays null when reading or parsing fails because both catch blocks only log, so callers
		// must check the result for null instead of expecting an exception.
		MigrationScript script = null;
		if (resource == null){
			throw new InvalidParameterException("MigrationScript : Resource file URL Cannot be null");
		}
		
		try(BufferedReader jsonReader = new BufferedReader(new InputStreamReader(resource.openStream()));){
			Gson gson = new Gson();
			script = gson.fromJson(jsonReader, MigrationScript.class);
		} catch (IOException e) {
			logger.error("MigrationScript: failed to read json resource.", e);
		} catch (JsonSyntaxException ex){
			logger.error("MigrationScript: error while deserializing file.", ex);
		}
		
		return script;
	}

	@Override
	public int hashCode() {
		return Objects.hash(versions);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MigrationScript))
			return false;
		MigrationScript other = (MigrationScript) obj;
		return Objects.equals(versions, other.versions);
	}
	
	
}
