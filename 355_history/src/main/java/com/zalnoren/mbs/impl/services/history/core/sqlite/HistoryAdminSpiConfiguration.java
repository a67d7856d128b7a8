/*
 * Declares the two settings read under the mbs.history.core.sqlite configuration: an optional
 * database path, and the SQLite synchronous mode, which defaults to OFF and is limited to four
 * values.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(name="SQLite HistoryAdminSpi", description="SQLite HistoryAdminSpi configuration.", id="mbs.history.core.sqlite")
public interface HistoryAdminSpiConfiguration extends ManagedService {
	@Meta.AD(required = false, description="Represents the path of the DB file or directory. If it is a directory, 'mbs.history.sqlite.db' file will be used.")
    public String path();
	
	@Meta.AD(required = false, deflt = "OFF", description = "Configures SQLite synchronous flag.", optionValues={"OFF", "NORMAL", "FULL", "EXTRA"})
    public String synchronousFlag();

}
