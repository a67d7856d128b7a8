/*
 * Serves static resources registered under an alias. It joins the alias's resource path with the
 * request path, asks the context for a URL, picks a content type, sets cache or
 * conditional-request headers and then streams the bytes. When a replacer is registered for the
 * resource's file extension, the content is sent uncached through place-holder replacement. The
 * place-holder positions found are kept in DB nodes keyed by last-modified time, so later requests
 * copy the raw bytes and only substitute values. service uses the server's own Request/Response,
 * service0 only the servlet API, and the static dbLock makes template rendering run one request at
 * a time.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.http.HttpContext;
import com.zalnoren.mbs.services.http.TemplatePlaceHolderReplace;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ResourceProperties extends AliasPropertiesImpl {

	private static final String CACHE_CONTROL_HEADER = "Cache-Control";

	/** CALBACKS FOR SETTING SPECIFIC EXPIRATIONS */
	HttpContext psContext;

	/**
	 * getContentType returns this very instance when no type is found, which lets service test for
	 * it with == rather than equals.
	 */
	static final String MIME_UNKNOWN = "content/unknown";

	static final String MIME_TEXT = "text/html";

	static final String CHARSET_UTF = "; charset=utf-8";

	public ResourceProperties(String alias, String resourceName,
			org.osgi.service.http.HttpContext httpContext, long bID) {
		super(alias, resourceName, httpContext, bID);
		// psContext stays null for any other context type, and setCacheControl then falls back to
		// the global cache seconds.
		if (httpContext instanceof HttpContext)
			psContext = (HttpContext) httpContext;
	}

	/**
	 * Counts bytes by reading the whole stream to its end through a pooled big buffer; returns -1
	 * only when openStream yields null.
	 */
	private int getContentLength(URL url) throws IOException {
		InputStream is = url.openStream();
		if (is != null) {
			int contentLenght = 0;
			Buffer bigBuffer = Buffer.getBigBuffer();
			try {
				int read;
				while ((read = is.read(bigBuffer.buff)) > -1) {
					contentLenght += read;
				}
			} finally {
				bigBuffer.freeBuffer();
			}
			is.close();
			return contentLenght;
		}
		return -1;
	}

	/**
	 * Method to obtain content type based on resource name.
	 * 
	 * @param name
	 *            The resource (file) name.
	 * @return The MIME type to be used as "Content-Type" for the resource.
	 */
	private String getContentType(String name) {

		// Lookup order is the registering context first, then the global extension map, then
		// MIME_UNKNOWN, so the result is never null.
		String contentType = httpCtx.getMimeType(name);

		if (contentType == null) {
			contentType = HttpConstants.map.getContentTypeFor(name);
		}
		if (contentType == null) {
			contentType = MIME_UNKNOWN;
		}
		return contentType;
	}

	static final Object dbLock = new Object();

	public boolean service(String pathInfo, Request request, Response response,
			HttpServletRequest sreq, HttpServletResponse sresp)
			throws IOException {

		String requestedResource;
		// For example, resourcePath "/www" and pathInfo "/a.html" give "/www/a.html"; with no
		// resourcePath the path info is used alone.
		if (resourcePath == null) {
			requestedResource = pathInfo;
		} else {
			requestedResource = resourcePath;
			if (pathInfo != null) {
				requestedResource += pathInfo;
			}
		}
		// A URL already set on the request takes precedence over the context lookup.
		URL url = request.url != null ? request.url : httpCtx
				.getResource(requestedResource);
		// The method returns true whenever nothing was served, here and on a null stream or an
		// error below; false means the response is finished.
		if (url == null) {
			return true;
		}

		String contentType = getContentType(requestedResource);
		// Only for the root context, a name without a known type is retried with the URL's file
		// name, and a directory is then sent as text/html.
		if (contentType == MIME_UNKNOWN
				&& (httpCtx == HttpServiceFactory.rootCtx)) {
			String fName = url.getFile();
			contentType = getContentType(fName);
			if (contentType == MIME_UNKNOWN
					&& HttpServiceFactory.rootCtx.isDir(new File(fName))) {
				contentType = MIME_TEXT;
			}
		}
		// For example "text/plain" becomes "text/plain; charset=utf-8", while a type that already
		// names a charset is left as is.
		if (HttpConstants.SET_UTF_CHARSET && contentType.startsWith("text/")
				&& contentType.indexOf("charset") == -1) {
			contentType += CHARSET_UTF;
		}
		response.setContentType(contentType);
		String fileExt = MimeMap.getFileExt(requestedResource);
		TemplatePlaceHolderReplace replacer = null;
		if (fileExt != null) {
			// The template table is shared, so reads are made under its own monitor.
			synchronized (HttpActivator.templates) {
				replacer =
					(TemplatePlaceHolderReplace) HttpActivator.templates.get(fileExt);
			}
		}
		URLConnection urlConn = url.openConnection();
		if (replacer == null) {
			// A false result means a 304 or 412 status has already been set, so no body may
			// follow.
			boolean result =
				setCacheControl(sreq, sresp, requestedResource, url, urlConn);
			if (!result) {
				return false;
			}
		} else {
			// Templates should not be cached:
			response.headers.putHeader(CACHE_CONTROL_HEADER,
				"no-cache, no-store, must-revalidate, max-age=0", false);
			response.headers.putHeader("Pragma", "no-cache", false);
		}

		// Without chunking, or for request.version 0, the length must be known ahead. If the
		// connection reports none, the whole resource is read once just to count its bytes. A
		// template's length changes with its replaced place holders, so it is sent without one.
		if (replacer == null && (HttpConstants.resprops_doNotChunk
				|| (request.version == 0))) {
			if (!response.requestClosesConnection && !response.ignoreMode) {
				int len = urlConn.getContentLength();
				response.setContentLength(len < 0 ? getContentLength(url) : len);
			}
		}

		// GET and POST get a body; HEAD gets headers only; any other command is answered 501
		// below.
		if (Utils.compareByteArr(request.command, HttpConstants.GET, false)
				|| Utils.compareByteArr(request.command, HttpConstants.POST,
					false)) {
			InputStream is = null;
			Buffer buffer = null;
			try {
				is = urlConn.getInputStream();
				if (is == null) {
					return true;
				}
				ServletOutputStream os;
				// The direct stream is used only for ignoreMode responses that did not come with a
				// preset URL.
				if (request.url == null && response.ignoreMode) {
					os = response.getDirectOutputStream();
				} else {
					os = response.getOutputStream();
				}
				buffer = Buffer.getBuffer(HttpConstants.RESP_BUFFER_SIZE);
				// Plain copy: an EOFException from the stream is treated the same as a normal end
				// of data.
				if (replacer == null) {
					int read = -1;
					do {
						try {
							read = is.read(buffer.buff);
							if (read > -1) {
								os.write(buffer.buff, 0, read);
							}
						} catch (EOFException eof) {
							read = -1;
						}
					} while (read > -1);
				} else {
					// Two DB nodes per alias and path are used: one holds the last-modified time,
					// the "KEYS" one holds the place-holder positions recorded for that version.
					synchronized (dbLock) {
						long lastModified = -1;
						DBNode cachedResource =
							HttpActivator.getCahedResourcesNode(
								alias, pathInfo, null);
						DBNode cachedResourceVal =
							HttpActivator.getCahedResourcesNode(
								alias, pathInfo, "KEYS");
						CachedResource cachedRes = null;
						boolean readFromCache = false;
						if (cachedResource != null
							&& cachedResource.isValid()) {
							if (lastModified == -1) {
								lastModified = findLastModified(url, urlConn);
							}
							long cachedLastMod =
								cachedResource.getLongValue();
							// The cache is used only if the stored time equals the resource's
							// current one, caching is not disabled for the session and the
							// positions node is valid.
							if (cachedLastMod == lastModified
								&& !request.sman.disableTemplatesCache
								&& cachedResourceVal.isValid()) {
								readFromCache = true;
								cachedRes = new CachedResource();
								cachedResourceVal.getValue(cachedRes);
								int toRead = 0;
								int read = 0;
								int prevEnd = 0;
								String mapped = null;
								int i = 0;
								// For example, with begins {10}, lens {6} and keys {k}: bytes 0 to
								// 9 are copied, the value for k is written, 6 source bytes are
								// skipped, prevEnd becomes 16 and the rest is copied after the
								// loop.
								loop: while (i < cachedRes.len) {
									toRead = cachedRes.begins[i] - prevEnd;
									do {
										try {
											read = is.read(buffer.buff, 0,
												toRead > buffer.buff.length ? buffer.buff.length
													: toRead);
											if (read > -1) {
												os.write(buffer.buff, 0, read);
												toRead = toRead - read;
											}
										} catch (final EOFException eof) {
											read = -1;
										}
									} while (read > -1 && toRead > 0);
									mapped =
										replacer.replaceVariable(sreq,
											cachedRes.keys[i]);
									// getBytes encodes the replacement with the platform default
									// charset.
									os.write(mapped.getBytes());
									toRead = cachedRes.lens[i];
									do {
										try {
											read = is.read(buffer.buff, 0,
												toRead > buffer.buff.length ? buffer.buff.length
													: toRead);
											if (read > -1) {
												toRead = toRead - read;
											}
										} catch (final EOFException eof) {
											read = -1;
										}
									} while (read > -1 && toRead > 0);
									prevEnd = cachedRes.begins[i]
											+ cachedRes.lens[i];
									i++;
								}
								do {
									try {
										read = is.read(buffer.buff);
										if (read > -1) {
											os.write(buffer.buff, 0, read);
										}
									} catch (final EOFException eof) {
										read = -1;
									}
								} while (read > -1);
							}
						}
						// Without a usable cache the stream goes through ResourceFilter; cachedRes
						// is null when no cache node exists, otherwise a fresh object that is
						// stored afterwards.
						if (!readFromCache) {
							if (cachedResource != null) {
								cachedRes =
									new CachedResource();
							}
							ResourceFilter filter =
								new ResourceFilter(os,
									sreq, replacer, cachedRes);
							int read = 0;
							do {
								try {
									read = is.read(buffer.buff);
									if (read > -1) {
										filter
											.write(buffer.buff, 0, read);
									}
								} catch (final EOFException eof) {
									read = -1;
								}
							} while (read > -1);
							if (cachedResource != null) {
								if (lastModified == -1) {
									lastModified =
										findLastModified(url, urlConn);
								}
								// The positions are stored only when a positive last-modified time
								// is known, since a later cache hit is matched against that time.
								if (lastModified > 0) {
									cachedResource.setValue(lastModified);
									cachedResourceVal.setValue(
										cachedRes, 20);
								}
							}
						}
					}
				}
				os.flush();
				return false;
			} catch (Throwable t) {
				if (HttpActivator.log.getLogLevel() >= 2) {
					HttpActivator.log.warning(NLS.fmt("Error reading resource {0} : {1}",
									alias, pathInfo),
							t);
				}
				return true;
			} finally {
				// The pooled buffer is released and the stream closed on every path, including
				// early returns.
				if (buffer != null) {
					buffer.freeBuffer();
				}
				if (is != null) {
					try {
						is.close();
					} catch (Throwable t) {
						// ignore
					}
				}
			}
		} else if (!Utils.compareByteArr(request.command, HttpConstants.HEAD,
				false)) {
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
		return false;
	}

	/**
	 * Servlet-only variant: no templates, preset URLs or charset suffix; the copy buffer is sized
	 * from the response's buffer size.
	 */
	public void service0(String pathInfo, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String requestedResource;
		if (resourcePath == null) {
			requestedResource = pathInfo;
		} else {
			requestedResource = resourcePath;
			if (pathInfo != null) {
				requestedResource += pathInfo;
			}
		}

		response.setContentType(getContentType(requestedResource));
		URL url = httpCtx.getResource(requestedResource);
		if (url == null) {
			return;
		}
		URLConnection urlConn = url.openConnection();

		boolean ok =
			setCacheControl(request, response, requestedResource, url, urlConn);
		if (!ok) {
			return;
		}
		String method = request.getMethod();
		// Method names are compared case-insensitively; HEAD ends with headers only.
		if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST")) {
			ServletOutputStream os = response.getOutputStream();
			urlConn = url.openConnection();
			InputStream is = urlConn.getInputStream();
			byte[] buffer = new byte[response.getBufferSize()];
			int read = -1;
			do {
				try {
					read = is.read(buffer);
					if (read > -1) {
						os.write(buffer, 0, read);
					}
				} catch (final EOFException eof) {
					read = -1;
				}
			} while (read > -1);
			is.close();
		} else if (!method.equalsIgnoreCase("HEAD")) {
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
		}
	}

	/**
	 * Does nothing if the response already has a Cache-Control header; returns false only after it
	 * has set a 304 or 412 status.
	 */
	private boolean setCacheControl(HttpServletRequest request,
			HttpServletResponse response, String requestedResource, URL url,
			URLConnection urlConn) {
		if (!response.containsHeader(CACHE_CONTROL_HEADER)) {
			if (HttpConstants.resprops_cache) {
				// Per-resource expiration comes from psContext when present; for example 3600
				// seconds gives expires = now + 3,600,000 ms and "max-age=3600, must-revalidate".
				long expTime =
					(psContext == null) ? HttpConstants.resprops_cache_seconds
						: psContext
							.getExpiration(requestedResource);
				if (expTime > 0) {
					// expTime is in seconds (see max-age below)
					response.setDateHeader("expires",
						System.currentTimeMillis() + expTime * 1000L);
					String headerValue =
						"max-age=" + expTime + ", must-revalidate";
					response.setHeader(CACHE_CONTROL_HEADER, headerValue);
				} else {
					response.setHeader(CACHE_CONTROL_HEADER,
						"no-cache, no-store, must-revalidate, max-age=0");
					response.setHeader("Pragma", "no-cache");
				}
			} else {
				// With caching off, conditional headers are checked instead, and only when a
				// positive last-modified time is known.
				long lastModified = findLastModified(url, urlConn);
				if (lastModified > 0) {
					long ifModSince =
						request.getDateHeader("if-modified-since");
					String ifNoMatch =
						request.getHeader("if-none-match");
					String ifRange = request.getHeader("if-range");
					// getDateHeader yields -1 when the header is absent, so ifModSince > -1 means
					// If-Modified-Since was sent.
					if (ifRange != null) {
						// If-Range requests are served without conditional checks
					} else if (ifModSince > -1 && ifNoMatch == null) {
						try {
							// For example, last-modified 5000 and If-Modified-Since 6000 give 304;
							// a header of 4000 lets the body be sent.
							if (ifModSince >= lastModified) {
								response
									.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
								return false;
							}
						} catch (Exception ise) {
						}
					} else {
						// Also reached when If-None-Match is present; If-Unmodified-Since earlier
						// than last-modified gives 412, but only without If-Match.
						long ifUnmodifiedSince =
							request
								.getDateHeader("if-unmodified-since");
						String ifMatch =
							request.getHeader("if-match");
						if (ifMatch == null) {
							try {
								if (ifUnmodifiedSince > -1
										&& ifUnmodifiedSince < lastModified) {
									response
										.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
											"Precondition Failed");
									return false;
								}
							} catch (Exception ise) {
							}
						}
					}
				}
				// Set whenever the conditional checks let the request through, including when no
				// modification time is known.
				response.setHeader(CACHE_CONTROL_HEADER, "must-revalidate");
			}
		}
		return true;
	}

	/**
	 * A connection reporting 0 for a file URL falls back to the file's own timestamp; other
	 * protocols may still return 0.
	 */
	long findLastModified(URL url, URLConnection urlConn) {
		long lastModified = urlConn.getLastModified();
		if (lastModified == 0
				&& url.getProtocol().equals("file")) {
			lastModified = new File(url.getFile()).lastModified();
		}
		return lastModified;
	}

	/**
	 * The constructor derives psContext again from the passed context, so the copy keeps the same
	 * expiration source.
	 */
	public Object clone() {
		return new ResourceProperties(alias, resourcePath, httpCtx, bId);
	}
}
