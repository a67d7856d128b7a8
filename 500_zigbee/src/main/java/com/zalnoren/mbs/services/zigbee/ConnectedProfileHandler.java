package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * An interface whose objects transform connected profile messages from/into ZigBee messages. Each such class plays the
 * role of a connected profile manager.
 * 
 * 
 */
@ConsumerType
public interface ConnectedProfileHandler {

	/**
	 * Gets the supported profile id.
	 * 
	 * @return the profile id that was used to identify inner connected profiles.
	 */
	public int getProfileId();

	/**
	 * Processes the specified response data in the specified {@link ZigBeeMessage}.<br>
	 * <br>
	 * Receives the {@link ZigBeeMessage} with the response data.Parses the response data and transforms them in order to
	 * form the {@link ZigBeeMessage}, which should be received by the used inner connected profile manager.<br>
	 * <br>
	 * The <code>ConnectedProfileHandler</code> may also do something according to the information which is contained in
	 * this message(it is not necessary to be related to the response data).In case the <code>ConnectedProfileHandler</code>
	 * does something like that,it should create a <code>ZigBeeMessageImpl</code> with empty response data, set this in
	 * the passed <code>ZigBeeMessage</code> and return it from this method.In case nothing is done return the passed
	 * <code>ZigBeeMessage</code>.
	 * 
	 * @param coordinatorConnection
	 *            the coordinator connection
	 * @param message
	 *            the message with the response data
	 * @return the <code>ZigBeeMessage</code> to be received by the user connected profile manager
	 * @throws ZigBeeException
	 *             if an error occurs
	 */
	public ZigBeeMessage processResponseData(CoordinatorConnection coordinatorConnection, ZigBeeMessage message)
			throws ZigBeeException;

	/**
	 * Processes the specified request data in the specified {@link ZigBeeMessage}.<br>
	 * <br>
	 * Receives the {@link ZigBeeMessage}
	 * containing the request data.Parses the request data and transforms it in order to form a {@link ZigBeeMessage} which must be sent by the use of the specified {@link CoordinatorConnection}.<br>
	 * <br>
	 * The <code>ConnectedProfileHandler</code> may do something else also.It must create a {@link ZigBeeMessageImpl}
	 * with the response data which consists of the transformed request data and return this as the result.
	 * 
	 * @param coordinatorConnection
	 *            the coordinator connection
	 * @param message
	 *            the message with the request data
	 * @return the <code>ZigBeeMessage</code> with transformed payload
	 * @throws ZigBeeException
	 *             if an error occurs
	 */
	public ZigBeeMessage processRequestData(CoordinatorConnection coordinatorConnection, ZigBeeMessage message)
			throws ZigBeeException;

	/**
	 * Specifies that a request is invalidated and will never be answered.
	 * 
	 * @param coordinatorConnection
	 *            the coordinator connection
	 * @param message
	 *            the message with the request data
	 */
	public void requestInvalidated(CoordinatorConnection coordinatorConnection, ZigBeeMessage message);

}
