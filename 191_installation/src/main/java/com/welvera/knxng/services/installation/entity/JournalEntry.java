/*
 * Journal comment stored as a MappableEntity. Its date is written to the map as Joda DateTime text
 * and parsed back with DateTime.parse. The node name under which it is stored comes from the date,
 * so entries at the same instant share a node name. Equality and hash use the date and the
 * comments.
 */
package com.welvera.knxng.services.installation.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * One dated comment of an installation's journal. The node name under which the installation
 * stores it is the date, in milliseconds.
 */
public final class JournalEntry implements MappableEntity {

	private static final long serialVersionUID = 1L;

	private DateTime date;

	private String comments;

	public DateTime getDate() {
		return date;
	}

	public void setDate(final DateTime date) {
		this.date = date;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(final String comments) {
		this.comments = comments;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		// A null date leaves the Date key out, and fromMap then keeps whatever date the entry
		// already had.
		if (date != null) {
			properties.put("Date", date.toString());
		}
		properties.put("Comments", comments);
		return properties;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) {
		if (properties == null) {
			return;
		}
		final Object dateProp = properties.get("Date");
		if (dateProp != null) {
			// The stored value must be a String that DateTime.parse accepts, as toString output
			// is; other text makes parse throw IllegalArgumentException.
			setDate(DateTime.parse((String) dateProp));
		}
		// Comments, unlike the date, are set to null when the key is missing.
		setComments((String) properties.get("Comments"));
	}

	@Override
	public String getConfigurable() {
		return "JournalEntry";
	}

	@Override
	public String getNodeName() {
		// Millisecond count since the epoch as decimal text, so a date 1500 ms after the epoch
		// gives "1500"; null when no date is set.
		return date == null ? null : String.valueOf(date.getMillis());
	}

	@Override
	public int hashCode() {
		return Objects.hash(date, comments);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof JournalEntry)) {
			return false;
		}
		final JournalEntry other = (JournalEntry) obj;
		return Objects.equals(date, other.date) && Objects.equals(comments, other.comments);
	}
}
