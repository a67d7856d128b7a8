/*
 * Builds the ThingsException values for invalid search options. Every one uses the error code
 * thing-search:search.option.invalid and HTTP 400, and they differ only in message and
 * description. Cursor conflicts use a fixed cursor message with a specific description, while the
 * other cases use the given message with a generic description.
 */
package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.services.things.agent.exceptions.ThingsException;

import org.eclipse.ditto.base.model.common.HttpStatus;

public final class SearchThingsExceptionFactory {
    /**
     * Throwing AssertionError makes even reflective instantiation fail, so only the static
     * factories are usable.
     */
    private SearchThingsExceptionFactory() {
        throw new AssertionError("Class not accessible.");
    }
    private static final String THING_SEARCH_OPTION_INVALID = "thing-search:search.option.invalid";
    /**
     * %d receives the rejected size, so 250 produces "...but it was '250'!.".
     */
    private static final String SIZE_OPTION_INVALID_MESSAGE = "Parameter <size> must be less than or equal to '200' but it was '%d'!.";
    private static ThingsException getSearchError(final String message, final String description) {
        return new ThingsException(
                THING_SEARCH_OPTION_INVALID,
                HttpStatus.BAD_REQUEST,
                message, description);
    }
    public static ThingsException getSearchOptionInvalid(final String message) {
        return getSearchError(message,
                "At least one provided option is invalid.");
    }

    /**
     * This one keeps the generic description, whereas the limit, sort and filter cursor errors
     * share its message but carry a specific description.
     */
    public static ThingsException getCursorOptionInvalid() {
        return getSearchOptionInvalid("The option 'cursor' is not valid for the search request.");
    }

    public static ThingsException getSizeOptionMultiple() {
        return getSearchOptionInvalid("There may not be more than 1 'size' option.");
    }

    public static ThingsException getSizeOptionInvalid(int size) {
        return getSearchOptionInvalid(String.format(SIZE_OPTION_INVALID_MESSAGE, size));
    }

    public static ThingsException getCursorOptionLimitInvalid() {
        return getCursorInvalid("The options 'cursor' and 'limit' must not be used together.");
    }

    public static ThingsException getCursorOptionSortInvalid() {
        return getCursorInvalid("The option 'sort' must not differ from the original query of the cursor.");
    }

    public static ThingsException getCursorOptionFilterInvalid() {
        return getCursorInvalid("The parameter 'filter' must not differ from the original query of the cursor.");
    }

    private static ThingsException getCursorInvalid(final String description) {
        return getSearchError(
                "The option 'cursor' is not valid for the search request.",
                description);
    }
}
