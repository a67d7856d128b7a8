package com.zalnoren.mbs.impl.services.da.internal.db.convert_15_to_16;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

/**
 * Conversion of the DB from version 15 to version 16. Version 16 device records may carry an error code and
 * message (mask bits 1 << 15 and 1 << 16) that version 15 records never set; every other bit and the
 * configurations are stored alike, so the stored records are read as they are and only the version changes.
 */
public class Convert15To16 extends ConvertDB {

	@Override
	protected void convertDB(DB db) throws IOException {
		// No record is rewritten, so any later change to the version 16 layout must still read
		// version 15 records.
		setDBVersion(db, 16);
	}
}
