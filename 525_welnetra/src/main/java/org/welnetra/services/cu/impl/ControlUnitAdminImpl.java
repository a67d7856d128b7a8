package org.welnetra.services.cu.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * The control unit admin: gathers the control unit factories (service property mbs.control.type
 * naming the type they serve; several may serve one type) and the managed control units (each one
 * unit, known by its own type and id) registered as services, gives each this admin as its
 * callback, and passes the callers' requests on to the unit or the factories of the type asked for.
 */
@Component(service = ControlUnitAdmin.class, immediate = true)
public class ControlUnitAdminImpl implements ControlUnitAdmin, CUAdminCallback {

	/**
	 * Factories of each type in bind order. The lists are copy-on-write, so a request iterating
	 * one sees a snapshot while binds and unbinds go on.
	 */
	private final Map<String, List<ControlUnitFactory>> factories = new ConcurrentHashMap<String, List<ControlUnitFactory>>();

	private final List<ManagedControlUnit> units = new CopyOnWriteArrayList<ManagedControlUnit>();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void bindFactory(ControlUnitFactory factory, Map<String, Object> properties) {
		// A factory without mbs.control.type is ignored: it is never listed and never given the
		// callback.
		Object type = properties.get("mbs.control.type");
		if (type != null) {
			List<ControlUnitFactory> list = factories.get(type.toString());
			if (list == null) {
				list = new CopyOnWriteArrayList<ControlUnitFactory>();
				// If another bind stored a list first, that list is used, so no factory is lost.
				List<ControlUnitFactory> old = factories.putIfAbsent(type.toString(), list);
				list = old != null ? old : list;
			}
			list.add(factory);
			factory.setControlUnitCallback(this);
		}
	}

