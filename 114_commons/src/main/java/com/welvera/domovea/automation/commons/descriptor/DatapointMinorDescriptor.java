package com.welvera.domovea.automation.commons.descriptor;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

/**
 * Descriptor of datapoint minor.
 */
public class DatapointMinorDescriptor implements Comparable<Object> {

	/**
	 * Id.
	 */
	private String id;

	/**
	 * Name.
	 */
	private String name;

	/**
	 * Text.
	 */
	private String text;

	/**
	 * Major.
	 */
	private int major;

	/**
	 * Minor.
	 */
	private int minor;

	/**
	 * Size.
	 */
	private int size;

	@Constructor({ "id", "name", "text", "major", "minor", "size" })
	public DatapointMinorDescriptor(String id, String name, String text,
									int major, int minor, int size) {
		this.id = id;
		this.name = name;
		this.text = text;
		this.major = major;
		this.minor = minor;
		this.size = size;
	}

	/**
	 * Return id.
	 * @return {@link String}
	 */
	public String getId() {
		return id;
	}

	/**
	 * Return name.
	 * @return {@link String}
	 */
	public String getName() {
		return name;
	}

	/**
	 * Return text.
	 * @return {@link String}
	 */
	public String getText() {
		return text;
	}

	/**
	 * Return major.
	 * @return {@link int}
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * Return minor.
	 * @return {@link int}
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * Return size.
	 * @return {@link int}
	 */
	public int getSize() {
		return size;
	}
	
	/**
	 * Compare descriptor with another descriptor.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object obj) {
		int comparedValue = -1;
		if (obj instanceof DatapointMinorDescriptor) {
			// Only another DatapointMinorDescriptor is compared by value; any other object makes
			// this one sort first.
			comparedValue = this.compareTo((DatapointMinorDescriptor)obj);
		}
		return comparedValue;
	}

	private int compareTo(DatapointMinorDescriptor another) {
		int comparedValue;
		// Major decides first and minor breaks ties, so (2,1) sorts after (1,9).
		if (another.getMajor() < this.getMajor()) {
			comparedValue = 1;
		} else if (another.getMajor() > this.getMajor()) {
			comparedValue = -1;
		} else {
			if (another.getMinor() == this.getMinor()) {
				comparedValue = 0;
			} else if (another.getMinor() > this.getMinor()) {
				comparedValue = -1;
			} else {
				comparedValue = 1;
			}
		}
		return comparedValue;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DatapointMinorDescriptor another = (DatapointMinorDescriptor) obj;
		// Only major and minor count for equality, the same fields compareTo uses.
		return this.major == another.getMajor() && this.minor == another.getMinor();
	}

	@Override
	public int hashCode() {
		int magicNumber = 397;
		// Only major and minor are hashed, the same two fields compared in equals.
		return magicNumber * Integer.hashCode(this.major) ^
				Integer.hashCode(this.minor);
	}
}
