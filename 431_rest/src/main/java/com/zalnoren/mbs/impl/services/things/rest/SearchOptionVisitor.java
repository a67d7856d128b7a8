package com.zalnoren.mbs.impl.services.things.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.ditto.rql.parser.thingsearch.RqlOptionParser;
import org.eclipse.ditto.things.model.Thing;
import org.eclipse.ditto.thingsearch.model.CursorOption;
import org.eclipse.ditto.thingsearch.model.LimitOption;
import org.eclipse.ditto.thingsearch.model.Option;
import org.eclipse.ditto.thingsearch.model.OptionVisitor;
import org.eclipse.ditto.thingsearch.model.SizeOption;
import org.eclipse.ditto.thingsearch.model.SortOption;
import org.eclipse.ditto.thingsearch.model.SortOptionEntry;

/**
 * Visitor, which visit and process all {@code search} options.
 * It supports {@link LimitOption}, {@link CursorOption}, {@link SizeOption}
 * and {@link SortOption}.
 */
public class SearchOptionVisitor implements OptionVisitor {
    /**
     * Sorting by thing id ascending is the default, so paging is stable when no sort is given.
     */
    protected static final SortOptionEntry DEFAULT_SORT_OPTION_ENTRY = SortOptionEntry.asc("thingId");
    protected static final List<SortOptionEntry> DEFAULT_SORT_OPTION = Arrays.asList(DEFAULT_SORT_OPTION_ENTRY);
    protected static final int DEFAULT_SIZE = 25;
    private final String filter;
    private List<SortOptionEntry> sortEntries;
    private List<Thing> allThings;
    private String cursorDecoded;
    private int size = 0;
    /**
     * -1 means no limit option was given; any other value is the offset from limit and rules out a
     * cursor.
     */
    private int nextIndexOffset = -1;
    /**
     * Tracks only size options; limit may set the size repeatedly without error.
     */
    boolean sizeInitialized;

    /**
     * Instantiates {@code SearchOptionVisitor}.
     * @param things List of all returned entities before pagination.
     * @param filter The query filter parameter.
     */
    public SearchOptionVisitor(final List<Thing> things, final String filter) {
        this.filter = filter;
        this.allThings = things;
        this.sortEntries = new ArrayList<>();
    }

    /**
     * Visits limit option in RQL query.
     * @param limitOption The {@link LimitOption} of the RQL query.
     */
    public void visit(final LimitOption limitOption) {
        setSize(limitOption.getCount(), false);
        nextIndexOffset = limitOption.getOffset();
    }

    /**
     * Visits cursor option in RQL  query.
     * @param cursorOption the {@link CursorOption} of the RQL query.
     */
    public void visit(final CursorOption cursorOption) {
        this.cursorDecoded = cursorOption.getCursor();
    }


    /**
     * Visits size option in RQL  query.
     * @param sizeOption the {@link SizeOption} of the RQL query.
     */
    public void visit(final SizeOption sizeOption) {
        setSize(sizeOption.getSize(), true);
    }

    /**
     * Sets size to {@code size} or throws if {@code size} not meets the requirements.
     * @param size The size to be set.
     * @param isSize If {@code size} is {@code size} {@code TRUE} or {@code limit} {@code FALSE}	.
     */
    private void setSize(final int size, boolean isSize) {
        // Sizes above 200 are rejected for both size and limit; zero or negative values are not
        // checked here, and a size of zero becomes the default of 25.
        if (size > 200) {
            throw new ThingsWebException(SearchThingsExceptionFactory.getSizeOptionInvalid(size));
        }

        if(isSize)
        {
            if(sizeInitialized)
                throw new ThingsWebException(SearchThingsExceptionFactory.getSizeOptionMultiple());
            sizeInitialized = true;
        }

        this.size = size;
    }

    /**
     * Visits sort option in RQL  query.
     * @param sortOption the {@link SortOption} of the RQL query.
     */
    public void visit(final SortOption sortOption) {
        this.sortEntries.addAll(sortOption.getEntries());
    }

    /**
     * Sorts result by options stated in {@code sortEntries}.
     * @param sortEntries List of search options.
     */
    public void sortBy(List<SortOptionEntry> sortEntries) {
        // Sorts the list passed in place, so callers see the reordered list afterwards.
        this.allThings.sort(new SortOptionComparator(sortEntries));
    }

