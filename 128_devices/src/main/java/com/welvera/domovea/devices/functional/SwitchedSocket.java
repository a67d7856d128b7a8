package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Switched socket interface.
 */
@Item
@Name("Switched Socket")
@Description("Switched socket interface.")
@Version("1.0.1")
public interface SwitchedSocket extends Switchable {

}
