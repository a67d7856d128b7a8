package com.hg.osgi.fwk.database.storage.sql.constants;

/**
 * PRS properties name constants.
 */
public class StorageSetAdminConstants {

    /**
     * PRS property for the base path (i.e. folder) containing all databases.
     */
    public static final String PRS_BASE_PATH = "database.basepath";

    /**
     * Name of the manifest header giving the database name. This is a header key, not a PRS
     * property, and is looked up under this exact spelling, so renaming it breaks lookup of the
     * database name.
     */
    public static final String MNF_DATABASE_NAME = "DBMigration-DBName";

    /////////////// Default value properties ///////////////

    /**
     * Name of PRS property for the cache flush period.
     */
    public static final String PROP_CACHE_FLUSH_PERIOD_NAME = "cacheflushperiod";

    /**
     * Description of the cache flush period.
     */
    public static final String PROP_CACHE_FLUSH_PERIOD_DESCRIPTION = "The cache flush period expressed in ms.";

    /**
     * The default flush period expressed in milliseconds.
     */
    // 10*60*1000
    public static final int PROP_CACHE_FLUSH_PERIOD_VALUE = 600000;

    /**
     * Name of PRS property for the max number of cached item.
     */
    public static final String PROP_MAX_CACHE_ITEMS_NAME = "maxcacheitems";

    /**
     * Description of number of cache items property.
     */
    public static final String PROP_MAX_CACHE_ITEMS_DESCRIPTION =
        "The default maximum number of cached items per StorageSet.";

    /**
     * The default max number of items.
     */
    public static final int PROP_MAX_CACHE_ITEMS_VALUE = 100;

    /**
     * Name of PRS property for the number of item to remove when using circular strategy.
     */
    public static final String PROP_NUMBER_ITEMS_CIRCULAR_NAME = "nbitemscircular";

    /**
     * Description of number of items to remove when using circular strategy.
     */
    public static final String PROP_NUMBER_ITEMS_CIRCULAR_DESCRIPTION =
        "The number of items to remove when using a circular strategy.";

    /**
     * The default number of items to remove when using circular strategy.
     */
    public static final int PROP_NUMBER_ITEMS_CIRCULAR_VALUE = 100;

    /**
     * Name of PRS property for the default storage set flush strategy to use (circular, etc...)
     */
    public static final String PROP_FLUSH_STRATEGY_NAME = "flushstrategy";

    /**
     * Description of flush strategy property.
     */
    public static final String PROP_FLUSH_STRATEGY_DESCRIPTION =
        "The default flush strategy to use (circular, stop, etc.).";

    /**
     * The default flush strategy value.
     */
    public static final int PROP_FLUSH_STRATEGY_VALUE = 1;

    ////////////////////////////
    // Periodic storage set check properties
    /////////////////////////////

    /**
     * The max number of storage sets.
     */
    public static final String PROP_NB_STORAGE_SET_NAME = "nbstorageset";

    /**
     * Description of maxnumber of storage sets.
     */
    public static final String PROP_NB_STORAGE_SET_DESCRIPTION = "The maximum number of storage sets.";

    /**
     * The default maximum number of storage sets.
     */
    public static final int PROP_NB_STORAGE_SET_VALUE = 100;

    /**
     * Name of PRS property for the period between two storage set checks.
     */
    public static final String PROP_PERIODIC_CHECK_PERIOD_NAME = "periodiccheckperiod";

    /**
     * Description of period between storage set checks property.
     */
    public static final String PROP_PERIODIC_CHECK_PERIOD_DESCRIPTION =
        "The period between two checks of the number of items per storage set in ms.";

    /**
     * The default period between storage set checks.
     */
    // 5 mins
    public static final int PROP_PERIODIC_CHECK_PERIOD_VALUE = 300000;

    /**
     * Name of PRS property for number of items allowed in the storage set.
     */
    public static final String PROP_PERIODIC_CHECK_MAX_NUMBER_OF_ITEMS_NAME = "periodiccheckmaxnbitems";

    /**
     * Description of maximun number of items.
     */
    public static final String PROP_PERIODIC_CHECK_MAX_NUMBER_OF_ITEMS_DESCRIPTION =
        "The max number of items a storage set can store.";

    /**
     * The default maximum number of items allowed in the table.
     */
    public static final int PROP_PERIODIC_CHECK_MAX_NUMBER_OF_ITEMS_VALUE = 100000;

    /**
     * Name of PRS property for number of items to remove when the storage set contains too many records.
     */
    public static final String PROP_PERIODIC_CHECK_NUMBER_OF_ITEMS_TO_REMOVE_NAME = "periodiccheckperiodnbitems";

    /**
     * Description of number of items to remove when the storage set is full.
     */
    public static final String PROP_PERIODIC_CHECK_NUMBER_OF_ITEMS_TO_REMOVE_DESCRIPTION =
        "The number of items to remove when the max number of items per storage set is reached.";

    /**
     * The default number of items to remove when the max number of items per storage set is reached.
     */
    public static final int PROP_PERIODIC_CHECK_NUMBER_OF_ITEMS_TO_REMOVE_VALUE = 100;

    /**
     * Name for PRS property used to indicate the maximun period of item can be stored in database.
     */
    public static final String PROP_PERIODIC_CHECK_MAX_STORAGE_PERIOD_NAME = "periodiccheckmaxstorageperiod";

    /**
     * Description for PRS property used to indicate the maximun period of item can be stored in database.
     */
    public static final String PROP_PERIODIC_CHECK_MAX_STORAGE_PERIOD_DESCRIPTION =
        "The maximum period an item can be stored in database in ms.";

    /**
     * 2 years.
     */
    public static final long PROP_PERIODIC_CHECK_MAX_STORAGE_PERIOD_VALUE = 2 * 365 * 24 * 3600 * 1000L;

    /**
     * Name for PRS property used to indicate the period to apply periodic vacuum.
     */
    public static final String PROP_PERIODIC_SQL_VACUUM_NAME = "periodicsqlvacuum";

    /**
     * Description for PRS property used to indicate the period to apply periodic vacuum.
     */
    public static final String PROP_PERIODIC_SQL_VACUUM_DESCRIPTION = "The period between two vacuum in ms.";

    /**
     * 24 hours.
     */
    public static final int PROP_PERIODIC_SQL_VACUUM_VALUE = 24 * 3600 * 1000;

    /**
     * Private constructor to avoid instantiation.
     */
    private StorageSetAdminConstants() {

    }
}
