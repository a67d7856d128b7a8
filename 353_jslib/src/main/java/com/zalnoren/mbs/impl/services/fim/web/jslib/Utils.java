/*
 * Collects the bean metadata reachable from an item's properties and operations into a map keyed
 * by component class name, in one of two modes. The result mode keeps beans that properties and
 * operation return types carry. The creation mode keeps only writable properties and operation
 * parameters and asks the helper for creation metadata. Each bean's fields are visited
 * recursively, and the map doubles as the visited set.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that provides methods used to work with metadata.
 */
public final class Utils {

	private static final String FACTORY_CLASSNAME = FunctionalItemFactory.class.getName();

	/**
	 * Utility class
	 */
	private Utils() {
	}

	static Map<String, BeanMetadata> getBeansMetadata(ItemMetadata md, FunctionalItemHelper helper) {
		final Map<String, BeanMetadata> out = new HashMap<String, BeanMetadata>();
		Utils.filterMetadata(md, false, out, helper);
		return out;
	}

	static Map<String, CreationMetadata> getCreationMetadata(ItemMetadata md, FunctionalItemHelper helper) {
		final Map<String, CreationMetadata> out = new HashMap<String, CreationMetadata>();
		Utils.filterMetadata(md, true, out, helper);
		return out;
	}

	/**
	 * In creation mode an item whose interfaces include FunctionalItemFactory skips its operation
	 * named create, so that operation's parameters are not collected.
	 */
	private static <E extends BeanMetadata> void filterMetadata(ItemMetadata md, boolean creation,
																																											Map<String, E> out, FunctionalItemHelper helper) {
		final boolean isFIFactoryCreationData = creation && md.getInterfaces().contains(FACTORY_CLASSNAME);

		final Map<String, PropertyMetadata> props = md.getProperties();
		if (!props.isEmpty()) {
			for (Map.Entry<String, PropertyMetadata> prop : props.entrySet()) {
				final PropertyMetadata pmd = prop.getValue();
				// Read-only properties have no setter and so cannot take a created value; creation
				// mode skips them.
				if (creation && pmd.getSetter() == null) {
					continue;
				}
				filterMetadata(pmd, creation, out, helper);
			}
		}
		final Map<String, OperationMetadata> ops = md.getOperations();
		for (Map.Entry<String, OperationMetadata> op : ops.entrySet()) {
			if (isFIFactoryCreationData && "create".equals(op.getValue().getName())) {
				continue;
			}
			filterMetadata(op.getValue(), creation, out, helper);
		}
	}

	@SuppressWarnings("unchecked")
	private static void filterMetadata(TypeMetadata md, boolean creation, Map out, FunctionalItemHelper helper) {
		// Only bean types carry field metadata; primitive and other types add nothing.
		if (TypeMetadata.Type.BEAN != md.getType()) {
			return;
		}

		BeanMetadata bmd;
		// In creation mode a null bean is tolerated because the metadata actually used comes from
		// the helper below; in result mode a type without a bean stops here.
		if (creation) {
			bmd = md.getBean();
		} else {
			bmd = md.getBean();
			if (bmd == null) {
				return;
			}
		}

		// The key is the component class, so an array or collection of a bean is recorded under
		// the element bean's class name.
		Class<?> clazz = MetadataUtil.getComponentType(md);
		String className = clazz.getName();
		// Because a bean is put into the map before its fields are visited, a bean that refers to
		// itself directly or through other beans is found here on revisiting, which ends the
		// recursion.
		if (out.containsKey(className)) {
			return;
		}

		if (creation) {
			// When the helper returns null the class is not recorded, and its fields are not
			// visited.
			bmd = helper.getCreationMetadata(clazz);
		}

		if (bmd != null) {
			out.put(className, bmd);

			Map<String, FieldMetadata> fields = bmd.getFields();
			if (fields != null) {
				for (FieldMetadata fmd : fields.values()) {
					filterMetadata(fmd, creation, out, helper);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends BeanMetadata> void filterMetadata(OperationMetadata md, boolean creation,
																																														 Map out, FunctionalItemHelper helper) {
		// Creation mode walks the parameters, the values a caller must build. Result mode walks
		// only the return type, the value a caller receives.
		if (creation) {
			List<TypeMetadata> params = md.getParametersMetadata();
			if (!params.isEmpty()) {
				for (TypeMetadata tmd : params) {
					filterMetadata(tmd, true, out, helper);
				}
			}
		} else {
			TypeMetadata ret = md.getReturnMetadata();
			if (ret != null) {
				filterMetadata(ret, false, out, helper);
			}
		}
	}
}
