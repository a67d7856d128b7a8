/*
 * Holds one migration step as a kind string, which MigrationScriptProcessor dispatches on ("SQL"
 * or "JAVA"), and an operation string that is either SQL text or a class name to load; equality
 * compares both fields.
 */
package com.hg.osgi.fwk.migration.database.script;

import java.util.Objects;

public class MigrationAction {

	private String kind;
	private String operation;
	
	public MigrationAction(String kind, String operation){
		this.kind = kind;
		this.operation = operation;
	}
	
	/**
	 * @return the kind
	 */
	public String getKind() {
		return kind;
	}
	
	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}
	
	

	@Override
	public int hashCode() {
		return Objects.hash(kind, operation);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MigrationAction))
			return false;
		MigrationAction other = (MigrationAction) obj;
		return Objects.equals(kind, other.kind) && Objects.equals(operation, other.operation);
	}
	
	
}