	void unbindFactory(ControlUnitFactory factory, Map<String, Object> properties) {
		Object type = properties.get("mbs.control.type");
		List<ControlUnitFactory> list = type != null ? factories.get(type.toString()) : null;
		if (list != null) {
			// An emptied list stays in the map; getControlUnitTypes and factories(...) treat an
			// empty list as no type.
			list.remove(factory);
		}
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void bindUnit(ManagedControlUnit unit) {
		units.add(unit);
		unit.setControlUnitCallback(this);
	}

	void unbindUnit(ManagedControlUnit unit) {
		units.remove(unit);
	}

	public String[] getControlUnitTypes() {
		// The TreeSet sorts the types and drops duplicates between factories and managed units.
		Set<String> types = new TreeSet<String>();
		for (Map.Entry<String, List<ControlUnitFactory>> e : factories.entrySet()) {
			if (!e.getValue().isEmpty()) {
				types.add(e.getKey());
			}
		}
		for (ManagedControlUnit unit : units) {
			types.add(unit.getType());
		}
		return types.toArray(new String[types.size()]);
	}

	/**
	 * A null finder lists all units of the type; any other finder goes to the factories of the type
	 * in turn, up to the first that answers.
	 */
	public String[] findControlUnits(String controlUnitType, String finderId, Object arguments) {
		List<String> ids = new ArrayList<String>();
		try {
			// With a null finder an unknown type yields no factories here; the type is judged only
			// after the managed units are counted.
			for (ControlUnitFactory factory : factories(controlUnitType, finderId == null)) {
				String[] found = finderId == null ? factory.listControlUnits() : factory.findControlUnits(finderId, arguments);
				// The first factory whose finder returns non-null answers alone, even with an
				// empty array; null passes the call on to the next.
				if (finderId != null && found != null) {
					return found;
				}
				for (int i = 0; found != null && i < found.length; i++) {
					ids.add(found[i]);
				}
			}
		} catch (Exception e) {
			throw failure(e);
		}
		if (finderId != null) {
			// No factory answered the finder; managed units are not searched by finders.
			return null;
		}
		for (ManagedControlUnit unit : units) {
			if (controlUnitType.equals(unit.getType())) {
				ids.add(unit.getId());
			}
		}
		// The type is unknown only when neither factories nor managed units have it; a known type
		// without units gives an empty array.
		if (ids.isEmpty() && factories(controlUnitType, true).isEmpty()) {
			throw new IllegalArgumentException("Unknown control unit type: " + controlUnitType);
		}
		return ids.toArray(new String[ids.size()]);
	}

	/** Goes to the factories of the type in turn, up to the first that makes the unit. */
	public String createControlUnit(String controlUnitType, String constructorId, Object arguments) {
		try {
			for (ControlUnitFactory factory : factories(controlUnitType, false)) {
				String id = factory.createControlUnit(constructorId, arguments);
				if (id != null) {
					return id;
				}
			}
			// Every factory returned null, and so does this call.
			return null;
		} catch (Exception e) {
			throw failure(e);
		}
	}

	/**
	 * Only factories destroy units; a managed unit of that type and id is not looked at.
	 */
	public void destroyControlUnit(String controlUnitType, String controlUnitId) {
		try {
			factory(controlUnitType, controlUnitId).destroyControlUnit(controlUnitId);
		} catch (Exception e) {
			throw failure(e);
		}
	}

	public Object invokeAction(String controlUnitType, String controlUnitId, String actionId, Object arguments) {
		// Type and id must not be null, as unit(...) calls equals on them. A managed unit with
		// that type and id is used before any factory.
		ManagedControlUnit unit = unit(controlUnitType, controlUnitId);
		try {
			return unit != null ? unit.invokeAction(actionId, arguments)
					: factory(controlUnitType, controlUnitId).invokeAction(controlUnitId, actionId, arguments);
		} catch (Exception e) {
			throw failure(e);
		}
	}

	public Object queryStateVariable(String controlUnitType, String controlUnitId, String stateVariableId) {
		ManagedControlUnit unit = unit(controlUnitType, controlUnitId);
		// Not wrapped: none of these calls throws a checked exception, so failures reach the
		// caller as thrown.
		return unit != null ? unit.queryStateVariable(stateVariableId)
				: factory(controlUnitType, controlUnitId).queryStateVariable(controlUnitId, stateVariableId);
	}

	// The callback: no caller of the admin reads control unit events, so they end here.

	public void controlUnitEvent(int eventType, String controlUnitType, String controlUnitID) {
	}

	public void stateVariableChanged(String controlUnitType, String controlUnitID, String stateVariableID, Object value) {
	}

	public void stateVariableChanged(String controlUnitType, String controlUnitID, String stateVariableID, Object value,
			Long timestamp) {
	}

	public void hierarchyChanged(int eventType, String childControlUnitType, String childControlUnitID,
			String parentControlUnitType, String parentControlUnitID) {
	}

	private ManagedControlUnit unit(String type, String id) {
		for (ManagedControlUnit unit : units) {
			if (type.equals(unit.getType()) && id.equals(unit.getId())) {
				return unit;
			}
		}
		return null;
	}

	/** The factories of the type; none is an unknown type unless mayBeNone. */
	private List<ControlUnitFactory> factories(String type, boolean mayBeNone) {
		List<ControlUnitFactory> list = factories.get(type);
		if (list == null || list.isEmpty()) {
			if (mayBeNone) {
				return new ArrayList<ControlUnitFactory>();
			}
			throw new IllegalArgumentException("Unknown control unit type: " + type);
		}
		return list;
	}

	/** The factory of the type that holds the unit, or else the first factory of the type. */
	private ControlUnitFactory factory(String type, String id) {
		List<ControlUnitFactory> list = factories(type, false);
		for (ControlUnitFactory factory : list) {
			if (factory.getControlUnit(id) != null) {
				return factory;
			}
		}
		// No factory holds the id, so the call goes to the first factory of the type anyway.
		return list.get(0);
	}

	/** A checked failure of a unit or factory, passed on unchecked with its message. */
	private static RuntimeException failure(Exception e) {
		// Unchecked exceptions pass through unchanged, so the IllegalArgumentException of an
		// unknown type keeps its type.
		return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
	}
}
