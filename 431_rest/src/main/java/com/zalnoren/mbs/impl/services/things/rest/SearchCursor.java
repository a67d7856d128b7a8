package com.zalnoren.mbs.impl.services.things.rest;

import java.util.Base64;
import java.util.Optional;

import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.json.JsonObjectBuilder;
import org.eclipse.ditto.json.JsonParseException;
import org.eclipse.ditto.json.JsonValue;
import org.eclipse.ditto.things.model.Thing;

/**
 * This class represents a cursor that is used in a search request to determine the starting position of the search.
 * The cursor contains {@code String lastValue} which is key of last returned entity of the previous search request.
 * Next search will return entities following the element with that key.
 * The other two parameters: {@code String filter} and {@code String sortOption} are used for checking
 * if a cursor is valid.
 */
class SearchCursor {
    /**
     * The key for filter field stored in cursors JSON representation.
     */
    private static final String FILTER_FIELD = "F";

    /**
     * The key for last value field stored in cursors JSON representation.
     */
    private static final String LAST_VALUE_FIELD = "V";

    /**
     * The key for sort field stored in cursors JSON representation.
     */
    private static final String SORT_FIELD = "S";

    /**
     * Base64 encoder for cursor String.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    /**
     * Base64 decoder for cursor String.
     */
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    /**
     * Representation of sort option in RQL language.
     */
    final String sortOption;

    /**
     * Key of the last returned entity of the previous search request.
     */
    final String lastValue;

    /**
     * The filter parameter of the search query.
     */
    final String filter;

    /**
     * Instantiates {@code SearchCursor} from arguments.
     * @param sortOption Representation of sort option in RQL language.
     * @param lastThing The last returned entity of the previus search request.
     * @param filter Represents the filter parameter of the search query.
     */
    SearchCursor(final String sortOption, final Thing lastThing, final String filter)
    {
        // Only the id of the last thing is kept; the cursor assumes thing ids identify an entry in
        // the sorted list.
        this(sortOption, Util.getThingId(lastThing), filter);
    }

    /**
     * Instantiates {@code SearchCursor} from arguments.
     * @param sortOption Representation of sort option in RQL language.
     * @param lastValue Key of the last returned entity of the previous search request.
     * @param filter Represents the filter parameter of the search query.
     */
    SearchCursor(final String sortOption, final String lastValue, final String filter)
    {
        this.lastValue = lastValue;
        this.sortOption = sortOption;
        this.filter = filter;
    }

    /**
     * Converts this {@code SearchCursor} to JSON.
     * @return {@code JsonObject} representation of the {@code SearchCursor}.
     */
    JsonObject toJson() {
        // Short one-letter keys keep the Base64 cursor string short.
        final JsonObjectBuilder builder = JsonObject.newBuilder();
        builder.set(SORT_FIELD, JsonValue.of(sortOption));
        builder.set(LAST_VALUE_FIELD, lastValue);
        // The filter key is left out when there is no filter; fromJson reads a missing key back as
        // null, so the two sides stay symmetric.
        if (filter != null) {
            builder.set(FILTER_FIELD, filter);
        }
        return builder.build();
    }

    /**
     * Converts {@code jsonCursor} to {@code SearchCursor}.
     * @return {@code SearchCursor} representation of the {@code jsonCursor}.
     */
    static SearchCursor fromJson(JsonObject jsonCursor) {
        final Optional<JsonValue> sort = jsonCursor.getValue(SORT_FIELD);
        final Optional<JsonValue> lastValue = jsonCursor.getValue(LAST_VALUE_FIELD);
        // The sort and last-value keys are required and the last value must be a string; otherwise
        // the cursor is rejected.
        if(!sort.isPresent() || !lastValue.isPresent() || !lastValue.get().isString())
            throw new ThingsWebException(SearchThingsExceptionFactory.getCursorOptionInvalid());

        final Optional<JsonValue> filterJson = jsonCursor.getValue(FILTER_FIELD);
        // A present filter that is not a JSON string fails in asString rather than with the cursor
        // error.
        final String filter = filterJson.isPresent() ? filterJson.get().asString() : null;

        return new SearchCursor(sort.get().asString(), lastValue.get().asString(), filter);
    }

    /**
     * Encodes {@code cursor} to Base64 based String.
     * @return Base64 based String of {@code cursor}
     */
    static String encode(SearchCursor cursor)
    {
        // Encoded with the URL-safe alphabet and no padding so the cursor can appear in query
        // strings; getBytes uses the platform charset, as does decoding.
        return ENCODER.encodeToString(cursor.toJson().toString().getBytes());
    }

    /**
     * Decodes a Base64 based String to {@code SearchCursor}.
     * @return {@code SearchCursor} represented by {@code jsonCursorEncoded}
     */
    static SearchCursor decode(String jsonCursorEncoded)
    {
        try {
            final String jsonCursorString = new String(DECODER.decode(jsonCursorEncoded));
            final JsonObject jsonCursor = JsonObject.of(jsonCursorString);
            return fromJson(jsonCursor);
        }
        catch (JsonParseException | IllegalArgumentException e)
        {
            throw new ThingsWebException(SearchThingsExceptionFactory.getCursorOptionInvalid());
        }
    }
}
