/*
 * Supplies wrappers for the two GATT services with UUIDs "7500" and "7700". It also collects other
 * GattProviderService instances bound at runtime, so descriptors can be replaced by whichever of
 * them recognises them. getServiceInstance hands this object to each service wrapper, and
 * characteristic wrappers built on it call getProvidedDescriptor for every descriptor they return.
 * The provider list is shared between the OSGi bind and unbind callbacks and those lookups, so a
 * read-write lock guards it.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.service.EventDetectionServiceImpl;
import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.service.I40ServiceImpl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattProviderService;
import com.zalnoren.mbs.services.btle.GattService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = GattProviderService.class)
public class GattProviderServiceImpl implements GattProviderService {

	private static final List<String>	SERVICE_UUIDS
											= Arrays.asList( "7500", "7700" );

	/**
	 * Kept in binding order, which decides which provider gets the first chance to wrap a
	 * descriptor.
	 */
	private final List<GattProviderService>	providers		= new LinkedList<GattProviderService>();
	private final ReentrantReadWriteLock	lock			= new ReentrantReadWriteLock();
	private final Lock						rLock			= lock.readLock();
	private final Lock						wLock			= lock.writeLock();

	
	@Override
	public String[] getServiceUUIDs() {
		return SERVICE_UUIDS.toArray( new String[0] );
	}

	@Override
	public String[] getCharacteristicUUIDs() {
		return new String[0];
	}

	@Override
	public String[] getDescriptorUUIDs() {
		return new String[0];
	}

	@Override
	public boolean isServiceSupported( String uuid ) {
		for ( String nextUuid : SERVICE_UUIDS ) {
			if ( nextUuid.equals( uuid ) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCharacteristicSupported( String uuid ) {
		return false;
	}

	@Override
	public boolean isDescriptorSupported( String uuid ) {
		return false;
	}

	@Override
	public GattService getServiceInstance( GattService service ) {
		// Switching on a String calls hashCode, so a null UUID throws NullPointerException, and
		// any UUID not listed here yields null.
		switch( service.getUuid() ) {

		case "7500":
			return new I40ServiceImpl( service, this );
			
		case "7700":
			return new EventDetectionServiceImpl( service, this );
		
		default:
			return null;
		}
	}

	@Override
	public GattCharacteristic getCharacteristicInstance( GattCharacteristic characteristic ) {
		return characteristic;
	}

	@Override
	public GattDescriptor getDescriptorInstance( GattDescriptor descriptor ) {
		return descriptor;
	}

	
	/**
	 * With a dynamic, multiple reference, OSGi may bind and unbind providers while lookups run;
	 * the write lock waits until no reader is iterating the list.
	 */
	@Reference( cardinality=ReferenceCardinality.MULTIPLE, policy=ReferencePolicy.DYNAMIC )
	protected void setGattProviderService(GattProviderService service) {
		wLock.lock();
		try {
			providers.add(service);
		} finally {
			wLock.unlock();
		}
	}

	protected void unsetGattProviderService(GattProviderService service) {
		wLock.lock();
		try {
			providers.remove(service);
		} finally {
			wLock.unlock();
		}
	}

	public GattDescriptor getProvidedDescriptor(GattDescriptor descriptor) {
		rLock.lock();
		try {
			// the first provider that wraps the descriptor wins
			for (GattProviderService service : providers) {
				// A provider counts as handling the descriptor only if it returns a different
				// object, which this class's own getDescriptorInstance never does, so identity
				// rather than equals decides; with no providers bound the input comes back
				// unchanged.
				final GattDescriptor tmp = service.getDescriptorInstance(descriptor);
				if (tmp != descriptor) {
					return tmp;
				}
			}
			return descriptor;
		} finally {
			rLock.unlock();
		}
	}
}
