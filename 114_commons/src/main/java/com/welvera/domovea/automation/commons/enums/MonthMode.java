package com.welvera.domovea.automation.commons.enums;

/**
 * Month mode
 * <ul>
 * <li>SELECTED_DAY_OF_MONTH : Selected day of month - Ex : On day x of month</li>
 * <li>RANK_DAY_OF_WEEK : Rank / day of week - Ex : On first Monday of month</li>
 * </ul>
 */
public enum MonthMode {

    /**
     * SELECTED_DAY_OF_MONTH fires on one numbered day, RANK_DAY_OF_WEEK on a ranked weekday such
     * as first Monday.
     */
    SELECTED_DAY_OF_MONTH, RANK_DAY_OF_WEEK;

}
