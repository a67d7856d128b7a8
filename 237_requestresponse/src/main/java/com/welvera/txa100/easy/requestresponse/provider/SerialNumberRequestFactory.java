package com.welvera.txa100.easy.requestresponse.provider;

import com.welvera.easy.product.model.MediaType;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.util.Collection;

/**
 * Class used to build {@link Request} for Serial Number discovery feature
 *
 */
public class SerialNumberRequestFactory {
	private SerialNumberRequestFactory() {
		// prevent instantiation
	}

	/**
	 * Build a search for given mediaType, and given frame to send
	 *
	 * @param media
	 *            the media type to search on
	 * @param frames
	 *            the frames to send
	 * @return the serial number discovery request
	 */
	public static Request createSerialNumberRequest(MediaType media, Collection<cEMI> frames) {

		// Both arguments are checked before building, so a null media type or frame list fails
		// with a ValidationException naming the field instead of failing later inside the builder.
		if (media == null) {
			throw new ValidationException("mediaType", "The mediaType is null");
		}
		if (frames == null) {
			throw new ValidationException("frames", "The frames list is null");
		}

		// The request always uses the SERIAL_NUMBER_DISCOVERY name, never the RF read name, and is
		// marked as not persisted.
		RequestBuilder requestBuilder = new RequestBuilder(SerialNumberRequestConstants.SERIAL_NUMBER_DISCOVERY);
		requestBuilder.withPersist(false);
		requestBuilder.withGroup(getGroup(media));
		// The frame collection is stored as given; an empty collection passes validation.
		requestBuilder.withProperty(SerialNumberRequestConstants.FRAMES, frames);
		return requestBuilder.build();
	}

	/**
	 * The group name is derived from the media type's string form through EasyGroupFormatter.
	 */
	private static String getGroup(MediaType mediaType) {
		return EasyGroupFormatter.getGroupNameFromIdsString(mediaType.toString());
	}
}
