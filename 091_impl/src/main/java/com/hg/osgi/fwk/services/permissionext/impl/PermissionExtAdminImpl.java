/*
 * Acts as an immediate PermissionExtAdmin service that forwards per-user add and delete calls to
 * every PermissionExtProvider currently bound, and merges their per-user permission lists into one
 * result. The component runtime adds and removes providers through bind and unbind at any time
 * while the component is active. Those methods and the fan-out loops share one synchronized set.
 * Of the remaining operations, get() returns an empty array, and the other overrides return null
 * or do nothing.
 */
package com.hg.osgi.fwk.services.permissionext.impl;

import com.hg.osgi.fwk.services.permissionext.PermissionExt;
import com.hg.osgi.fwk.services.permissionext.PermissionExtAdmin;
import com.hg.osgi.fwk.services.permissionext.PermissionExtProvider;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides service for adding/removing PermissionExt.
 * 
 */
@Component(immediate = true)
@Service
public class PermissionExtAdminImpl implements PermissionExtAdmin {

	/**
	 * The logger is keyed to the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Activate
	protected void activate() {
		logger.debug("PermissionExt activation");
	}

	@Deactivate
	protected void deactivate() {
		logger.debug("PermissionExt deactivation");
	}

	/**
	 * A dynamic, optional-multiple reference lets providers come and go while the service stays
	 * active. The bind and unbind names are given as strings, so renaming those methods breaks
	 * injection. The set is synchronized because binding can run on a different thread from the
	 * loops below.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bind", unbind = "unbind", referenceInterface = PermissionExtProvider.class, policy = ReferencePolicy.DYNAMIC)
	private Set<PermissionExtProvider> permissionExtProviders = Collections.synchronizedSet(new HashSet<PermissionExtProvider>());

	/**
	 * Since the store is a set, binding the same provider instance twice keeps one entry.
	 */
	protected void bind(PermissionExtProvider permissionExtProvider) {
		logger.debug("A new permissionExtProvider service has been bound: {}, hashcode: {}", permissionExtProvider.getClass(),
				permissionExtProvider.hashCode());
		this.permissionExtProviders.add(permissionExtProvider);
	}

	/**
	 * Removing a provider that is not in the set leaves it unchanged.
	 */
	protected void unbind(PermissionExtProvider permissionExtProvider) {
		logger.debug("A new permissionExtProvider has been unbound: {}, hashCode: {}", permissionExtProvider.getClass(),
				permissionExtProvider.hashCode());
		this.permissionExtProviders.remove(permissionExtProvider);
	}

	@Override
	public String getCurrentUser() {
		return null;
	}

	@Override
	public void add(final String user, PermissionExt permission) {
		for (PermissionExtProvider permissionExtProvider : permissionExtProviders) {
			permissionExtProvider.add(user, permission);
		}
	}

	@Override
	public void add(Permission p) {
	}

	@Override
	public PermissionExt[] get() {
		return new PermissionExt[] {};
	}

	@Override
	public void delete(String user, PermissionExt p) {
	}

	@Override
	public void delete(String user) {
		for (PermissionExtProvider permissionExtProvider : permissionExtProviders) {
			permissionExtProvider.delete(user);
		}

	}

	/**
	 * The lists are concatenated in HashSet iteration order, so order across providers is
	 * unspecified and duplicates are kept. For example, if providers return [p1], null and [p2,
	 * p3], the result is [p1, p2, p3] in some order, with three entries and the null skipped.
	 */
	@Override
	public List<PermissionExt> get(String userId) {
		final List<PermissionExt> result = new ArrayList<PermissionExt>();
		for (PermissionExtProvider permissionExtProvider : permissionExtProviders) {
			final List<PermissionExt> perms = permissionExtProvider.getPermissions(userId);
			if (perms != null) {
				result.addAll(perms);
			}
		}
		return result;
	}

}
