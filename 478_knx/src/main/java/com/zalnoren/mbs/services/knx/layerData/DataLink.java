package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.IOException;

/**
 * DataLink defines an access to the link on the logical data layer in the
 * KNX protocol. It is used to transmit data packets to the KNX network (data request) and allows
 * tracking of data from the physical layer via OSGi Event Publishing Mechanism.
 * Objects of this type communicate to the KNX network through 
 * {@link com.zalnoren.mbs.services.knx.raw.RawDriver raw drivers}.
 * 
 */
public interface DataLink {

	/**
	 * Topic of the event, indicating that the data link has been connected.
	 */
	public static final String TOPIC_CONNECT = "com/zalnoren/mbs/services/knx/layerData/ConnectEvent"; //$NON-NLS-1$

	/**
	 * Topic of the event, indicating that the data link has been disconnected.
	 */
	public static final String TOPIC_DISCONNECT = "com/zalnoren/mbs/services/knx/layerData/DisconnectEvent"; //$NON-NLS-1$

	/**
	 * Topic of the event, indicating that the physical KNX network is reset.
	 */
	public static final String TOPIC_RESET_REQUEST = "com/zalnoren/mbs/services/knx/layerData/ResetRequest"; //$NON-NLS-1$

	/**
	 * Topic of the event, indicating that a new frame has been received and processed.
	 * The frame is included into each frame event as a property.
	 */
	public static final String TOPIC_FRAME = "com/zalnoren/mbs/services/knx/layerData/FrameEvent"; //$NON-NLS-1$

	/**
	 * The PID of the {@link com.zalnoren.mbs.services.knx.raw.RawDriver RawDriver} service,
	 * owning the network of this object.
	 */
	public static final String P_DRIVER_PID = "driver_pid"; //$NON-NLS-1$
	
	/**
	 * The name of the {@link com.zalnoren.mbs.services.knx.raw.RawDriver RawDriver} service,
	 * owning the network of this object.
	 */
	public static final String P_DRIVER = "driver"; //$NON-NLS-1$

	/**
	 * The published L_Data frame.
	 */
	public static final String P_FRAME = "frame"; //$NON-NLS-1$

	/**
	 * Flag indicating that the frame is the last frame into a sequence of 
	 * received frames.
	 */
	public static final String P_LAST = "last_frame"; //$NON-NLS-1$

	/**
	 * Duplicate of the source property of the L_Data frame.
	 */
	public static final String P_SOURCE = "source"; //$NON-NLS-1$

	/**
	 * Duplicate of the destination property of the L_Data frame.
	 */
	public static final String P_TARGET = "target"; //$NON-NLS-1$
	
	/**
	 * Duplicate of the priority property of the L_Data frame.
	 */
	public static final String P_PRIORITY = "priority"; //$NON-NLS-1$

	/**
	 * Duplicate of the Transport Protocol Control Information (TPCI) property of the 
	 * L_Data frame.
	 */
	public static final String P_TPCI = "tpci"; //$NON-NLS-1$
	
	/**
	 * Duplicate of the Application Protocol Control Information (APCI) property of the 
	 * L_Data frame.
	 */
	public static final String P_APCI = "apci"; //$NON-NLS-1$

	/**
	 * Name of the {@link com.zalnoren.mbs.services.knx.layerData.DataLink DataLink} interface.
	 */
	public static final String CLASS = "com.zalnoren.mbs.services.knx.layerData.DataLink"; //$NON-NLS-1$
	
	/**
	 * Connects to KNX network.
	 * @throws IOException if some I/O error occurs while connecting.
	 * @throws InterruptedException if the thread is interrupted when waiting for the connection to be established. 
	 * @see #disconnect()
	 * @see #dataRequest(cEMI)
	 */
	void connect() throws IOException, InterruptedException;
	
	/**
	 * Disconnects from KNX network.
	 * @throws IOException if some I/O error occurs while disconnecting.
	 * @throws InterruptedException if the thread is interrupted when waiting for an event to occur. 
	 * @see #connect()
	 */
	void disconnect() throws IOException, InterruptedException;

	/**
	 * Sends RESET.req to KNX network.
	 * @throws IOException if some I/O error occurs while sending data.
	 * @throws InterruptedException if the thread is interrupted when waiting for an event to occur. 
	 */
	void reset() throws IOException, InterruptedException;

	/**
	 * Checks if the data link is ready to transmit and receive data.
	 * @return true if the service is ready to receive data.
	 */
	boolean isConnected();
	
	/**
	 * Transmits a given data frame to the KNX network.
	 * @param  frame the cEMI frame to be transmitted.
	 * @throws IOException if some I/O error occurs while sending data.
	 * @throws InterruptedException if the thread is interrupted when waiting a connection.
	 * @return true if the layer accepts the data. 
	 */
	boolean dataRequest(cEMI frame) throws IOException, InterruptedException;
	
	/**
	 * Returns the type of the KNX cEMI frames supported by the layer.
	 * @return the cEMI type supported by the data link.
	 */
	int getEMIType();
		
	/**
	 * Determines whether or not the groups cache, associated with the data link
	 * is enabled.
	 * @return true if caching is enabled. 
	 */
	boolean isGroupCacheEnabled();
	
	/**
	 * Returns a cached cEMI frame associated with the particular
	 * offset of the frame into the groups cache.
	 * @param offset of the frame into the cache.
	 * @return the cached cEMI frame.
	 */
	L_Data_cEMI queryGroupCache(int offset);
	
	/**
	 * Returns the type of the data link.
	 * @return a String, describing the type of the link.
	 */
	String getType();
	
	/**
	 * Returns the individual address that should be assigned to KNXnet/IP device as a source address.
	 * @return the individual address
	 */
	int getIndividualAddress();
}
