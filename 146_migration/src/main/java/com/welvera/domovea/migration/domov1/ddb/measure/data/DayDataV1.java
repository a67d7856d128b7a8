/*
 * Fixes the UK locale so that day values parse with a dot as the decimal separator.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data;

import java.util.Locale;

public interface DayDataV1 {

	static final Locale LOCALE_DEFAULT = Locale.UK;

}
