/*
 * Validates a raw set of tags into a Set<String>, throwing IllegalArgumentException on the first
 * element that is not a String, null included, after logging it when debug is on. Unlike the
 * attribute verifiers it records no error message, so a verifier that is returned holds a fully
 * checked set.
 */
package com.zalnoren.mbs.impl.services.da.common;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TagsVerifier {
    private ManagedLogExt log;
    private ManagedLogObject logObject;
    private Set<String> tags;

    private TagsVerifier(ManagedLogExt log, ManagedLogObject logObject) {
	this.log = log;
	this.logObject = logObject;
    }

    public Set<String> getTags() {
	return tags;
    }

    public Set<String> getUnmodifiableTags() {
	return Collections.unmodifiableSet(tags);
    }

    public static TagsVerifier verify(Set<?> rawTags, ManagedLogExt log, ManagedLogObject logObject) {
	final TagsVerifier verifier = new TagsVerifier(log, logObject);
	verifier.verify(rawTags);
	return verifier;
    }

    private void verify(Set<?> rawTags) {
	// An empty input gets CommonUtility.emptySet() instead of a new HashSet; rawTags must not be
	// null, since isEmpty is called on it.
	if (rawTags.isEmpty()) {
	    tags = CommonUtility.emptySet();
	} else {
	    tags = new HashSet<>(rawTags.size(), 1);
	    for (Object t : rawTags) {
		if (!(t instanceof String)) {
		    final String message = "The element in Set must be instance of String. It's '"
			    + (t == null ? "null" : t.getClass().getName()) + '\'';
		    if (log.getDebug()) {
			log.logDebug(logObject, message, null);
		    }

		    throw new IllegalArgumentException(message);
		}

		tags.add((String) t);
	    }
	}

    }
}
