package com.zalnoren.mbs.services.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a backup stream (a zip) and takes them out again.
 */
public final class BackupUtil {

	private BackupUtil() {
	}

	/**
	 * Writes the files into out as a zip, each entry named by its path relative to baseDir. The stream is
	 * finished but not closed.
	 */
	public static void addFiles(File baseDir, List<File> files, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		// The trailing separator stops a sibling such as /data2 from matching the base /data.
		String base = baseDir.getCanonicalPath() + File.separator;
		byte[] buffer = new byte[8192];
		for (File file : files) {
			String path = file.getCanonicalPath();
			// A file outside baseDir keeps only its bare name, so two such files with the same
			// name give duplicate entries.
			String name = path.startsWith(base) ? path.substring(base.length()) : file.getName();
			// Entry names always use '/', so extractFiles matches them on any platform.
			zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
			try (InputStream in = new FileInputStream(file)) {
				int n;
				while ((n = in.read(buffer)) > 0) {
					zip.write(buffer, 0, n);
				}
			}
			zip.closeEntry();
		}
		// finish writes the zip directory but leaves out open, since the caller owns it.
		zip.finish();
	}

	/**
	 * Reads the zip from in and writes the entries named in filenames under baseDir. The stream is not closed.
	 */
	public static void extractFiles(File baseDir, List<String> filenames, InputStream in) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			// Only listed names are written, compared exactly, including the '/' separators. All
			// other entries are skipped.
			if (!entry.isDirectory() && filenames.contains(entry.getName())) {
				File file = new File(baseDir, entry.getName());
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				try (OutputStream out = new FileOutputStream(file)) {
					int n;
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
			}
			// Moves past the rest of the entry, whether it was extracted or skipped.
			zip.closeEntry();
		}
	}
}
