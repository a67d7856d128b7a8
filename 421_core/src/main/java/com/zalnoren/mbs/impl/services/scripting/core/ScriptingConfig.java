/*
 * Declares the metatype-described managed configuration for scripting, whose single setting is the
 * folder searched for scripts, with a relative default path.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(name = "Scripting Module Config", id = "mbs.scripting.core.pid")
public interface ScriptingConfig extends ManagedService {
    @Meta.AD(description = "Default folder where scripts will be searched for.", deflt="../../../scripts", id = "scriptsFolder")
	public String scriptsFolder();
}
