package com.hg.hagerpilot.backup.configuration;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Configuration of the BackupService component: for restore points and for handover points, the
 * backup level, the tag put on the resource, the folder and file name format of the copies, and
 * the name given to the resource. The folders are relative to the program's working folder.
 */
@ObjectClassDefinition(name = "BackupService configuration",
		description = "Configuration object used to parameter the BackupService")
public @interface BackupServiceConfig {

	/**
	 * Defaults to the same level as backupLevelHandoverPoint; the two are set separately.
	 */
	@AttributeDefinition(name = "backupLevelRestorePoint", description = "Backup level of a restore point.")
	int backupLevelRestorePoint() default 3;

	/**
	 * Differs from tagHandoverPoint by default, so the tag tells the two kinds of resource apart.
	 */
	@AttributeDefinition(name = "tagRestorePoint", description = "Tag of the restore point resources.")
	String tagRestorePoint() default "RestorePoint";

	/**
	 * Relative to the working folder. Files are named by formatFilenameRestorePoint, so a creation
	 * time of 1000 ms gives restorepoint_1000.hbox.
	 */
	@AttributeDefinition(name = "directoryPathRestorePoint", description = "Folder of the restore point files.")
	String directoryPathRestorePoint() default "target/backups/restorepoint";

	/**
	 * A String.format pattern that receives the creation time in milliseconds.
	 */
	@AttributeDefinition(name = "formatFilenameRestorePoint", description = "File name format of a restore point.")
	String formatFilenameRestorePoint() default "restorepoint_%d.hbox";

	@AttributeDefinition(name = "defaultNameRestorePoint", description = "Name of a restore point resource.")
	String defaultNameRestorePoint() default "Restore point";

	@AttributeDefinition(name = "backupLevelHandoverPoint", description = "Backup level of a handover point.")
	int backupLevelHandoverPoint() default 3;

	@AttributeDefinition(name = "tagHandoverPoint", description = "Tag of the handover point resources.")
	String tagHandoverPoint() default "HandoverPoint";

	/**
	 * Relative to the working folder. Files are named by formatFilenameHandoverPoint, so a
	 * creation time of 1000 ms gives handoverpoint_1000.hbox.
	 */
	@AttributeDefinition(name = "directoryPathHandoverPoint", description = "Folder of the handover point files.")
	String directoryPathHandoverPoint() default "target/backups/handoverpoint";

	/**
	 * A String.format pattern that receives the creation time in milliseconds.
	 */
	@AttributeDefinition(name = "formatFilenameHandoverPoint", description = "File name format of a handover point.")
	String formatFilenameHandoverPoint() default "handoverpoint_%d.hbox";

	@AttributeDefinition(name = "defaultNameHandoverPoint", description = "Name of a handover point resource.")
	String defaultNameHandoverPoint() default "Handover point";
}
