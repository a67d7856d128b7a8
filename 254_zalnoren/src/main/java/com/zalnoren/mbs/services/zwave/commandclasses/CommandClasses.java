/*
 * Holds a node's command class lists, split into plain and secure, supported and controlled, plus
 * marker values used when such lists are parsed.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.util.Arrays;

public class CommandClasses {

    public static final int SUPPORT_CONTROLL_MARK = 0xEF;
    public static final int HIGHEST_SECURITY_MARK_0 = 0xF1;
    public static final int HIGHEST_SECURITY_MARK_1 = 0x00;
    /**
     * Combines the two marker bytes into one 16-bit value: 0xF1 << 8 | 0x00 = 0xF100.
     */
    public static final int HIGHEST_SECURITY_MARK = (HIGHEST_SECURITY_MARK_0 << 8) | (HIGHEST_SECURITY_MARK_1);

    /**
     * Mask for the flag telling whether the parsed node supports more command classes.
     */
    public static final int SUPPORTS_MORE_CLASSES_MASK = 0x80;
    
    public final int[] classes;
    public final int[] controlled;
    public final int[] secureClasses;
    public final int[] secureControlled;

    /**
     * The arrays are kept as passed, not copied; toString prints each one with Arrays.toString,
     * which shows a null array as "null".
     */
    public CommandClasses(int[] classes, int[] controlled, int[] secureClasses, int[] secureControlled) {
        this.classes = classes;
        this.controlled = controlled;
        this.secureClasses = secureClasses;
        this.secureControlled = secureControlled;
    }

    @java.lang.Override
    public String toString() {
        return "CommandClasses{" + "classes=" + Arrays.toString(classes) + ", controlled=" + Arrays.toString(controlled) + ", secureClasses=" + Arrays.toString(secureClasses) + ", secureControlled=" + Arrays.toString(secureControlled) + '}';
    }
}
