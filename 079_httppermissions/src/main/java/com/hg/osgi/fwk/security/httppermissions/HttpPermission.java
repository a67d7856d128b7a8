/*
 * Defines a java.security.Permission that grants HTTP access to a comma-separated list of url
 * patterns, with the methods string kept only as its actions. The constructor splits the list into
 * trimmed, lowercased entries, or into the shared ALL_URLS array when any entry is "*". implies
 * requires every url of the requested permission to match at least one entry here, through
 * checkPath. equals compares the url sets in both directions, ignoring order and repeats, and
 * hashCode is built to agree with it.
 */
package com.hg.osgi.fwk.security.httppermissions;

import com.hg.osgi.fwk.security.httppermissions.filter.HttpPermissionFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Permission;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPermission extends Permission {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpPermissionFilter.class);
	private static final long serialVersionUID = 1L;
	private static final String WILDCARD = "*";
	private static final String SEPARATOR = ",";
	protected static final String[] ALL_URLS = new String[] {WILDCARD};
	private final String[] urlsArray;
	private String methods;

	public HttpPermission(String urls, String methods) {
		super(urls);
		if (urls == null || urls.isEmpty()) {
			throw new IllegalArgumentException("urls is mandatory");
		}
		// Any "*" entry collapses the whole list to the ALL_URLS constant, which implies then
		// detects by reference.
		this.urlsArray = toArray(urls);
		this.methods = methods;
	}
	
	public String[] getUrlsArray(){
		return this.urlsArray;
	}

	public boolean implies(Permission permission) {
		if (!(permission instanceof HttpPermission)) {
			return false;
		} else {
			HttpPermission httpp = (HttpPermission) permission;
			// a permission holding "*" grants every url
			if (urlsArray == ALL_URLS) {
				return true;
			}
			// grant permission with specific url like "/system/osgi/bundle/1*"
			else {
				// A request for all urls is refused unless this permission is itself the wildcard
				// one.
				if (httpp.urlsArray == ALL_URLS) {
					return false;
				} else {
					for (int i = 0; i < httpp.urlsArray.length; i++) {
						boolean matched = false;
						for (int j = 0; j < urlsArray.length; j++) {
							if (checkPath(urlsArray[j], httpp.urlsArray[i])) {
								matched = true;
								break;
							}
						}
						if (!matched) {
							return false;
						}
					}
					return true;
				}
			}
		}
	}
	
	public boolean equals(Object permission) {
		if (!(permission instanceof HttpPermission)) {
			return false;
		}
		
		HttpPermission httpp = (HttpPermission) permission;
		return equals(urlsArray, httpp.urlsArray) && equals(httpp.urlsArray, urlsArray);
	}
	
	public int hashCode() {
		int hashCode = 0;
		// A repeated url is hashed once, as equals ignores repetitions.
		for (int i=0; i<urlsArray.length; i++) {
			if (java.util.Arrays.asList(urlsArray).indexOf(urlsArray[i]) == i) {
				hashCode ^= urlsArray[i].hashCode();
			}
		}
		
		return hashCode;
	}

	public String getActions() {
		return this.methods;
	}
	
	/**
	 * Compare 2 urls, one is from service permission the other is from http call. If some url are to be granted com.zalnoren.*
	 * @param url could be ending with a * for example : com.zalnoren.*
	 * @param pathToCompare are fully defined like : com.zalnoren.ms.mbs.osgi.* 
	 * @return true it the call is permitted on the effective url
	 */
	private boolean checkPath(String url, String pathToCompare) {
		boolean res = false;
		// A trailing "*" means a prefix match against the normalized request path. For example,
		// "/system/osgi/bundle/1*" matches "/system/osgi/x/../bundle/12" because that path
		// normalizes to "/system/osgi/bundle/12".
		if (url.endsWith(WILDCARD)) {
			String wPath = url.substring(0, url.length() - 1);
			String path = normalizePath(pathToCompare);
			// A path that cannot be parsed normalizes to null and is denied.
			res = path != null && path.startsWith(wPath);
		} else {
			res = url.equals(pathToCompare);
		}
		LOGGER.debug("http permission compare {0} with {1} result: {2}.", new Object[] { url, pathToCompare, res });
		return res;
	}

	private static String normalizePath(String path) {
		try {
			// getPath decodes percent-escapes. Rebuilding the URI from that path lets normalize
			// drop "." and ".." segments before the prefix test.
			String decoded = new URI(path).getPath();
			if (decoded == null) {
				return null;
			}
			return new URI(null, null, decoded, null).normalize().getPath();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	private static String[] toArray(String arr) {
		String[] result = null;

		if (arr != null) {
			StringTokenizer tokens = new StringTokenizer(arr,SEPARATOR);
			int i = 0;
			// countTokens sizes the array up front, and StringTokenizer skips empty runs between
			// commas.
			result = new String[tokens.countTokens()];
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken().trim().toLowerCase().intern();
				if ("*".equals(token)) {
					// Entries read before the "*" are discarded, so "/a, *" yields ALL_URLS.
					return ALL_URLS;
				}
				else {
					result[i++] = token;
				}
			}
		}
		return result;
	}
	
	/**
	 * compare if urls from the first arg are all included into the second arg
	 * @return true if all arr1 url are included into arr2
	 */
	private static boolean equals(String[] arr1, String[] arr2) {
		// The reference check also covers two ALL_URLS arrays. An empty arr1 is always included.
		if (arr1 == arr2)
			return true;

		boolean fullMatch = true;
		// This is a subset test only. The caller runs it both ways to get set equality.
		for (int i=0; i<arr1.length; i++) {
			boolean localMatch = false;
			for (int j=0; j<arr2.length; j++) 
				if (arr2[j].equals(arr1[i])) {
					localMatch = true;
					break;
				}
			if (!localMatch) {
				fullMatch = false;
				break;
			}
		}
		
		return fullMatch;
	}

	
}
