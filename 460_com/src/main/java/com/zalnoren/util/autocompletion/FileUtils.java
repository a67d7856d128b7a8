/*
 * Resolves a file from candidate paths: an existing regular file wins, in argument order;
 * otherwise the first candidate whose directory holds a regular file prefixed by its name. Null
 * means no match.
 */
package com.zalnoren.util.autocompletion;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    // Returns the alphabetically first regular file in the same directory whose name starts with the given name.
    private static File findClosestMatch(File path) {
        File parent = path.getParentFile();
        // A bare name like "foo" has no parent, so it gets no prefix search.
        if (parent == null) {
            return null;
        }

        String[] children = parent.list();
        if (children == null) {
            return null;
        }

        List<String> childrenList = Arrays.asList(children);
        // Sorting fixes the pick: "log.txt" beats "log2.txt" since '.' sorts before '2'.
        Collections.sort(childrenList);

        String target = path.getName();
        for (String child : childrenList) {
            if (child.startsWith(target)) {
                File file = new File(parent, child);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    // Exact existing files take precedence over prefix matches.
    public static File searchForFile(File... paths) {
        for (File path : paths) {
            if (path != null && path.isFile()) {
                return path;
            }
        }

        // Runs only after every exact check fails, so a later exact file outranks an earlier
        // prefix match.
        for (File path : paths) {
            if (path != null) {
                File match = findClosestMatch(path);
                if (match != null) {
                    return match;
                }
            }
        }

        return null;
    }
}
