/*
 * Models which fields of a REST representation a request asks to include, exclude or expand, read
 * from query parameters, headers or the servlet request through RequestContextUtils. The public
 * get factories fill one root node. getNestedConstraints derives child nodes for nested fields on
 * demand, caches them in children and links each back through parent and field, so
 * findConstraintsByField can search one level down and up the chain. When inclusions are present
 * they take priority over exclusions and expansions in include, expand, toHttpHeaders and
 * toQueryParameters. Instances come from a shared pool of at most 30 and go back to it through
 * release, which recursively recycles every cached child.
 */
package com.zalnoren.mbs.services.rest.util.context;

import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.InvalidSyntaxException;

public final class RepresentationConstraints {

	/**
	 * A key that matches every field at the current level; CONSTRAINT_ALL_RECURSIVE matches at
	 * every depth because getNestedMapForField hands the whole map down to each child.
	 */
	public static final String CONSTRAINT_ALL = "*";
	public static final String CONSTRAINT_ALL_RECURSIVE = "**";
	/**
	 * Shared sentinel for no constraints; isEmpty tests identity with it, and release0 leaves its
	 * state untouched and never pools it.
	 */
	public static final RepresentationConstraints EMPTY = new RepresentationConstraints();
	
	// Released instances kept for reuse, bounded by MAX_SIZE
	private static final LinkedList<RepresentationConstraints> POOL = new LinkedList<RepresentationConstraints>();
	private static final int MAX_SIZE = 30;
	
	/**
	 * Cache of nested nodes keyed by field name, filled by getNestedConstraints and cleared when
	 * the node is released; it also takes part in equals and hashCode, so cached lookups change
	 * equality.
	 */
	private final Map<String, RepresentationConstraints> children = new HashMap<String, RepresentationConstraints>(5);;
	
	/**
	 * Enclosing node, set only for nodes built by getNestedConstraints; root nodes keep it null.
	 */
	private RepresentationConstraints parent;
	
	private String field;
	
	/**
	 * Serialized forms are computed once when the node is filled, then reused by the header, query
	 * and toString methods.
	 */
	private String exclusionsStr;
	private String expansionsStr;
	private String inclusionsStr;

	private Collection<String> exclusions;
	/**
	 * Field name mapped to a nested map of the same shape or to a value with no nesting;
	 * getNestedMapForField casts the value to a map.
	 */
	private Map<String, Object> expansions;
	private Map<String, Object> inclusions;
	
	private RepresentationConstraints() {
	}
	
