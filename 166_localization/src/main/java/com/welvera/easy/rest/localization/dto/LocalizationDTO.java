package com.welvera.easy.rest.localization.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * Defines the DTO for Localization
 *
 */
public final class LocalizationDTO implements Serializable {

	/**
	 * Default Serial Version UID
	 */
	private static final long serialVersionUID = 1725787287863364155L;
	/**
	 * Defines if the localization is started
	 */
	private int state;
	/**
	 * Defines the duration of localization
	 */
	private int duration;
	/**
	 * defines if visualization is started
	 */
	@SerializedName("isvisualization")
	@XmlElement(name = "isvisualization")
	private boolean isVisualization;
	/**
	 * defines the visualized Channel Id
	 */
	@SerializedName("visualizedchannelid")
	@XmlElement(name = "visualizedchannelid")
	private String visualizedChannelId;

	/**
	 * Returns if the visualization is started
	 * 
	 * @return true if the visualization is started. False otherwise
	 */
	public boolean isVisualization() {
		return isVisualization;
	}

	/**
	 * Sets if the visualization is started
	 * 
	 * @param isVisualization
	 *            a boolean defining if the visualization is started
	 */
	public void setVisualization(final boolean isVisualization) {
		this.isVisualization = isVisualization;
	}

	/**
	 * Basic constructor
	 */
	public LocalizationDTO() {
	}

	/**
	 * Defines a constructor with parameter
	 * 
	 * @param state
	 *            a integer defining the state
	 * @param durationInSeconds
	 *            the duration in seconds
	 */
	public LocalizationDTO(final int state, final int durationInSeconds) {
		// The duration is stored as given, with no unit conversion or range check.
		this.state = state;
		this.duration = durationInSeconds;
	}

	/**
	 * Defines a constructor with parameter
	 * 
	 * @param state
	 *            a integer defining the state
	 * @param durationInSeconds
	 *            the duration in seconds
	 * @param isVisualisation
	 *            defines if the visualization is started
	 */
	public LocalizationDTO(final int state, final int durationInSeconds, final boolean isVisualisation) {
		this.state = state;
		this.duration = durationInSeconds;
		this.isVisualization = isVisualisation;
	}

	/**
	 * Defines a constructor with parameter
	 * 
	 * @param state
	 *            a integer defining the state
	 * @param durationInSeconds
	 *            the duration in seconds
	 * @param isVisualisation
	 *            defines if the visualization is started
	 * @param visualizedChannelId
	 *            defines the visualized channel id
	 */
	public LocalizationDTO(final int state, final int durationInSeconds, final boolean isVisualisation, final Long visualizedChannelId) {
		this.state = state;
		this.duration = durationInSeconds;
		this.isVisualization = isVisualisation;
		// A null channel id is stored as an empty string, so after this constructor the getter
		// never returns null. The other constructors leave the field null.
		if (visualizedChannelId != null) {
			this.visualizedChannelId = String.valueOf(visualizedChannelId);
		}
		else {
			this.visualizedChannelId = "";
		}
	}

	/**
	 * Returns the state of localization
	 * 
	 * @return a integer returning the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns the duration of localization
	 * 
	 * @return a integer returning the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * {@inheritDoc} {@link Object#hashCode()}
	 */
	@Override
	public int hashCode() {
		// Hash covers only state and duration, the same fields equals compares, so the two must
		// change together.
		return Objects.hash(state, duration);
	}

	/**
	 * {@inheritDoc} {@link Object#equals(Object)}
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LocalizationDTO)) {
			return false;
		}
		final LocalizationDTO other = (LocalizationDTO) obj;
		// Two DTOs are equal only when both state and duration match, so DTOs differing only in
		// visualization flag or channel id compare equal.
		boolean result = Objects.equals(state, other.state);
		result &= Objects.equals(duration, other.duration);

		return result;
	}

	/**
	 * Returns the visualized channel id
	 * 
	 * @return a String defining the visualized channel id
	 */
	public String getVisualizedChannelId() {
		return visualizedChannelId;
	}
}
