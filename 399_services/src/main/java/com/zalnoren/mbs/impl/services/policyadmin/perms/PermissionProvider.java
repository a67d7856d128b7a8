package com.zalnoren.mbs.impl.services.policyadmin.perms;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.policy.spi.FunctionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionProvider implements FunctionProvider {
	private static final Logger	LOG						= LoggerFactory.getLogger(PermissionProvider.class);

	static final String			FUNCTION_TYPE_PERMS		= "perms";

	/**
	 * Also used as the lock for all changes to the map and the store, keeping the two in step.
	 */
	private Map<String, Function>		functions					= new HashMap<>();

	private final ExternalizableStore	store;

	/**
	 * Creates a PermissionProvider instance with functions from the db as a provider
	 * backed by a db.
	 * 
	 * @param db the DB used for function storage
	 */
	public PermissionProvider(BundleContext context, DB db) {
		store = new ExternalizableStore(db);
		load();
	}

	/**
	 * Load data from db file to the map
	 */
	public void load() {
		synchronized (functions) {
			// A store read failure is logged and leaves only the functions read before it.
			functions.clear();

			try {
				String[] ids = store.listIds();

				for (String id : ids) {
					PermissionFunction function = new PermissionFunction();
					store.get(id, function);
					functions.put(id, function);
				}
			} catch (IOException e) {
				LOG.error("Error loading permission function storage", e);
			}
		}
	}

	/**
	 * Returns the provider function type
	 * 
	 * @see com.zalnoren.mbs.services.policy.spi.FunctionProvider#getType()
	 */
	public String getType() {
		return FUNCTION_TYPE_PERMS;
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.spi.FunctionProvider#getFunction(java.lang.String)
	 */
	public Function getFunction(String uid) {
		Function function;

		synchronized (functions) {
			function = functions.get(uid);
		}

		return function;
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.spi.FunctionProvider#listFunctions()
	 */
	public List<Function> listFunctions() {
		ArrayList<Function> list;

		synchronized (functions) {
			list = new ArrayList<Function>(functions.values());
		}

		return list;
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.spi.FunctionProvider#createFunction(java.lang.String,
	 *      java.lang.String)
	 */
	public Function createFunction(String uid, String encoded) throws PolicyException {
		return createFunction(uid, encoded, null);
	}

	/**
	 * @see com.zalnoren.mbs.services.policy.spi.FunctionProvider#updateFunction(com.zalnoren.mbs.services.policy.Function,
	 *      java.lang.String)
	 */
	public void updateFunction(Function function, String encoded) throws PolicyException {
		// Only functions from this provider can be updated; others are rejected.
		if (!(function instanceof PermissionFunction)) {
			throw new IllegalArgumentException("This function is not created by that provider");
		}

		synchronized (functions) {
			PermissionFunction f = (PermissionFunction) function;

			try {
				// A null encoding deletes the function from store and map and removes its
				// functional group.
				if (null == encoded) {
					delete(f.getUID());
					functions.remove(f.getUID());
					f.dispose();
				} else {
					// init runs before the store write, so a malformed encoding throws before
					// anything is persisted.
					f.init(encoded);
					store.put(f.getUID(), f);
					functions.put(f.getUID(), f);
				}

			} catch (IOException e) {
				// TODO log
				throw new PolicyException(3, e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates a new PermissionFunction
	 * 
	 * @param uid the unique id of the functon to create
	 * @param encoded the function encoded in json object
	 * @return the function created
	 * @throws PolicyException in case of an error when creating the function
	 */
	Function createFunction(String uid, String encoded, Bundle bundle) throws PolicyException {
		PermissionFunction ret = null;

		synchronized (functions) {
			// A duplicate uid is rejected with code 2 before anything is created.
			if (functions.containsKey(uid)) {
				throw new PolicyException(2, uid, null);
			}

			try {
				ret = new PermissionFunction(uid, encoded, bundle);
				store.put(uid, ret);
			} catch (IOException e) {
				// TODO log
				throw new PolicyException(3, e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				throw new PolicyException(0, encoded, e);
			}

			// Added to the map only after the store write succeeded.
			functions.put(uid, ret);
		}

		return ret;
	}

	/**
	 * Delete data from the specified id
	 * 
	 * @param uid the id to delete data for
	 * @throws IOException if the storage fails
	 */
	void delete(String uid) throws IOException {
		synchronized (functions) {
			store.put(uid, null);
			functions.remove(uid);
		}
	}

	public void close() {
		store.close();
	}
}
