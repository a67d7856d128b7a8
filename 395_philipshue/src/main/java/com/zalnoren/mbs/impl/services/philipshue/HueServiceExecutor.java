/*
 * Declares starting and stopping the Hue service for any implementation.
 */
package com.zalnoren.mbs.impl.services.philipshue;

public interface HueServiceExecutor {

    public void startHueService();

    public void stopHueService();
}
