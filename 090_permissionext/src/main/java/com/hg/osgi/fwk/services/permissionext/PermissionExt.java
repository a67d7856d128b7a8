package com.hg.osgi.fwk.services.permissionext;

import com.google.gson.JsonObject;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A named permission as the permissions files and the permission providers give it: whether it
 * grants or denies access, and for each permission class (policy) the scope (permission name) and
 * action it covers.
 */
public class PermissionExt {

	private boolean accessDecision;

	private String action;

	private String description;

	private String name;

	private String[] policies;

	private String scope;

	public PermissionExt() {
	}

	/**
	 * @param accessDecision true to grant, false to deny
	 * @param action the permission action, or null
	 * @param description the description
	 * @param name the name (the function's uid)
	 * @param policies the permission class names
	 * @param scope the permission name
	 */
	public PermissionExt(final boolean accessDecision, final String action, final String description,
			final String name, final String[] policies, final String scope) {
		this.accessDecision = accessDecision;
		this.action = action;
		this.description = description;
		this.name = name;
		this.policies = policies;
		this.scope = scope;
	}

	public boolean isAccessDecision() {
		return accessDecision;
	}

	public void setAccessDecision(final boolean accessDecision) {
		this.accessDecision = accessDecision;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String[] getPolicies() {
		return policies;
	}

	public void setPolicies(final String[] policies) {
		this.policies = policies;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(final String scope) {
		this.scope = scope;
	}

	/**
	 * The permission as the policy admin's permission functions take it: a JSON object with the
	 * name, the description and the comma-separated encoded permission infos, one for each policy.
	 *
	 * @return the encoded function
	 */
	public String getEncoded() {
		final StringBuilder perms = new StringBuilder();
		if (policies != null) {
			for (String policy : policies) {
				// The comma goes only between entries: one policy gives one encoded info, and no
				// policies give an empty perms string.
				if (perms.length() > 0) {
					perms.append(',');
				}
				// Every policy shares the same scope and action; only the permission class differs
				// between entries.
				perms.append(new PermissionInfo(policy, scope, action).getEncoded());
			}
		}
		final JsonObject json = new JsonObject();
		// Gson writes a null name as JSON null.
		json.addProperty("name", name);
		// A null description is written as an empty string rather than JSON null.
		json.addProperty("description", description == null ? "" : description);
		json.addProperty("perms", perms.toString());
		return json.toString();
	}
}
