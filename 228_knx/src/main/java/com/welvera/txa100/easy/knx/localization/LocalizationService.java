/*
 * Declares how localization mode is started, refreshed and stopped, either with no argument or for
 * one group address. It also declares how an effect is started or stopped on a channel or a
 * product, each effect call taking a useTelegram flag. Failures surface as LocalizationException,
 * and doHandleEvent with getEventDictionnary ties an implementation to OSGi events.
 */
package com.welvera.txa100.easy.knx.localization;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;

import java.util.Dictionary;

import org.osgi.service.event.Event;

public interface LocalizationService {
	public void startLocalizationMode() throws LocalizationException;
	public void startLocalizationMode(GroupAddress localizationGroupAddress) throws LocalizationException;
	public void refreshLocalizationMode() throws LocalizationException;

	public void stopLocalizationMode() throws LocalizationException;
	public void stopLocalizationMode(GroupAddress localizationGroupAddress) throws LocalizationException;
	
	public void startEffect(Channel linkedChannel, boolean useTelegram) throws LocalizationException;
	public void stopEffect(Channel linkedChannel, boolean useTelegram) throws LocalizationException;
	public void startEffect(Product product, boolean useTelegram) throws LocalizationException;
	public void stopEffect(Product product, boolean useTelegram) throws LocalizationException;
	/**
	 * Takes no channel or product, unlike the other stopEffect overloads.
	 */
	public void stopEffect(boolean useTelegram) throws LocalizationException;
	
	public ProductProfile getProductProfileProperty();
	public MediaType getMediaProperty();
	
	/* ******************************************** 
	 ******************* EVENTS  ****************** 
	 ********************************************** */
	
	public void doHandleEvent(Event event);
	
	/**
	 * Gives the event properties as a String-keyed Dictionary, the type OSGi uses for service and
	 * event properties.
	 */
	public Dictionary<String, Object> getEventDictionnary();
	
}
