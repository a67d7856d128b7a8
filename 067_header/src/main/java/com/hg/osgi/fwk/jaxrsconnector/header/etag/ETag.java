package com.hg.osgi.fwk.jaxrsconnector.header.etag;

/**
 * Entity tag of a REST resource, made from the last modification date of the persisted entity and
 * the language the response is written in (the same data in another language is another
 * representation).
 */
public class ETag {

    private final Long lastModifiedDate;
    private final String language;

    public ETag(Long lastModifiedDate, String language) {
        this.lastModifiedDate = lastModifiedDate;
        this.language = language;
    }

    /**
     * @return the quoted entity tag, e.g. "1500000000000-fr", or null when the last modification
     *         date is unknown
     */
    public String getETag() {
        if (lastModifiedDate == null) {
            return null;
        }
        // The quotes are part of the tag as sent. With no language the suffix is dropped:
        // 1500000000000 gives "1500000000000".
        return "\"" + lastModifiedDate + (language == null ? "" : "-" + language) + "\"";
    }
}
