package org.welnetra.services.metatype;

import java.util.Vector;

/**
 * Combined tags of OCD and Designate DTDs.
 *
 * @see org.welnetra.services.metatype.ObjectClassDefinitionEx
 */
public class DesignateObject {

    /** ObjectClass tag. */
    public String bundle;

    /** ObjectClass tag. */
    public boolean optional;

    /** ObjectClass tag. */
    public boolean merge;

    /** ObjectClass tag. */
    public String factoryPid;

    /** ObjectClass tag. */
    public boolean factory;

    /** Vector of Attribute instances. */
    public Vector attributes;
}
