/*
 * Defines the fixed set of localization error kinds as static instances of a class built on
 * AbstractDomoveaExceptionEnum. Each instance passes a message key, a numeric code and a display
 * flag to the superclass, and LocalizationException takes one of them as its first argument. The
 * private constructor means no instances exist beyond the constants declared here.
 */
package com.welvera.domovea.localization.enums;

import com.welvera.domovea.utils.enums.AbstractDomoveaExceptionEnum;

public class LocalizationExceptionEnum extends AbstractDomoveaExceptionEnum
{
    /***********************************************************************************************
     * CONSTANTS.
     **********************************************************************************************/
    private static final long serialVersionUID = 704594877389699057L;



    /***********************************************************************************************
     * ENUMERATION.
     **********************************************************************************************/
    public static final LocalizationExceptionEnum RESOURCE_FILE_NOT_FOUND = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.RESOURCE_FILE_NOT_FOUND", 1, false);
    public static final LocalizationExceptionEnum RESOURCE_FILE_NOT_JSON = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.RESOURCE_FILE_NOT_JSON", 2, false);
    public static final LocalizationExceptionEnum RESOURCE_FILE_IO_EXCEPTION = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.RESOURCE_FILE_IO_EXCEPTION", 3, false);
    public static final LocalizationExceptionEnum READER_FILE_NOT_FOUND_EXCEPTION = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.READER_FILE_NOT_FOUND_EXCEPTION", 4, true);
    public static final LocalizationExceptionEnum READER_FILE_IO_EXCEPTION = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.READER_FILE_IO_EXCEPTION", 5, true);
    public static final LocalizationExceptionEnum WRITER_FILE_NOT_FOUND_EXCEPTION = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.WRITER_FILE_NOT_FOUND_EXCEPTION", 6, true);
    public static final LocalizationExceptionEnum WRITER_FILE_IO_EXCEPTION = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.WRITER_FILE_IO_EXCEPTION", 7, true);
    public static final LocalizationExceptionEnum REMOVE_LOCALIZED_MAP = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.REMOVE_LOCALIZED_MAP", 8, true);
    public static final LocalizationExceptionEnum ADD_EXISTING_LOCALIZED_MAP = new LocalizationExceptionEnum("LOCALIZATIONEXCEPTION.ADD_EXISTING_LOCALIZED_MAP", 9, true);

    /**
     * No constant passes message parameters, so the varargs array reaches the superclass empty for
     * every instance.
     */
    private LocalizationExceptionEnum(String pErrorMessageKey, int pErrorCode, boolean pIsDisplayException,
            String... pErrorMessageParameters) 
    {
        super(pErrorMessageKey, pErrorCode, pIsDisplayException, pErrorMessageParameters);
    }
}
