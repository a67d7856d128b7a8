/*
 * Describes one numbered step of a migration script: a description, its forward actions and the
 * actions that undo it. Gson fills it from the script JSON, and getBytes serializes it back to
 * JSON so the processor can store it with the applied version.
 */
package com.hg.osgi.fwk.migration.database.script;

import com.google.gson.Gson;

import java.util.List;
import java.util.Objects;

public class MigrationVersion{

	private int number;
	private String description;
	private List<MigrationAction> updateactions;
	private List<MigrationAction> rollbackactions;
	
	public MigrationVersion(int number, String description, List<MigrationAction> update, List<MigrationAction> rollback){
		this.number = number;
		this.description = description;
		this.updateactions = update;
		this.rollbackactions = rollback;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the updateactions
	 */
	public List<MigrationAction> getUpdateactions() {
		return updateactions;
	}

	/**
	 * @return the rollbackactions
	 */
	public List<MigrationAction> getRollbackactions() {
		return rollbackactions;
	}
	
	/**
	 * @return this version serialized as Json bytes
	 */
	public byte[] getBytes(){
		// String.getBytes uses the platform default charset, and rollbackVersion decodes with new
		// String under that default, so writing and reading must run with matching settings.
		return new Gson().toJson(this).getBytes();
	}

	

	@Override
	public int hashCode() {
		return Objects.hash(number, description, updateactions, rollbackactions);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MigrationVersion))
			return false;
		MigrationVersion other = (MigrationVersion) obj;
		return Objects.equals(number, other.number) && Objects.equals(description, other.description)
				&& Objects.equals(updateactions, other.updateactions)
				&& Objects.equals(rollbackactions, other.rollbackactions);
	}
}
