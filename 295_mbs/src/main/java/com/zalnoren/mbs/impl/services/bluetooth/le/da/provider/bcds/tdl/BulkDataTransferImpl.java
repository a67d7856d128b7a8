package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataTransfer;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;

import java.io.IOException;

/**
 * DC implementation of the {@link BulkDataTransfer} device class.
 */
public class BulkDataTransferImpl extends AbstractItem implements BulkDataTransfer {

	/** The DC properties. */
	private static final String[] PROPERTIES = {
		"status"
	};
	
	private static final String[] OPERATIONS = {
		"download",
		"delete",
		"stop"
	};
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService */
	private UserpageServiceImpl diUserpage;
	/** @see com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer */
	private com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer bdtService;
	
	/** The given bulk data is used for generating measurement items. */
	private BulkHistoryProducer bulkHistoryProducer;
	
	private String deviceAddress;
	
	/**
	 * Create a new object for the given bulk data transfer service.
	 * @param deviceAddress address of the ble device.
	 * @param bdtService the underlying bulk data transfer GATT service
	 */
	public BulkDataTransferImpl(String deviceAddress, com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer bdtService, HistoryAdmin history, FunctionalItemHelper fiHelper) {
		// Dereferences bdtService, so a null service fails here with a NullPointerException.
		super( BulkDataTransfer.class.getName(), PROPERTIES, OPERATIONS, bdtService.getUuid(), bdtService.getAssignedName() );
		this.deviceAddress = deviceAddress;
		this.bdtService = bdtService;
		bulkHistoryProducer = new BulkHistoryProducer(deviceAddress, history, fiHelper);
	}

	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataTransfer#getStatus() */
	public Status getStatus() throws IOException {
		// An unknown status code comes back as null rather than as an exception.
		return toStatus( get( () ->	bdtService.getBdtStatusCharacteristic().getCurrentStatus() ) );
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataTransfer#download() */
	public void download() throws IOException {
		// Looked up by service UUID on the same device; the cast assumes the service found is a
		// UserpageService.
		UserpageService userpageService = (UserpageService)this.bdtService.getDevice().getService("5D5B1447-F938-4E72-BA34-624F902FA84F");
		try {
			// Transfer control is refused while logging is active.
			if (userpageService.getLoggingStateCharacteristic().getLoggingState() == true)
				throw new IOException("Can not download data, while logging is switched on!");
			// Control value 1 starts the transfer and 0 stops it.
			this.bdtService.getBdtControlCharacteristic().setControl((byte)1);
		}
		catch (GattException e) {
			throw new IOException(e);
		}	
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataTransfer#stop() */
	public void stop() throws IOException {
		UserpageService userpageService = (UserpageService)this.bdtService.getDevice().getService("5D5B1447-F938-4E72-BA34-624F902FA84F");
		try {
			if (userpageService.getLoggingStateCharacteristic().getLoggingState() == true)
				throw new IOException("Can not download data, while logging is switched on!");
			this.bdtService.getBdtControlCharacteristic().setControl((byte)0);
		}
		catch (GattException e) {
			throw new IOException(e);
		}
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataTransfer#delete() */
	public void delete() throws IOException {
		// check if logging is on -> operation is not allowed
		UserpageService userpageService = (UserpageService)this.bdtService.getDevice().getService("5D5B1447-F938-4E72-BA34-624F902FA84F");
		try {
			if (userpageService.getLoggingStateCharacteristic().getLoggingState() == true)
				throw new IOException("Can not download data, while logging is switched on!");
		}
		catch (GattException e) {
			throw new IOException(e);
		}
		
		// Requires setUserpageService to have been called first; this call is made outside the
		// GATT exception handling above.
		this.diUserpage.sendControlCommand((byte)1);
	}
	
	/**
	 * Set the diUserpagereference.
	 * Should be called before processing the BC or the BDT packet.
	 */
	void setUserpageService(UserpageServiceImpl userpage) {
		this.diUserpage = userpage;
	}
	
	/** 
	 * This method passes the bulk data packets to the history producer to be translated to history and measurement objects if possible
	 * @param bulkRecord are all the bulk data transferred binary data
	 */
	void bulkDataRecord(byte[] bulkRecord) {
		this.bulkHistoryProducer.addRawPacket(bulkRecord);
	}
	
	/**
	 * This method signals when the bulk data transmission is finished
	 * @param status of the bulk data transmission. 
	 */
	void bulkDataStatusChanged(int status) {
		// Buffered packets are turned into history data only once the transfer reports FINISHED;
		// other statuses only raise the change event.
		if(BulkDataTransfer.Status.FINISHED == toStatus(status)) {
			this.bulkHistoryProducer.process();
		}
		// An unknown status is reported as a null value.
		propertyChanged( "status", toStatus( status ) );
	}
	
	/**
	 * Extracts the status from the given byte.
	 * @return the status byte as readable value, or null for an unknown value
	 */
	private BulkDataTransfer.Status toStatus ( int status ) {
		// Maps the raw status byte 0 to 4 onto Status; any other value gives null.
		switch( status ) {
			case 0:
				return Status.IDLE;
			case 1:
				return Status.ONGOING;
			case 2:
				return Status.FINISHED;
			case 3:
				return Status.STOPPED;
			case 4:
				return Status.ERROR;
			default:
				return null;
		}
	}
	
}
