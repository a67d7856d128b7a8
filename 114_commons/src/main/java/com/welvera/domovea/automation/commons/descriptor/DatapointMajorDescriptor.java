package com.welvera.domovea.automation.commons.descriptor;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

import java.util.Set;
import java.util.TreeSet;

/**
 * Descriptor of datapoint major.
 */
public class DatapointMajorDescriptor implements Comparable<Object> {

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

	/**
	 * Datapoints.
	 */
	private Set<DatapointMinorDescriptor> datapoints;

	@Constructor({ "id", "name", "text", "major", "minor", "size", "datapoints" })
	public DatapointMajorDescriptor(String id, String name, String text,
									int major, int minor, int size,
									Set<DatapointMinorDescriptor> datapoints) {
		this.id = id;
		this.name = name;
		this.text = text;
		this.major = major;
		this.minor = minor;
		this.size = size;
		// The set is copied into a TreeSet, so datapoints are kept ordered by major then minor,
		// and two with the same pair collapse into one.
		this.datapoints = datapoints != null ? new TreeSet<DatapointMinorDescriptor>(datapoints) : null;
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
	 * Return datapoints.
	 * @return {@link Set}
	 */
	public Set<DatapointMinorDescriptor> getDatapoints() {
		// A fresh copy each time, so callers cannot change the stored set.
		return datapoints != null ? new TreeSet<DatapointMinorDescriptor>(datapoints) : null;
	}

	/**
	 * Compare descriptor with another descriptor.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object obj) {
		// Anything that is not a DatapointMajorDescriptor, null included, compares as greater than
		// this one.
		int comparedValue = -1;
		if (obj instanceof DatapointMajorDescriptor) {
			comparedValue = this.compareTo((DatapointMajorDescriptor)obj);
		}
		return comparedValue;
	}

	private int compareTo(DatapointMajorDescriptor another) {
		int comparedValue;
		// Order is by major first, then minor: (1,2) sorts before (1,3), which sorts before (2,0).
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
		final DatapointMajorDescriptor another = (DatapointMajorDescriptor) obj;
		// Equality uses only major and minor, matching compareTo, so a TreeSet and equals agree on
		// duplicates.
		return this.major == another.getMajor() && this.minor == another.getMinor();
	}

	@Override
	public int hashCode() {
		int magicNumber = 397;
		// Only major and minor feed the hash, matching equals, so equal descriptors hash alike.
		return magicNumber * Integer.hashCode(this.major) ^
				Integer.hashCode(this.minor);
	}
}
