/*
 * Stand-in for the backup handle of the SQLite Java wrapper (package SQLite), which no registry
 * serves. The copy is made with the backup API of the SQLite JDBC driver that Maven Central serves
 * (org.xerial:sqlite-jdbc): the target reads the source's file in, or, for an in-memory source, the
 * source is written into the target's file.
 */
package SQLite;

/**
 * One copy of a database onto another, made by {@link #backup()}.
 */
public class Backup {

	private final Database src;
	private final String srcName;
	private final Database dest;
	private final String destName;
	private boolean finished;

	Backup(Database src, String srcName, Database dest, String destName) {
		this.src = src;
		this.srcName = srcName;
		this.dest = dest;
		this.destName = destName;
	}

	/**
	 * Copies the whole source database onto the target, replacing its content.
	 */
	public void backup() throws Exception {
		if (finished) {
			throw new Exception("Backup already finished");
		}
		String srcFile = src.file(srcName);
		int rc;
		try {
			if (srcFile.length() > 0) {
				rc = dest.engine().restore(destName, srcFile, null);
			} else {
				String destFile = dest.file(destName);
				if (destFile.length() == 0) {
					throw new Exception("Cannot copy between two in-memory databases");
				}
				rc = src.engine().backup(srcName, destFile, null);
			}
		} catch (java.sql.SQLException e) {
			throw new Exception(e.getMessage());
		}
		if (rc != 0) {
			throw new Exception("Backup failed, SQLite result code " + rc);
		}
	}

	/**
	 * Ends the copy; the handle cannot be used afterwards.
	 */
	public void finish() throws Exception {
		finished = true;
	}
}
