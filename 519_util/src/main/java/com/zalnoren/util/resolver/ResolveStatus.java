package com.zalnoren.util.resolver;

import java.util.List;

import org.osgi.resource.Wire;

/**
 * The outcome of resolving one resource with a {@link ResourceResolver}: whether it resolved and,
 * if so, the wires that satisfy its requirements.
 */
public final class ResolveStatus {

	/** The resource cannot be resolved. */
	public static final int UNRESOLVED = 0;
	/** The resource resolves. */
	public static final int RESOLVED = 1;

	private final int status;
	/**
	 * The list is kept as given, not copied, so later changes to it show through getSolution.
	 */
	private final List<Wire> solution;

	/**
	 * @param status {@link #RESOLVED} or {@link #UNRESOLVED}
	 * @param solution the wires of the resource's requirements (empty when it needs none or did
	 *            not resolve)
	 */
	public ResolveStatus(int status, List<Wire> solution) {
		// Other values than RESOLVED and UNRESOLVED are not rejected.
		this.status = status;
		this.solution = solution;
	}

	/** Returns {@link #RESOLVED} or {@link #UNRESOLVED}. */
	public int getStatus() {
		return status;
	}

	/** Returns the wires of the resource's requirements. */
	public List<Wire> getSolution() {
		return solution;
	}
}
