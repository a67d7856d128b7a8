package com.zalnoren.mbs.impl.services.things.rest;

import java.util.List;

import org.eclipse.ditto.json.JsonObject;
import org.eclipse.ditto.json.JsonObjectBuilder;
import org.eclipse.ditto.json.JsonValue;
import org.eclipse.ditto.things.model.Thing;

/**
 * This class represents the JSON representation of search request.
 */
public class SearchResource {
    /**
     * The key for items field stored in searches JSON representation.
     */
    public static final String ITEMS_FIELD = "items";
    /**
     * The key for cursor field stored in searches JSON representation.
     */
    public static final String CURSOR_FIELD = "cursor";
    /**
     * The key for offset field stored in searches JSON representation.
     */
    public static final String NEXT_PAGE_OFFSET_FIELD = "nextPageOffset";

    /**
     * Field which contains filter list entities.
     */
    private List<Thing> items;

    /**
     * Field which contains cursor.
     * Cursor is a encoded object which contains information  from previous pagination.
     * If it is set, it will be used for selecting the right start position in the filtered, ordered list of things.
     */
    private String cursor;

    /**
     * Field which contains information from which position {@code items} the next search request will start.
     */
    private int nextPageOffset;

    /**
     * Instantiates new {@code SearchResource} from parameters.
     * @param items List of things.
     * @param cursor Encoded cursor object.
     * @param offset From which position {@code items} the next search request will start.
     */
    public SearchResource(final List<Thing> items, String cursor, int offset)
    {
        this.items = items;
        this.cursor = cursor;
        this.nextPageOffset = offset;
    }

    /**
     * Convert this search resource object to JSON object with specific field and other optional field.
     * @param fields selected fields of JSON, supported for search
     * @return JsonObject of the {@code SearchRsource}
     */
    public JsonObject toJson(String fields) {
        final JsonObjectBuilder builder = JsonObject.newBuilder();

        // Items are serialized with the selected fields; the cursor and the offset are added only
        // when set.
        builder.set(ITEMS_FIELD, Util.toJsonArray(items, fields));

        if(cursor != null)
            builder.set(CURSOR_FIELD, JsonValue.of(cursor));

        // Offsets below -1 mean the offset is not set
        if(nextPageOffset >= -1)
            builder.set(NEXT_PAGE_OFFSET_FIELD, nextPageOffset);

        return builder.build();
    }

    /**
     * Convert this search resource object as string with specific field and other optional field to JSON object.
     *  @param fields selected fields of JSON, supported for search
     *  @return String of the JSON representation of the {@code SearchResource} Object.
     */
    public String toJsonString(String fields) {
        return toJson(fields).toString();
    }
}
