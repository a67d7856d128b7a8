// Stand-in for the Eclipse SmartHome automation API (org.eclipse.smarthome, not served by any registry): only
// the members the project's parts use.
package org.eclipse.smarthome.core.common.registry;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.smarthome.core.storage.Storage;
import org.eclipse.smarthome.core.storage.StorageService;

/**
 * A managed provider that keeps its elements in a storage of the storage service, under the key's string form.
 */
public abstract class DefaultAbstractManagedProvider<E extends Identifiable<K>, K> implements ManagedProvider<E, K> {

	protected Storage<E> storage;

	protected void setStorageService(StorageService storageService) {
		// Replaces a same-UID element silently; the real provider rejects duplicates and notifies
		// listeners.
		this.storage = storageService.getStorage(getStorageName(), getClass().getClassLoader());
	}

	protected void unsetStorageService(StorageService storageService) {
		this.storage = null;
	}

	@Override
	public void add(E element) {
		storage.put(keyToString(element.getUID()), element);
	}

	@Override
	public E update(E element) {
		String key = keyToString(element.getUID());
		if (storage.get(key) == null) {
			return null;
		}
		return storage.put(key, element);
	}

	@Override
	public E remove(K key) {
		return storage.remove(keyToString(key));
	}

	@Override
	public E get(K key) {
		return storage.get(keyToString(key));
	}

	@Override
	public Collection<E> getAll() {
		return new ArrayList<E>(storage.getValues());
	}

	protected abstract String getStorageName();

	protected abstract String keyToString(K key);
}
