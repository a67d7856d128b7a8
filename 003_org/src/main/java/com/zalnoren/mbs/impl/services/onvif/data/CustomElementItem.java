/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

public class CustomElementItem {
}