    /**
     * Search resource which contains {@code items}, {@code cursor} and {@code offset}, which are quired by REST API.
     * @return Are filtered, ordered and chunked elements .
     */
    SearchResource getSearhResult() {
        initDefaultParams();
        final SearchCursor oldCursor = getCursor();

        // The sort option is turned back into RQL text so it can be compared with the one stored
        // in the cursor.
        final String sortOptionString = RqlOptionParser.unparse(Arrays.asList(new Option[]{SortOption.of(sortEntries)}));
        validateCursor(oldCursor, sortOptionString);
        sortBy(sortEntries);

        // The start is clamped to the list size, so an offset past the end gives an empty page
        // instead of an error.
        int startPosition = Math.min(getStartPosition(oldCursor), allThings.size());
        int endPosition = startPosition + size > allThings.size() ? allThings.size() : startPosition + size;
        // A cursor is returned only for cursor-style paging with more items left; paging by limit
        // never gets one.
        String cursorEncoded =
                nextIndexOffset == -1 && endPosition < allThings.size() ?
                        createCursorEncoded(endPosition, sortOptionString)
                        :  null;
        // nextPageOffset is set only on a first page with no next cursor: the end index if more
        // remain, else -1. MIN_VALUE hides the field. Example: 30 things, a limit with count 25
        // and offset 0 give offset 25.
        int offset =
                oldCursor == null && cursorEncoded == null  ?
                        (endPosition < allThings.size() ? endPosition : -1)
                        : Integer.MIN_VALUE;

        return new SearchResource(allThings.subList(startPosition, endPosition), cursorEncoded, offset);
    }

    /**
     * Sets the default values of options, if they are not set.
     */
    void initDefaultParams() {
        if (sortEntries.isEmpty()) {
            sortEntries.add(DEFAULT_SORT_OPTION_ENTRY);
        }
        if (size == 0) {
            size = DEFAULT_SIZE;
        }
    }

    /**
     * Create encoded cursor.
     * @param endPosition From which position {@code allEntities} the next search request will start.
     * @param sortOption The RQL representation of the sort option of the query.
     * @return Encoded cursor.
     */
    String createCursorEncoded(final int endPosition, final String sortOption)
    {
        // The cursor records the last thing on this page, at index endPosition - 1, so endPosition
        // must be at least 1.
        final SearchCursor cursor = new SearchCursor(sortOption, this.allThings.get(endPosition - 1), filter);
        return SearchCursor.encode(cursor);
    }

    /**
     * Decodes the cursor string and returns it as {@code SearchCursor} object.
     * @return {@code SearchCursor} object. If there is no cursor it returns null.
     */
    SearchCursor getCursor()
    {
        // Cursor and limit together are rejected before the cursor is decoded.
        if(nextIndexOffset != -1 && cursorDecoded != null)
            throw new ThingsWebException(SearchThingsExceptionFactory.getCursorOptionLimitInvalid());

        return cursorDecoded != null ? SearchCursor.decode(cursorDecoded) : null;
    }

    /**
     * Checks if {@code cursor} is same as requested {@code filter} and {@code sortOption}.
     * @param cursor Encoded cursor.
     * @param sortOptionsString Sort option form current search request.
     */
    void validateCursor(final SearchCursor cursor, final String sortOptionsString)
    {
        if (cursor != null) {
            // Filters must match exactly, with null matching only null.
            if (filter != null && !filter.equals(cursor.filter) || filter == null && cursor.filter != null) {
                throw new ThingsWebException(SearchThingsExceptionFactory.getCursorOptionFilterInvalid());
            }

            if (!sortOptionsString.equals(cursor.sortOption)) {
                throw new ThingsWebException(SearchThingsExceptionFactory.getCursorOptionSortInvalid());
            }
        }
    }

    /**
     * Returns calculated start position of result pagination.
     * Start position is calculated from the limit offset or from {@code cursor}.
     * @param cursor Encoded cursor.
     * @return Calculated start position of result pagination.
     */
    int getStartPosition(SearchCursor cursor)
    {
        if(cursor == null)
            return nextIndexOffset == -1 ? 0 : nextIndexOffset;

        String lastThingId = cursor.lastValue;
        int index = -1;
        for (int i = 0; i < allThings.size(); i++) {
            if (lastThingId.equals(Util.getThingId(allThings.get(i)))) {
                index = i;
                break;
            }
        }
        // A cursor is rejected if its thing is gone or is the last element, because no next page
        // could exist.
        if (index < 0 || index == allThings.size() - 1) {
            throw new ThingsWebException(SearchThingsExceptionFactory.getCursorOptionInvalid());
        }
        return index + 1;
    }
}
