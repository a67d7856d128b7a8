package com.zalnoren.mbs.services.mime.utils;

import java.util.Hashtable;

/**
 * MIME types of file name extensions, and the transfer encoding that suits a content.
 */
public class MIMETypeMap {

	private static final Hashtable TYPES = new Hashtable();

	static {
		// The entries are pairs of extension and type. Keys must be lower case, since lookups
		// lower-case the extension.
		String[] map = { "txt", "text/plain", "text", "text/plain", "log", "text/plain", "htm", "text/html",
				"html", "text/html", "xml", "text/xml", "csv", "text/csv", "css", "text/css", "ics", "text/calendar",
				"vcf", "text/x-vcard", "eml", "message/rfc822", "gif", "image/gif", "jpg", "image/jpeg",
				"jpeg", "image/jpeg", "png", "image/png", "bmp", "image/bmp", "tif", "image/tiff", "tiff", "image/tiff",
				"wav", "audio/x-wav", "mp3", "audio/mpeg", "mpg", "video/mpeg", "mpeg", "video/mpeg",
				"avi", "video/x-msvideo", "mp4", "video/mp4", "pdf", "application/pdf", "zip", "application/zip",
				"gz", "application/x-gzip", "jar", "application/java-archive", "json", "application/json",
				"doc", "application/msword", "rtf", "application/rtf" };
		// The step of 2 needs an even number of entries, or map[i + 1] runs past the end.
		for (int i = 0; i < map.length; i += 2) {
			TYPES.put(map[i], map[i + 1]);
		}
	}

	private MIMETypeMap() {
	}

	/** The MIME type of the extension (without the dot); "application/octet-stream" when unknown or null. */
	public static String getMimeType(String ext) {
		String type = ext == null ? null : (String) TYPES.get(ext.toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}

	/** "7bit" when the content's bytes are all ASCII, else "base64". */
	public static String getEncoding(byte[] content) {
		for (int i = 0; i < content.length; i++) {
			// Java bytes are signed, so any byte above 127 is negative here.
			if (content[i] < 0) {
				return "base64";
			}
		}
		return "7bit";
	}

	/** By the file name: "quoted-printable" for a text type, else "base64". */
	public static String getEncoding(String filename) {
		// Only the text after the last dot counts, e.g. "a.tar.gz" gives "gz" and so "base64". A
		// name without a dot, or ending in one, is unknown and gets "base64".
		int dot = filename.lastIndexOf('.');
		return getMimeType(dot < 0 ? null : filename.substring(dot + 1)).startsWith("text/") ? "quoted-printable"
				: "base64";
	}
}
