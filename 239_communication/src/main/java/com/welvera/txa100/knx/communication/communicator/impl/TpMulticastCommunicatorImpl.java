/*
 * Sends KNX group-value writes and reads through the media service. Both write overloads build a
 * frame with MulticastService and pass it to dataRequestFailed, which either returns quietly or
 * throws. Reads go through the request-response path and return the reply's raw data.
 */
package com.welvera.txa100.knx.communication.communicator.impl;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.communicator.MulticastCommunicator;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;

public class TpMulticastCommunicatorImpl implements MulticastCommunicator {
	private KnxMediaService knxMediaService;

	public TpMulticastCommunicatorImpl(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	@Override
	public void groupValueWrite(GroupAddress groupAddress, int data) throws KnxCommunicatorException {
		L_Data_cEMI request = MulticastService.A_GroupValue_Write(
				groupAddress.getAddress(), 1, data,
				true);

		dataRequestFailed(request, "Unable to write group value");
	}

	@Override
	public void groupValueWrite(GroupAddress groupAddress, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI request = MulticastService.A_GroupValue_Write(
				groupAddress.getAddress(), 1, data,
				true);

		dataRequestFailed(request, "Unable to write group value");
	}

	@Override
	public byte[] groupValueRead(GroupAddress groupAddress)	throws KnxCommunicatorException {
		L_Data_cEMI response = null;

		try {
			L_Data_cEMI frame = MulticastService.A_GroupValue_Read(
					groupAddress.getAddress(), 1, true);
			// A null frame is not sent, which leaves response null and produces the ERROR_PRODUCT
			// exception below.
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			// Keeps the media exception's own code, unlike the broadcast reads, which report
			// ERROR_MEDIA.
			throw new KnxCommunicatorException(
					"Datalink exception while writing property from product with IndividualAddress:"
							+ KnxUtil.toString(groupAddress.getAddress(), 3, '.', false), e,e.getExceptionCode());
		}

		// A missing reply is reported as ERROR_PRODUCT, separate from the media failure above.
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get response property from Product :"
							+ KnxUtil.toString(groupAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		// cEMI : Raw Data
		return response.getDataLong();
	}

	/**
	 * A false send result becomes ERROR_MEDIA, and a media exception is wrapped with its own code
	 * and as the cause, without the logging that the broadcast version does.
	 */
	private void dataRequestFailed(L_Data_cEMI request, String message)	throws KnxCommunicatorException {
		try {
			if (!knxMediaService.dataRequestOnDataLink(request)) {
				throw new KnxCommunicatorException(message + request.toString(), KnxCommunicationExceptionCode.ERROR_MEDIA);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(message + request.toString(), e, e.getExceptionCode());
		}
	}
}
