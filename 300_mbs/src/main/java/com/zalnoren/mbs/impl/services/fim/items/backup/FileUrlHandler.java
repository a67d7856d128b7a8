/*
 * Writes a backup to, or reads one from, a local file named by the URL's path. doBackup opens a
 * buffered file output stream and doRestore opens a buffered file input stream. Each passes its
 * stream, the backup admin and the bundle list to doBakup0 or doRestore0 and returns that set. Any
 * IOException from opening, using or closing the stream is rethrown as a BackupException.
 */
package com.zalnoren.mbs.impl.services.fim.items.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.fim.backup.BackupException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

final class FileUrlHandler implements UrlHandler
{
    private final BackupAdmin backupAdmin;

    public FileUrlHandler(BackupAdmin backupAdmin) {
        this.backupAdmin = backupAdmin;
    }

    @Override
    public Set<String> doBackup(
        List<Bundle> bList, URL url, Map<String, String> args)
        throws BackupException
    {
        // getFile returns the path and any query without decoding escapes, so "file:/tmp/b.zip"
        // opens "/tmp/b.zip" but "file:/tmp/my%20b.zip" opens a file literally named "my%20b.zip".
        String file = url.getFile();
        try( OutputStream outputStream = new BufferedOutputStream(
            new FileOutputStream( file ) ) )
        {
            return doBakup0( backupAdmin, bList, outputStream );
        } catch( IOException e ) {
            throw new BackupException( e );
        }
    }

    @Override
    public Set<String> doRestore(
        List<Bundle> bList, URL url, Map<String, String> args)
        throws BackupException
    {
        String file = url.getFile();
        try( InputStream inputStream = new BufferedInputStream(
            new FileInputStream( file ) ) )
        {
            return doRestore0( backupAdmin, bList, inputStream );
        } catch( IOException e ) {
            throw new BackupException( e );
        }
    }
}
