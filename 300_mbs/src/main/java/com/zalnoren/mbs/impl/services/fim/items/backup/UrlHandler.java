/*
 * Declares backup and restore of bundle data through a URL, and provides shared default helpers
 * that run a BackupAdmin operation on a stream. The helpers turn the resulting MultiBackupStatus
 * into either a set of record names or a BackupException. Implementations supply doBackup and
 * doRestore; the helpers neither open nor close the stream they are given.
 */
package com.zalnoren.mbs.impl.services.fim.items.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.mbs.services.fim.backup.BackupException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;

interface UrlHandler {

  Set<String> doBackup(List<Bundle> ids, URL url, Map<String, String> properties) throws BackupException;

  Set<String> doRestore(List<Bundle> ids, URL url, Map<String, String> properties) throws BackupException;

  default Set<String> doBakup0(final BackupAdmin ba, final List<Bundle> ids, final OutputStream out) throws BackupException {
    try {
      // A null bundle list selects the BackupAdmin overload without a bundle list; the trailing
      // true is passed unchanged to both overloads.
      final MultiBackupStatus s = (ids == null)
        ? ba.backup(out, true) : ba.backup(ids, out, true);

      // A non-zero aggregate status means failure. The first record with a non-zero status or a
      // cause names the failing entry, and if no record qualifies, a generic exception without a
      // cause is thrown.
      if (s.getStatus() != 0) {
        //find the first failed record
        final BackupStatus r = Stream.of(s.getList()).filter((bs) -> bs.getStatus() != 0 || bs.getCause() != null).findFirst().orElse(null);

        if (r != null) {
          throw new BackupException("Backup operation for " + r.getName() + " failed", r.getCause());
        }
        throw new BackupException("Backup operation failed");
      }

      // On success the names of all returned records go into a set, so duplicate names collapse
      // and no order is kept.
      return Stream.of(s.getList()).map(BackupStatus::getName).collect(Collectors.toSet());
    } catch (final BackupAdminException e) {
      // BackupAdminException is rewrapped so callers only see BackupException, with the original
      // kept as the cause.
      throw new BackupException(e.getMessage(), e);
    }
  }

  default Set<String> doRestore0(final BackupAdmin ba, final List<Bundle> ids, final InputStream in) throws BackupException {
    try {
      // Mirrors doBakup0 step for step, using the restore overloads and restore messages.
      final MultiBackupStatus s = (ids == null)
        ? ba.restore(in, true) : ba.restore(ids, in, true);

      if (s.getStatus() != 0) {
        //find the first failed record
        final BackupStatus r = Stream.of(s.getList()).filter((bs) -> bs.getStatus() != 0 || bs.getCause() != null).findFirst().orElse(null);

        if (r != null) {
          throw new BackupException("Restore operation for " + r.getName() + " failed", r.getCause());
        }
        throw new BackupException("Restore operation failed");
      }
      return Stream.of(s.getList()).map(BackupStatus::getName).collect(Collectors.toSet());
    } catch (final BackupAdminException e) {
      throw new BackupException(e.getMessage(), e);
    }
  }
}
