package com.zalnoren.syncml.impl.common.elements.printable;

import com.zalnoren.syncml.common.elements.Element;

import java.util.Collection;
import java.util.Iterator;

/**
 * Prints SyncML elements in their XML representation: an element is its name's tags around its
 * fields; a field is its name's tags around its value.
 */
public final class PrintUtils {

    private PrintUtils() {
    }

    /** @return the element of that name with the printed fields */
    public static String print(String name, StringBuffer fields) {
        // For example, print("Meta", an empty buffer) gives "<Meta></Meta>".
        return "<" + name + ">" + fields + "</" + name + ">";
    }

    /** Prints a field; a null value prints nothing. */
    public static void printField(String name, Object value, StringBuffer buf) {
        if (value != null) {
            // The value is appended through its toString, with no other conversion.
            buf.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
        }
    }

    /** Prints an element field; null prints nothing. */
    public static void printField(Element element, StringBuffer buf) {
        if (element != null) {
            // An element brings its own tags through toString, so no field name is added.
            buf.append(element);
        }
    }

    /** Prints a list field: each element as itself, each other value as a field of that name. */
    public static void printItems(String name, Collection items, StringBuffer buf) {
        if (items == null) {
            return;
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            Object item = it.next();
            // Elements are checked first so they are not wrapped in a second tag. With name
            // "Data", an Item and "x" print as the Item's XML followed by "<Data>x</Data>".
            if (item instanceof Element) {
                printField((Element) item, buf);
            } else {
                printField(name, item, buf);
            }
        }
    }
}
