/*
 * Mutable holder for a localization request: an on/off state, a duration and a flag marking
 * visualization mode.
 */
package com.welvera.easy.localization.model;

public class Localization {

    /**
     * Both constructors overwrite these defaults, so they matter only as the initial field values.
     */
    private boolean state = false;

    private int duration = 0;
    
    private boolean isVisualization;

    /**
     * Leaves isVisualization at false, the default for a boolean field.
     */
    public Localization(boolean state, int duration) {
        this.state = state;
        this.duration = duration;
    }
    
    public Localization(boolean state, int duration, boolean isVisualization) {
        this.state = state;
        this.duration = duration;
        this.isVisualization = isVisualization;

    }

    public boolean getState() {
        return state;

    }

    public void setState(boolean newState) {
        state = newState;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int newDuration) {
        duration = newDuration;
    }

	public boolean isVisualization() {
		return isVisualization;
	}

	public void setVisualization(boolean isVisualization) {
		this.isVisualization = isVisualization;
	}

   
}
