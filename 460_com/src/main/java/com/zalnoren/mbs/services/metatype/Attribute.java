/*
 * Public mutable holder pairing an adref string with any content object.
 */
package com.zalnoren.mbs.services.metatype;

public class Attribute {
    public String adref;
    public Object content;
}
