package com.welvera.domovea.utils.services.backup;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.fim.FunctionalItem;

/**
 * A backup provider that saves and restores the functional items of one kind.
 *
 * @param <T> the functional items handled
 */
public interface FunctionalItemBackupProvider<T extends FunctionalItem> extends BackupProvider {
}
