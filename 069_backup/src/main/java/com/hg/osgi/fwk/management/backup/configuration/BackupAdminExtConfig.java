/*
 * Metatype configuration passed to the backup service when it is activated or modified.
 */
package com.hg.osgi.fwk.management.backup.configuration;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "com.hg.osgi.fwk.management.backup.services.impl.BackupAdminExtImpl", description = "Configuration object used to parameter the backup admin ext service")
public @interface BackupAdminExtConfig {
	/**
	 * Used as the level filter for socket-triggered backups; bundles of features whose level is at
	 * or below this value are saved.
	 */
	@AttributeDefinition(name = "autoBackupUpdateLevel", description = "The update level for auto backup.")
	public int autoBackupUpdateLevel() default 3;

	/**
	 * A null or empty value puts the backup file at backup.bak in the bundle's data area.
	 */
	@AttributeDefinition(name = "backupDefaultPath", description = "The default path used for last backup file, if null stored into bundle storage.")
	public String backupDefaultPath();
}
