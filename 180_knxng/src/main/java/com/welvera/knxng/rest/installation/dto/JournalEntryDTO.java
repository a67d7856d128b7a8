/*
 * Serializable DTO for one journal comment, carrying the date as text rather than as a date
 * object. Two entries are equal when both date text and comments match, with nulls equal to nulls.
 */
package com.welvera.knxng.rest.installation.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * DTO representation of one dated comment of an installation's journal.
 */
public final class JournalEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;

    private String comments;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, comments);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JournalEntryDTO)) {
            return false;
        }
        JournalEntryDTO other = (JournalEntryDTO) obj;
        // The date is compared as text, so the same instant written in two formats makes two
        // entries unequal.
        return Objects.equals(date, other.date) && Objects.equals(comments, other.comments);
    }
}
