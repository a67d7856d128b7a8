package com.welvera.easy.rest.localization.mapper;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;
import com.welvera.easy.localization.model.LocalizationItemTypesEnum;
import com.welvera.easy.rest.localization.dto.LocalizationItemDTO;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines a mapper to transform a LocalizationItemDTO into a LocalizationItem and vice versa
 *
 */
public class LocalizationItemMapper {

	/**
	 * Defines a private Constructor to avoid instantiation
	 */
	private LocalizationItemMapper() {
	}

	/**
	 * Convert a LocalizationItem to a LocalizationItemDTO
	 * 
	 * @param li
	 *            a {@link LocalizationItem} to be transformed
	 * @return a {@link LocalizationItemDTO} being the result
	 * @throws LocalizationException
	 *             raised if the item is null
	 */
	public static LocalizationItemDTO convertToLocalizationItemDTO(final LocalizationItem li) throws LocalizationException {
		if (li == null) {
			throw new LocalizationException("LocalizationItem is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		// Item id, type and effect must be non-null. The id is sent as a decimal string and type
		// and effect as their int values.
		return new LocalizationItemDTO(li.getItemId().toString(), li.getItemType().getIntValue(), li.getEffect().getIntValue());
	}

	/**
	 * Convert a LocalizationItemDTO to a LocalizationItem
	 * 
	 * @param li
	 *            a {@link LocalizationItemDTO} to be transformed
	 * @return a {@link LocalizationItem} being the result
	 * @throws LocalizationException
	 *             raised if the DTO is null or its type or effect is not valid
	 */
	public static LocalizationItem convertToLocalizationItem(final LocalizationItemDTO li) throws LocalizationException {
		if (li == null) {
			throw new LocalizationException("LocalizationItemDTO is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		// A null result means the int matched no constant, and it is reported as BAD_REQUEST like
		// the other input errors.
		final LocalizationItemTypesEnum itemType = EnumUtils.getEnum(LocalizationItemTypesEnum.class, li.getType());
		if (itemType == null) {
			throw new LocalizationException("Item type is not a valid value", LocalizationExceptionCode.BAD_REQUEST);
		}
		final LocalizationEffectsEnum effect = EnumUtils.getEnum(LocalizationEffectsEnum.class, li.getEffect());
		if (effect == null) {
			throw new LocalizationException("Effect is not a valid value", LocalizationExceptionCode.BAD_REQUEST);
		}
		// A null or non-numeric id makes Long.parseLong throw NumberFormatException, which is not
		// a LocalizationException, so it bypasses the BAD_REQUEST mapping. For example, "42"
		// becomes 42L.
		return new LocalizationItem(Long.parseLong(li.getId()), itemType, effect);
	}

	/**
	 * Convert a Collection of LocalizationItem into a Collection of LocalizationItemDTO
	 * 
	 * @param source
	 *            a Collection of {@link LocalizationItem}
	 * @return a Collection of {@link LocalizationItemDTO}
	 * @throws LocalizationException
	 *             the exception thrown if the source is null
	 */
	public static Collection<LocalizationItemDTO> convertToCollectionOfLocalizationItemDTO(final Collection<LocalizationItem> source) throws LocalizationException {
		if (source == null) {
			throw new LocalizationException("Try to convert a source of localization item null", LocalizationExceptionCode.BAD_REQUEST);
		}
		final Collection<LocalizationItemDTO> result = new ArrayList<>();
		// A null element throws BAD_REQUEST and aborts the whole conversion. Source order is kept,
		// and an empty source gives an empty list.
		for (final LocalizationItem item : source) {
			result.add(LocalizationItemMapper.convertToLocalizationItemDTO(item));
		}
		return result;
	}

}
