/*
 * Joins HomeItem's identity and link, the exclusion flag, and the light state and switch
 * operations into one item type, with no members of its own.
 */
package com.welvera.domovea.homeitems;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * HomeItem is listed directly because neither HomeItemExcludable nor HomeItemLight extends it.
 */
@Item
@Name("HomeItemExcludableLight")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItemLight managed by HomeItemAdmin which can be excluded.")
@SwaggerIgnore
public interface HomeItemExcludableLight extends HomeItem, HomeItemExcludable, HomeItemLight {
}
