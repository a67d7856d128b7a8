package com.ge.dspnet.datariver.send.api;

import com.ge.dspnet.datariver.common.util.DataRiverRequest;
import com.ge.dspnet.datariver.send.impl.RiverSession;

import java.util.UUID;

/**
 * <p>
 * IDataSend defines the methods for sending data on a data river and for creating sessions.
 * </p>
 * 
 */
public interface IDataSend {

	/**
	 * Well-known Service PID of this service
	 */
	public static final String SERVICE_PID = "com.ge.dspnet.datariver.send";

	/**
	 * Start a data transfer.
	 * 
	 * @param request
	 *            the details of the transfer
	 * @return the transfer UUID
	 */
	UUID send(DataRiverRequest request);

	/**
	 * Returns the session type itself rather than IRiverSession, so callers depend on the
	 * implementation class.
	 */
	RiverSession createSession();

    /**
     * Name that DataRiverPing matches against the "river" ping parameter to pick this sender.
     */
    String getDataRiverName();

    UUID getDataRiverUuid();

}
