/*
 * Declares the localization state: a Localization, LocalizationItem entries looked up by channel
 * id, the visualized channel, the selected effect and whether localization mode is active. Items
 * can be created, validated, added, removed or cleared. Localization mode and visualization each
 * have their own start and stop calls.
 */
package com.welvera.txa100.easy.dao;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.model.Localization;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;

import java.util.Collection;
import java.util.List;

public interface LocalizationDAO {

	/**
	 * only during delivery
	 * @param duration
	 * @throws LocalizationException
	 */
	void setDuration(int duration) throws LocalizationException;

	/**
	 * only during delivery
	 * @param id
	 */
	void setVisualizedChannelId(Long id);

	Localization getLocalization();

	Collection<LocalizationItem> getLocalizationItems();

	LocalizationItem getLocalizationItem(Long channelId);

	boolean isLocalizationAndVisualization();

	Long getVisualizedChannelId();

	void clear();

	Integer getLocalizationEffect() throws LocalizationException;

	boolean isLocalizationModeActivated();

	void startVisualization();

	void stopVisualization();

	LocalizationItem validateItemId(Long channelId) throws LocalizationException;

	/**
	 * The boolean chooses between adding and removing the item at product level, while the next
	 * method does the same per channel.
	 */
	void addOrRemoveProductToLocalizationItems(LocalizationItem localizationItem, boolean addOrRemovePlugRelayMaster);

	void addOrRemoveChannelToLocalizationItems(LocalizationItem localizationItem, boolean addOrRemoveChannel);

	/**
	 * Maps a numeric effect id to a LocalizationEffectsEnum and returns it, or throws
	 * LocalizationException.
	 */
	LocalizationEffectsEnum updateLocalizationeffect(Integer effectId) throws LocalizationException;

	boolean contains(LocalizationItem item);

	LocalizationItem createLocalizationItem(Long id);

	List<LocalizationItem> getLocalizationChannels();

	void clearItems();

	void localizationModeStarted();

	void localizationModeStopped();

	LocalizationItem removeLocalizationItem(LocalizationItem localizationItem);

}
