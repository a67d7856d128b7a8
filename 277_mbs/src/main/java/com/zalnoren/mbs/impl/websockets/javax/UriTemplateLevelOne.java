/*
 * Delegates path matching, path-parameter extraction and declaration lookup to a Jetty
 * UriTemplatePathSpec built from the raw template, while identity comes from the pattern string
 * cached at construction. Two instances built from differently written templates that compile to
 * the same pattern are therefore equal, hash alike and compare as 0.
 */
package com.zalnoren.mbs.impl.websockets.javax;

import java.util.Map;

import org.eclipse.jetty.http.pathmap.UriTemplatePathSpec;

/**
 * Wraps a Jetty {@link UriTemplatePathSpec}; equality is based on the
 * template's compiled regular expression.
 */
public class UriTemplateLevelOne implements Comparable<UriTemplateLevelOne> {

	private final UriTemplatePathSpec pathSpec;
	private final String templateRegEx;

	public UriTemplateLevelOne(String rawSpec) {
		pathSpec = new UriTemplatePathSpec(rawSpec);
		// Cached once so hashCode and equals need not touch the path spec.
		templateRegEx = pathSpec.getPattern().pattern();
	}

	public boolean matches(String path) {
		return pathSpec.matches(path);
	}

	public Map<String, String> getPathParams(String path) {
		return pathSpec.getPathParams(path);
	}

	public Object getDeclaration() {
		return pathSpec.getDeclaration();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((templateRegEx == null) ? 0 : templateRegEx.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		UriTemplateLevelOne other = (UriTemplateLevelOne) obj;
		if (templateRegEx == null) {
			if (other.templateRegEx != null) {
				return false;
			}
		} else if (!templateRegEx.equals(other.templateRegEx)) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(UriTemplateLevelOne other) {
		// Checking equals first keeps ordering consistent with equality; only distinct patterns
		// fall through to Jetty's own ordering.
		return equals(other) ? 0 : pathSpec.compareTo(other.pathSpec);
	}
}
