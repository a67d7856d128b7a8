package com.ge.dspmicro.river.api;

/**
 * Told by a river each time the status of one of its transfers changes.
 */
public interface IRiverStatusCallback {

    /**
     * The kind of content a transfer carries.
     */
    enum ContentCategory {
        DATA, PING;

        /**
         * @param name a category name, in any case
         * @return the category of that name; DATA when the name is null or unknown
         */
        public static ContentCategory getContentCategory(String name) {
            if (name != null) {
                for (ContentCategory category : values()) {
                    // The name is trimmed and compared without case, so " ping " and "Ping" both
                    // give PING.
                    if (category.name().equalsIgnoreCase(name.trim())) {
                        return category;
                    }
                }
            }
            // Unknown names fall back to DATA instead of failing.
            return DATA;
        }
    }

    /**
     * @param transferStatus the new status of a transfer
     */
    void transferStatusChange(TransferStatus transferStatus);

    /**
     * @return the category of transfers this callback is meant for
     */
    ContentCategory getContentCategory();
}
