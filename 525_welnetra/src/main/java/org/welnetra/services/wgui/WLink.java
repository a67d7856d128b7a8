package org.welnetra.services.wgui;

/**
 * A link.
 */
public interface WLink extends WCommand {

}
