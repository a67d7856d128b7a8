package com.zalnoren.mbs.impl.services.policyadmin.perms;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Collection for permission types that give no collection of their own: a plain list, which
 * implies a permission when one of its permissions does.
 */
class ArrayListPermCollection extends PermissionCollection {

	private static final long serialVersionUID = 1L;

	private final List<Permission> permissions = new ArrayList<Permission>();

	@Override
	public void add(final Permission permission) {
		if (isReadOnly()) {
			throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
		}
		synchronized (permissions) {
			permissions.add(permission);
		}
	}

	@Override
	public boolean implies(final Permission permission) {
		synchronized (permissions) {
			for (final Permission p : permissions) {
				if (p.implies(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Enumeration<Permission> elements() {
		synchronized (permissions) {
			return Collections.enumeration(new ArrayList<Permission>(permissions));
		}
	}
}
