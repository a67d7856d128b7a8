package com.zalnoren.mbs.services.knx.knxproj;

import com.zalnoren.mbs.services.knx.dpt.DatapointType;

/**
 * A communication object of a KNX project: a definition of an application program, a reference
 * to one (ComObjectRef) or the object of a device instance. A copy made from another object
 * remembers it, so texts translated on the original later reach the copy's fields that were not
 * set on the copy itself.
 */
public class ComObject {

	String id;
	String name;
	int number;
	String text;
	String funcText;
	String description;
	DatapointType dpt;
	int sizeInBits;
	/** 0 low, 1 high, 2 alert. */
	int priority;
	/** Communication, read, write, read-on-init, transmit and update flags from bit 2 up. */
	int flags;

	private ComObject ref;
	private String refName;
	private String refText;
	private String refFuncText;
	private String refDescription;

	/** Creates an empty definition. */
	ComObject() {
	}

	/**
	 * Creates a copy of another object under a new id.
	 *
	 * @param id the id of the copy
	 * @param ref the object copied
	 */
	ComObject(String id, ComObject ref) {
		this.id = id;
		// ref is set only here, and always to an object that already exists, so the chain walked
		// by applyTranslation always ends.
		this.ref = ref;
		// The ref fields keep each text as it was when copied. That lets applyTranslation tell a
		// text changed on this copy from one left untouched.
		this.name = this.refName = ref.name;
		this.number = ref.number;
		this.text = this.refText = ref.text;
		this.funcText = this.refFuncText = ref.funcText;
		this.description = this.refDescription = ref.description;
		this.dpt = ref.dpt;
		this.sizeInBits = ref.sizeInBits;
		this.priority = ref.priority;
		this.flags = ref.flags;
	}

	/**
	 * Takes the (possibly translated) texts of the object this one was copied from, for each text
	 * that was not changed on this object since the copy.
	 */
	void applyTranslation() {
		if (this.ref == null) {
			return;
		}
		// The original is updated first, so a copy of a copy picks up translations from the whole
		// chain.
		this.ref.applyTranslation();
		if (same(this.name, this.refName)) {
			// refName moves along with the taken text, so later calls compare against it. A name
			// changed on this copy is kept.
			this.name = this.refName = this.ref.name;
		}
		if (same(this.text, this.refText)) {
			this.text = this.refText = this.ref.text;
		}
		if (same(this.funcText, this.refFuncText)) {
			this.funcText = this.refFuncText = this.ref.funcText;
		}
		if (same(this.description, this.refDescription)) {
			this.description = this.refDescription = this.ref.description;
		}
	}

	/**
	 * Null-safe, so two nulls count as the same.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "ComObject[" + this.id + ", " + this.number + ", " + this.name + ", " + this.text + "]";
	}
}
