/*
 * Gives a collection of LocalizationService instances and a separate TP secure one.
 */
package com.welvera.txa100.easy.knx.localization;

import java.util.Collection;

public interface LocalizationServiceFactory {
	public Collection<LocalizationService> getLocalizationServices();
	public LocalizationService getTpSecLocalizationService();
}
