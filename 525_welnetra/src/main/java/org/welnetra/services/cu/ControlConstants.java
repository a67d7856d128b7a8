package org.welnetra.services.cu;

/**
 * Common type of the classes that work with control units (the control unit console page
 * implements it).
 */
public interface ControlConstants {

}
