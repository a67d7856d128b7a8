/*
 * Gives each listed name a distinct int by making every constant the previous one plus one, from
 * ZWaveBackupProvider at 0 up to setDb at 6.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveBackupProvider;

public class L {
	public static final int ZWaveBackupProvider = 0;
	public static final int backup = ZWaveBackupProvider + 1;
	public static final int getDataVersion = backup + 1;
	public static final int getDb = getDataVersion + 1;
	public static final int performRestore = getDb + 1;
	public static final int restore = performRestore + 1;
	public static final int setDb = restore + 1;
}
