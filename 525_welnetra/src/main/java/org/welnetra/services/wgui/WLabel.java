package org.welnetra.services.wgui;

/**
 * A label: a text and an image.
 */
public interface WLabel extends WResource {

}
