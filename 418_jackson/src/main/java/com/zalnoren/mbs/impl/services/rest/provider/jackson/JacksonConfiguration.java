/*
 * Declares the single boolean setting, default false, of the configuration whose OCD id is
 * Jackson.
 */
package com.zalnoren.mbs.impl.services.rest.provider.jackson;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(id = "Jackson")
public interface JacksonConfiguration extends ManagedService {

    @Meta.AD(name = "Serialize null values for properties", deflt = "false")
    public boolean isSerializeNullIsOn();
}