	/**
	 * Inclusions are read first, and exclusions and expansions only when there are none, so a
	 * request carrying all three is represented by its inclusions alone. The private get returns
	 * EMPTY when all three come back null.
	 */
	public static RepresentationConstraints get(UriInfo ui) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(ui);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(ui);
			expansions = RequestContextUtils.getExpansionConstraints(ui);
		}
		
		return get(exclusions, expansions, inclusions, null);
	}
	
	public static RepresentationConstraints get(HttpHeaders headers) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(headers);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(headers);
			expansions = RequestContextUtils.getExpansionConstraints(headers);
		}
		
		return get(exclusions, expansions, inclusions, null);
	}
	
	public static RepresentationConstraints get(UriInfo ui, HttpHeaders headers) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(ui, headers);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(ui, headers);
			expansions = RequestContextUtils.getExpansionConstraints(ui, headers);
		}
		
		return get(exclusions, expansions, inclusions, null);
	}
	
	public static RepresentationConstraints get(HttpServletRequest request) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(request);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(request);
			expansions = RequestContextUtils.getExpansionConstraints(request);
		}
		
		return get(exclusions, expansions, inclusions, null);
	}
	
	/**
	 * Works like the overloads without a field, but the root node records field so
	 * findConstraintsByField can match it by name.
	 */
	public static RepresentationConstraints get(UriInfo ui, String field) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(ui);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(ui);
			expansions = RequestContextUtils.getExpansionConstraints(ui);
		}
		
		return get(exclusions, expansions, inclusions, field);
	}
	
	public static RepresentationConstraints get(HttpHeaders headers, String field) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(headers);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(headers);
			expansions = RequestContextUtils.getExpansionConstraints(headers);
		}
		
		return get(exclusions, expansions, inclusions, field);
	}
	
	public static RepresentationConstraints get(UriInfo ui, HttpHeaders headers, String field) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(ui, headers);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(ui, headers);
			expansions = RequestContextUtils.getExpansionConstraints(ui, headers);
		}
		
		return get(exclusions, expansions, inclusions, field);
	}
	
	public static RepresentationConstraints get(HttpServletRequest request, String field) throws IllegalStateException, InvalidSyntaxException {
		Map<String, Object> inclusions = RequestContextUtils.getInclusionConstraints(request);
		Collection<String> exclusions = null;
		Map<String, Object> expansions = null;
		if (inclusions == null) {
			exclusions = RequestContextUtils.getExclusionConstraints(request);
			expansions = RequestContextUtils.getExpansionConstraints(request);
		}
		
		return get(exclusions, expansions, inclusions, field);
	}
	
	/**
	 * Identity is enough because both factory paths return EMPTY itself, not a new node, when no
	 * constraint map is present.
	 */
	public boolean isEmpty() {
		return this == EMPTY;
	}
	
	/**
	 * With inclusions, a field passes only when listed or when a wildcard key is present;
	 * otherwise exclusions remove listed fields. Example: inclusions {name, address} give true for
	 * name and false for age, while exclusions [age] give the reverse. With no constraints every
	 * field is included.
	 */
	public boolean include(String pField) {
		if (exclusions == null && inclusions == null) {
			return true;
		}
		
		if (inclusions != null) {
			if (inclusions.containsKey(pField)) {
				return true;
			}
			
			if (inclusions.containsKey(CONSTRAINT_ALL)) {
				return true;
			}
			
			return inclusions.containsKey(CONSTRAINT_ALL_RECURSIVE);
		}
		
		if (exclusions != null) {
			return !exclusions.contains(pField);
		}
		
		return false;
	}
	
	/**
	 * Under inclusions, a field expands when a nested constraint is reachable from this node or
	 * when ** is present; findConstraintsByField creates and caches the child node as a side
	 * effect. Otherwise the expansion map is checked for the field or a wildcard, and with no maps
	 * nothing expands.
	 */
	public boolean expand(String pField) {
		if (inclusions != null) {
			if (findConstraintsByField(pField) != EMPTY) {
				return true;
			}
			
			return inclusions.containsKey(CONSTRAINT_ALL_RECURSIVE);
		}
		
		if (expansions != null) {
			if (expansions.containsKey(pField)) {
				return true;
			}
			
			if (expansions.containsKey(CONSTRAINT_ALL)) {
				return true;
			}
			
			return expansions.containsKey(CONSTRAINT_ALL_RECURSIVE);
		}
		
		return false;
	}
	
	public boolean hasEnclosingConstraints() {
		return parent != null;
	}
	
	public RepresentationConstraints getEnclosingConstraints() {
		return parent != null ? parent : EMPTY;
	}
	
	/**
	 * True when either map has ** or holds a non-null nested value for the field; unlike
	 * getNestedConstraints it creates no node.
	 */
	public boolean hasNestedConstraints(String pField) {
		return hasNestedMapForField(expansions, pField) || hasNestedMapForField(inclusions, pField);
	}
	
	/**
	 * Returns the cached child if there is one. Otherwise it builds one from the nested inclusion
	 * and expansion maps, or returns EMPTY uncached when neither exists. Exclusions never pass to
	 * children. Example: inclusions {address: {city}} give a child for address with inclusions
	 * {city}, parent this and field address.
	 */
	public RepresentationConstraints getNestedConstraints(String pField) {
		if (pField == null) {
			throw new IllegalArgumentException("Field cannot be null!");
		}
		
		RepresentationConstraints childConstraint = children.get(pField);
		if (childConstraint != null) {
			return childConstraint;
		}
		
		Map<String, Object> nestedInclusions = getNestedMapForField(inclusions, pField);
		Map<String, Object> nestedExpansions = getNestedMapForField(expansions, pField);

		if (nestedInclusions == null && nestedExpansions == null) {
			return EMPTY;
		}
		
		// The node is taken from the pool, so every state field is assigned below, including
		// field, which release0 leaves as it was.
		childConstraint = getInstance();
		childConstraint.inclusions = nestedInclusions;
		childConstraint.expansions = nestedExpansions;
		childConstraint.exclusions = null;
		
		childConstraint.exclusionsStr = BasicUtils.constructSimpleConstraintsString(childConstraint.exclusions);
		childConstraint.inclusionsStr = BasicUtils.constructComplexConstraintsString(childConstraint.inclusions);
		childConstraint.expansionsStr = BasicUtils.constructComplexConstraintsString(childConstraint.expansions);
		
		children.put(pField, childConstraint);
		childConstraint.parent = this;
		childConstraint.field = pField;
		
		return childConstraint;
	}
	
	/**
	 * Looks one level down first, then at this node's own field, then up through each ancestor's
	 * field, and returns the first match or EMPTY. Example: on the geo node of root→address→geo,
	 * asking for address returns the address node. Because the first step calls
	 * getNestedConstraints, a match below is cached as a child.
	 */
	public RepresentationConstraints findConstraintsByField(String field) {
		if (field == null) {
			throw new IllegalArgumentException("Field cannot be null!");
		}
		
		RepresentationConstraints nested = getNestedConstraints(field);
		// getNestedConstraints returns either EMPTY itself or a node whose field is non-null, and
		// such a node never equals EMPTY because EMPTY's field is null.
		if (!nested.equals(EMPTY)) {
			return nested;
		}
		
		if (field.equals(this.field)) {
			return this;
		}
		
		RepresentationConstraints lParent = parent;
		while (lParent != null) {
			if (field.equals(lParent.field)) {
				return lParent;
			}
			
			lParent = lParent.parent;
		}
		
		return EMPTY;
	}
	
	/**
	 * Follows the same precedence as the get factories: only the include header when inclusions
	 * exist, otherwise the exclude and expand headers for whichever is set, using the precomputed
	 * strings.
	 */
	public Response.ResponseBuilder toHttpHeaders(Response.ResponseBuilder responseBuilder) {

		if (inclusions != null) {
			responseBuilder.header("X-Representation-Include", inclusionsStr);
		} else {
			if (exclusions != null) {
				responseBuilder.header("X-Representation-Exclude", exclusionsStr);
			}
			
			if (expansions != null) {
				responseBuilder.header("X-Representation-Expand", expansionsStr);
			}
		}
		
		return responseBuilder;
	}
	
	/**
	 * Query-parameter counterpart of toHttpHeaders with the same precedence; UriBuilder.queryParam
	 * appends values, so an existing parameter of the same name is kept.
	 */
	public UriBuilder toQueryParameters(UriBuilder uriBuilder) {
		
		if (inclusions != null) {
			uriBuilder.queryParam("include", inclusionsStr);
		} else {
			if (exclusions != null) {
				uriBuilder.queryParam("exclude", exclusionsStr);
			}
			
			if (expansions != null) {
				uriBuilder.queryParam("expand", expansionsStr);
			}
		}
		
		return uriBuilder;
	}
	
	public String exclusionsToString() {
		return exclusionsStr;
	}
	
	public String expansionsToString() {
		return expansionsStr;
	}
	
	public String inclusionsToString() {
		return inclusionsStr;
	}
	
	public Collection<String> getExclusions() {
		return exclusions;
	}
	
	public Map<String, Object> getExpansions() {
		return expansions;
	}
	
	public Map<String, Object> getInclusions() {
		return inclusions;
	}
	
	/**
	 * Removes this node from its parent's cache first, so the parent will not hand out a pooled
	 * node later; release0 then recycles the whole subtree. The instance must not be used after
	 * this call.
	 */
	public void release() {
		if (parent != null) {
			parent.children.remove(field);
		}
		
		release0();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Field: ");
		sb.append(field);
		sb.append("\r\n");
		sb.append("Exclusions: ");
		sb.append(exclusionsStr);
		sb.append("\r\n");
		sb.append("Expansions: ");
		sb.append(expansionsStr);
		sb.append("\r\n");
		sb.append("Inclusions: ");
		sb.append(inclusionsStr);
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, so equal nodes hash alike; parent is left
		// out of both.
		final int prime = 5;
		int result = 1;
		result = prime * result
				+ getHashCode(exclusions);
		result = prime * result
				+ getHashCode(expansions);
		result = prime * result
				+ getHashCode(inclusions);
		result = prime * result
				+ getHashCode(field);
		result = prime * result
				+ getHashCode(children);
		
		return result;
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (object == null) {
			return false;
		}

		if (!(object instanceof RepresentationConstraints)) {
			return false;
		}

		RepresentationConstraints constraints = (RepresentationConstraints)object;
		
		// Children are compared too, so two nodes with the same maps differ once one has cached
		// nested lookups the other lacks.
		return
			equalCollections(exclusions, constraints.exclusions) &&
			equalMaps(expansions, constraints.expansions) &&
			equalMaps(inclusions, constraints.inclusions) &&
			equalMaps(children, constraints.children) &&
			(field == null ? constraints.field == null : field.equals(constraints.field));
	}
	
	private boolean equalMaps(Map<String, ?> map1, Map<String, ?> map2) {
		return map1 == null ? map2 == null : map1.equals(map2);
	}
	
	private boolean equalCollections(Collection<String> collection1,
			Collection<String> collection2) {
		return collection1 == null ? collection2 == null : collection1
				.equals(collection2);
	}
	
	/**
	 * Common fill step for every public factory. It returns EMPTY when nothing was requested,
	 * otherwise a pooled or new root node with no parent and no children.
	 */
	private static RepresentationConstraints get(Collection<String> exclusions, Map<String, Object> expansions, Map<String, Object> inclusions, String field) {
		if (exclusions == null && expansions == null && inclusions == null) {
			return EMPTY;
		}
		
		RepresentationConstraints constraints = getInstance();
		constraints.exclusions = exclusions;
		constraints.expansions = expansions;
		constraints.inclusions = inclusions;
		
		constraints.exclusionsStr = BasicUtils.constructSimpleConstraintsString(exclusions);
		constraints.inclusionsStr = BasicUtils.constructComplexConstraintsString(inclusions);
		constraints.expansionsStr = BasicUtils.constructComplexConstraintsString(expansions);
		
		constraints.field = field;
		
		return constraints;
	}
	
	/**
	 * With ** in the map the same map is handed down, so a recursive wildcard applies at every
	 * depth; otherwise the field's value is cast to a map and may be null. Example: {**} yields
	 * {**} for any field.
	 */
	private Map<String, Object> getNestedMapForField(Map<String, Object> map, String pField) {
		return (map != null ? (map.containsKey(CONSTRAINT_ALL_RECURSIVE) ? map : (Map<String, Object>)map.get(pField)) : null);
	}
	
	private boolean hasNestedMapForField(Map<String, Object> map, String pField) {
		return map != null ? (map.containsKey(CONSTRAINT_ALL_RECURSIVE) ? true : map.get(pField) != null) : false;
	}
	
	private int getHashCode(Object obj) {
		return obj == null ? 0 : obj.hashCode();
	}
	
	/**
	 * Children are recycled before this node's state is cleared. EMPTY returns after its children,
	 * so it is never pooled. The whole step runs under the pool lock, and once the pool holds 30
	 * nodes further ones are simply dropped.
	 */
	private void release0() {
		synchronized (POOL) {
			for (Map.Entry<String, RepresentationConstraints> entry : children.entrySet()) {
				entry.getValue().release0();
			}
			
			if (this == EMPTY) {
				return;
			}
			
			exclusions = null;
			expansions = null;
			inclusions = null;
			
			exclusionsStr = null;
			expansionsStr = null;
			inclusionsStr = null;
			
			parent = null;
			children.clear();
			
			if (POOL.size() < MAX_SIZE) {
				POOL.addLast(this);
			}
		}
	}
	
	/**
	 * Reuses the most recently released node when one is available, otherwise allocates a new one;
	 * the lock pairs with release0 so two threads never take the same pooled node.
	 */
	private static RepresentationConstraints getInstance() {
		synchronized (POOL) {
			if (POOL.isEmpty()) {
				return new RepresentationConstraints();
			}
			
			return POOL.removeLast();
		}
	}
}
