/*
 * Holds the command-class lists and the generic and specific class values of a controller, with
 * copying, add and remove helpers and a hex dump. Add methods pass the current array and the new
 * values to Util.addElements, store the array it returns and then sort it in place, so those lists
 * end up in ascending order. Remove methods store what Util.removeElements returns and do not
 * sort. The removeAll methods set the array to null rather than to an empty array, so code reading
 * these fields must accept null.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Arrays;

@LogSource
public class ZWaveCtrlAppNIF {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveCtrlAppNIF.class);
	public static final int[] MANDATORY_CCS = {134, 114};
	public static final int[] ZWAVE_PLUS_INFO_CC = {94};

	/**
	 * Starts as an empty array, while controlled, secureClasses and secureControlled start as null
	 * until something assigns them.
	 */
	public int[] classes = new int[0];
	public int[] controlled;
	public int[] secureClasses;
	public int[] secureControlled;
	public int genericClass = 0x2;
	public int specificClass = 0x0;

	public ZWaveCtrlAppNIF() {
		classes = new int[0];
		genericClass = 0x2;
		specificClass = 0x0;
	}

	/**
	 * Copies each non-null array element by element, so the new object shares no array with
	 * source; a null array in source stays null here, except classes, which keeps its empty
	 * default from the field initializer.
	 */
	public ZWaveCtrlAppNIF(ZWaveCtrlAppNIF source) {
		if (source.classes != null) {
			classes = new int[source.classes.length];
			System.arraycopy(source.classes, 0, classes, 0, source.classes.length);
		}
		if (source.controlled != null) {
			controlled = new int[source.controlled.length];
			System.arraycopy(source.controlled, 0, controlled, 0, source.controlled.length);
		}
		if (source.secureClasses != null) {
			secureClasses = new int[source.secureClasses.length];
			System.arraycopy(source.secureClasses, 0, secureClasses, 0, source.secureClasses.length);
		}
		if (source.secureControlled != null) {
			secureControlled = new int[source.secureControlled.length];
			System.arraycopy(source.secureControlled, 0, secureControlled, 0, source.secureControlled.length);
		}
		genericClass = source.genericClass;
		specificClass = source.specificClass;
	}

	public void removeClasses(int[] toRemove) {
		classes = Util.removeElements(classes, toRemove);
	}

	public void removeSecureClasses(int[] toRemove) {
		secureClasses = Util.removeElements(secureClasses, toRemove);
	}

	public void removeAllSecureClasses() {
		secureClasses = null;
	}

	public void removeAllClasses() {
		classes = null;
	}

	public void addClasses(int[] toAdd) {
		classes = Util.addElements(classes, toAdd);
		// Sorting after the merge keeps classes ascending whatever order toAdd had, e.g. a merged
		// array {0x86, 0x20} becomes {0x20, 0x86}.
		Arrays.sort(classes);
	}

	public void addSecureClasses(int[] toAdd) {
		secureClasses = Util.addElements(secureClasses, toAdd);
		// Same rule as addClasses: the stored secure list is re-sorted after every add.
		Arrays.sort(secureClasses);
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer(100);
		buff.append("ZWaveDev {");
		buff.append("\n\tclasses=").append(Util.toHexString(classes));
		buff.append("\n\tcontrolled=").append(Util.toHexString(controlled));
		buff.append("\n\tsecureClasses=").append(Util.toHexString(secureClasses));
		buff.append("\n\tsecureControlled=").append(Util.toHexString(secureControlled));
		buff.append("\n\tgenericClass=").append(Util.toHexString(genericClass));
		buff.append("\n\tspecificClass=").append(Util.toHexString(specificClass)).append("\n}");
		return buff.toString();
	}
}
