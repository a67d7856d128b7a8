package com.zalnoren.syncml.common.protocol;

import com.zalnoren.syncml.common.elements.AbstractCommand;
import com.zalnoren.syncml.common.elements.Atomic;
import com.zalnoren.syncml.common.elements.Delete;
import com.zalnoren.syncml.common.elements.Item;
import com.zalnoren.syncml.common.elements.ItemizedCommand;
import com.zalnoren.syncml.common.elements.Replace;
import com.zalnoren.syncml.common.elements.Sequence;

import java.util.List;
import java.util.Vector;

/**
 * Implements util methods for the SyncML protocol.
 */
public final class ProtocolUtil {

    /**
     * Static empty string array used in the <code>split()</code>
     * method.
     */
    private static final String [] EMPTY_STR_ARR = new String[0];

    /**
     * Creates a new instance of this class.
     */
    private ProtocolUtil() {
    }

    /**
     * Gets the common root of the commands from a list of commands.
     * For <code>Delete</code> and <code>Replace</code> commands the parent of
     * each item location is used.
     *
     * @param commands        a list of commands.
     * @return                a common root .
     */
    public static String getCommandsRoot(List commands) {
        // The empty string means "no root yet": commonRoot returns its second argument when the
        // first is empty, so the first URI seeds the result.
        String result = "";
        for (int i = 0; i < commands.size(); i++) {
        	AbstractCommand cmd = (AbstractCommand) commands.get(i);
            if (cmd instanceof Atomic) {
                // Atomic and Sequence are handled by recursing into their nested commands and
                // folding the result into the running root.
                result = commonRoot(result, getCommandsRoot(
                                                ((Atomic) cmd).getCommands()));
            } else if (cmd instanceof Sequence) {
                result = commonRoot(result, getCommandsRoot(
                                                ((Sequence) cmd).getCommands()));
            } else if (cmd instanceof Delete || cmd instanceof Replace) {
            	// Delete and Replace contribute the parent of each location, because the node
            	// itself may be removed or rewritten; for example "./A/B" contributes "./A".
            	Vector items = ((ItemizedCommand) cmd).getItems();
                for (int j = 0; j < items.size(); j++) {
                    if (((Item) items.elementAt(j)).getSource() != null) {
                        result = commonRoot(result, parent(
                            ((Item) items.elementAt(j)).getSource().getLocURI()));
                    }
                    if (((Item) items.elementAt(j)).getTarget() != null) {
                        result = commonRoot(result, parent(
                            ((Item) items.elementAt(j)).getTarget().getLocURI()));
                    }
                }
            } else if (cmd instanceof ItemizedCommand) {
                // Other itemized commands contribute their full locations; commands that are not
                // itemized are ignored.
                Vector items = ((ItemizedCommand) cmd).getItems();
                for (int j = 0; j < items.size(); j++) {
                    if (((Item) items.elementAt(j)).getSource() != null) {
                        result = commonRoot(result,
                            ((Item) items.elementAt(j)).getSource().getLocURI());
                    }
                    if (((Item) items.elementAt(j)).getTarget() != null) {
                        result = commonRoot(result,
                            ((Item) items.elementAt(j)).getTarget().getLocURI());
                    }
                }
            }
        }

        // One leading slash is dropped, so a root such as "/a/b" is returned as "a/b".
        if (result.length() > 0 && result.charAt(0) == '/') {
            result = result.substring(1, result.length());
        }

        return result;
    }

    /**
     * Compares two <code>strings</code>and return the common root.
     *
     * @param uri1        one uri to be compared.
     * @param uri2        another uri to be compared.
     * @return            the common root.
     */
    private static String commonRoot(String uri1, String uri2) {

        // An empty result is never combined with anything, so two URIs with no common first
        // segment give "" and the next URI starts a new root.
        if ("".equals(uri1)) {
            return uri2;
        }
        String [] uri1s = split(uri1);
        String [] uri2s = split(uri2);

        StringBuffer bf = new StringBuffer();
        // Segments are compared in order from the start, and the loop stops at the first mismatch;
        // "a/b/c" and "a/b/d" give "a/b".
        for (int i = 0; i < uri1s.length && i < uri2s.length; i++) {

            if (uri1s[i].equals(uri2s[i])) {
                if (i > 0) {
                    bf.append('/');
                }
                bf.append(uri1s[i]);
            } else {
                break;
            }
        }

        return bf.toString();
    }

    /**
     * Gets the location of the parent Management Object `s.
     *
     * @param source     the source
     * @return           the location of the parent.
     */
    private static String parent(String source) {
        // A null or empty location has "." as its parent.
        if (source == null || source.length() == 0) {
            return ".";
        }
        
        int i = 0;
        int j = 0;
        int slen = source.length();
        int last = slen;

        while (i >= 0 && i < slen) {
            // The search moves right to left and skips slashes escaped by an odd number of
            // backslashes; "a/b\/c" gives "a".
            i = source.lastIndexOf('/', last);
            if (i < 0) {
                break;
            }

            boolean active = true; // Means that "back" slash is not escaped.
            // Each backslash before the slash flips the escape state, so an even count of
            // backslashes leaves the slash unescaped.
            for (j = i - 1; j >= 0 && source.charAt(j) == '\\'; j--) {
                active = !active;
            }

            if (active) { // We have a nonescaped slash-splitter
               return source.substring(0 , i);
            }
            last = i - 1;
       }
       // If no unescaped slash is found, the whole string is returned as its own parent.
       return source;
    }

    /**
     * Splits a <code>uri</code> into an array of <code>Strings</code>.
     *
     * @param source   the source to be parsed.
     * @return         result of the parsing as an array of <code>Strings</code>.
     */
    public static String [] split(String source) {
        if (source == null || source.length() == 0) {
            return EMPTY_STR_ARR;
        }

        Vector result = new Vector();

        int last = 0;
        int lastUsed = 0;
        int i = 0;
        int j = 0;
        int slen = source.length();

        // The end of the string is treated as a final separator, so the last segment is emitted
        // inside the loop.
        while (i >= 0 && i < slen) {
            i = source.indexOf('/', last);
            if (i < 0) {
                i = slen;
            }

            boolean active = true; // Means that "back" slash is not escaped.
            // Counting stops at the start of the current segment rather than at 0, so backslashes
            // already consumed are not counted again.
            for (j = i - 1; j >= last && source.charAt(j) == '\\'; j--) {
                active = !active;
            }

            if (active) { // We have a nonescaped slash-splitter
                // Escaped slashes stay inside a segment and their backslashes are kept; "a\/b/c"
                // splits into "a\/b" and "c".
                result.addElement(source.substring(lastUsed , i));
                lastUsed = i + 1;
            }
            last = i + 1;
        }

        // Adding the last segment
        if (lastUsed < slen) {
            result.addElement(source.substring(lastUsed , slen));
        }

        String [] splitted = new String [result.size()];
        result.copyInto(splitted);

        return splitted;
    }
}
