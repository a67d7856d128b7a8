package com.welvera.knxng.services.installation.utils;

import com.welvera.knxng.services.installation.entity.Installation;

import java.text.MessageFormat;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utilitary class for creation of file name from Installation information.
 */
public class InstallationFileNameUtils {

  /**
   * Name, then date, then extension, e.g. "Home - 2024-03-05_02-30.zip".
   */
  private static final String FILE_NAME_PATTERN = "{0} - {1}{2}";

  /**
   * Joda "YYYY" is year of era and "hh" is the 12-hour clock without AM/PM, so 02:30 and 14:30
   * give the same name.
   */
  private static final String DATE_TIME_FORMAT_PATTERN = "YYYY-MM-dd_hh-mm";

  /**
   * Joda formatters are immutable and thread-safe, so one shared instance serves all calls.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(DATE_TIME_FORMAT_PATTERN);

  /**
   * Constructor private to hide the implicit public one
   */
  private InstallationFileNameUtils() {
    // do nothing
  }

  /**
   * Construct and returns the installation file name from an Installation.
   *
   * @param pInstallation Installation from which the file name is computed
   * @param pExtension     extension to append to the data. (the proper character should be pecified
   *                       : '.','_','-' <br>
   *                       the value provided is appended to the date using the Inatallation name.
   *
   * @return the formated file name. Return an empty String if the installation, its name, its LastExportDate or the
   *         extension is null.
   */
  public static String getInstallationFileName(Installation pInstallation, String pExtension) {
    // Any missing part yields an empty name instead of an exception.
    if (pInstallation == null || pInstallation.getName() == null || pInstallation.getLastExportDate() == null || pExtension == null) {
      return "";
    }
    String formattedExportDate = FORMATTER.print(pInstallation.getLastExportDate());

    // The extension is appended as given, so it must carry its own separator such as '.'.
    return MessageFormat.format(FILE_NAME_PATTERN, pInstallation.getName(), formattedExportDate, pExtension);
  }

}
