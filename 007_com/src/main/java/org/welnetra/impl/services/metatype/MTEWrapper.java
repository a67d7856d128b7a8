/*
 * Presents a com.zalnoren metatype provider through the org.welnetra MetaTypeProviderExtern
 * interface. Locales and serialization are forwarded unchanged. Definitions from
 * getObjectClassDefinition and getConfigurationObjects that implement the com.zalnoren
 * ObjectClassDefinitionEx are wrapped in OCDWrapper, and others pass through. The constructor also
 * fills the provider's own wrappedOcd field by reflection: it reads wrappedPid, looks that
 * definition up with a null locale, wraps it in OCDBackwardWrapper if it implements the
 * org.welnetra ObjectClassDefinitionEx, and writes it back.
 */
package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a com.zalnoren MetaTypeProviderExtern to the org.welnetra interface, wrapping definitions from
 * the older package as they are returned.
 */
class MTEWrapper implements MetaTypeProviderExtern {
    private static Logger logger = LoggerFactory.getLogger(MetaTypeProviderExtern.class);

    private com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern mte;

    MTEWrapper(com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern mte) {
	this.mte = mte;
	// Must run after mte is assigned, because the reflection reads and writes fields of that
	// object.
	setWrappedOCD();
    }

    public String[] getLocales() {
	return mte.getLocales();
    }

    public ObjectClassDefinition getObjectClassDefinition(String pid, String locale) {
	ObjectClassDefinition ocd = mte.getObjectClassDefinition(pid, locale);
	return ((ocd instanceof ObjectClassDefinitionEx) ? new OCDWrapper((ObjectClassDefinitionEx) ocd) : ocd);
    }

    // wraps an OCD of the new format so that it can be used through the old interface
    private ObjectClassDefinition getNewFormatOcd(String pid) {
	ObjectClassDefinition ocd = mte.getObjectClassDefinition(pid, null);
	return (ocd instanceof org.welnetra.services.metatype.ObjectClassDefinitionEx ? new OCDBackwardWrapper(
		(org.welnetra.services.metatype.ObjectClassDefinitionEx) ocd) : ocd);
    }

    public void readObject(InputStream input) throws Exception {
	mte.readObject(input);
    }

    public void writeObject(OutputStream output) throws Exception {
	mte.writeObject(output);
    }

    private void setWrappedOCD() {
	Field f = null;
	try {
	    // getDeclaredField looks only at the provider's concrete class, not its superclasses; a
	    // missing field throws and is handled by the catch below.
	    f = mte.getClass().getDeclaredField("wrappedPid");
	    if (f == null) {
		return;
	    }
	    String pid = null;
	    // Accessibility is restored in finally, so the field is left as found even if the read
	    // fails.
	    boolean wasAcc = f.isAccessible();
	    f.setAccessible(true);
	    try {
		Object o = f.get(mte);
		// A non-String value leaves pid null, which ends the method with nothing written.
		if (o instanceof String) {
		    pid = (String) o;
		}
	    } finally {
		f.setAccessible(wasAcc);
	    }
	    if (pid == null) {
		return;
	    }
	    ObjectClassDefinition ocd = getNewFormatOcd(pid);
	    f = mte.getClass().getDeclaredField("wrappedOcd");
	    if (f == null) {
		return;
	    }
	    wasAcc = f.isAccessible();
	    f.setAccessible(true);
	    try {
		f.set(mte, ocd);
	    } finally {
		f.setAccessible(wasAcc);
	    }
	} catch (Exception e) {
	    // Reflection failures are logged rather than thrown, so construction still completes
	    // without wrappedOcd being set.
	    MTEWrapper.logger.error("Reflection error creating metatype provider", e);
	}
    }

    public ObjectClassDefinition[] getConfigurationObjects(String pid) {
	ObjectClassDefinition[] ocds = mte.getConfigurationObjects(pid);
	if (ocds == null) {
	    return null;
	}
	// Wraps entries in place in the array the provider returned, and returns that same array.
	for (int i = 0; i < ocds.length; i++) {
	    if (ocds[i] instanceof ObjectClassDefinitionEx) {
		ocds[i] = new OCDWrapper((ObjectClassDefinitionEx) ocds[i]);
	    }
	}
	return ocds;
    }
}
