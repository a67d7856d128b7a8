/*
 * Decides whether a rule, template or module type matches a text filter. A Mapper holds one entity
 * and lists its searchable strings: its UID, its tags, and its name or label. matches reads those
 * strings, clears the mapper's entity, and then looks for the filter as a case-insensitive
 * substring of any of them, so callers must set the entity before each call.
 */
package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.template.Template;
import org.eclipse.smarthome.automation.type.ModuleType;

final class Matcher {

	private Matcher() {
		throw new AssertionError(Matcher.class.getName() + "can not be instantiated.");
	}

	/**
	 * A null filter matches everything. For filter "Temp" and names ["r1", "temperature"], the
	 * lowercase check finds "temp" at index 0 and returns true.
	 */
	static boolean matches(Mapper<?> mapper, String filter) {
		if (filter == null) {
			return true;
		}
		Collection<String> names = mapper.names();
		// The names are already collected, so clearing the entity here does not affect this check;
		// it leaves the mapper empty for its next use.
		mapper.setEntity(null);
		for (String name : names) {
			// The mappers add the UID without a null check, so null entries are skipped here.
			if (name != null && name.toLowerCase().indexOf(filter.toLowerCase()) >= 0) {
				return true;
			}
		}
		return false;
	}

	static Mapper<ModuleType> getMtMapper() {
		return new Mapper<ModuleType>() {

			private ModuleType entity;

			@Override
			public Collection<String> names() {
				// An empty list makes matches return false for any non-null filter.
				if (null == entity) {
					return Collections.emptyList();
				}

				List<String> ret = new ArrayList<>();
				ret.add(entity.getUID());
				if (entity.getTags() != null) {
					ret.addAll(entity.getTags());
				}

				if (entity.getLabel() != null) {
					ret.add(entity.getLabel());
				}

				return ret;
			}

			@Override
			public void setEntity(ModuleType t) {
				entity = t;

			}
		};
	}

	static Mapper<Rule> getRuleMapper() {
		return new Mapper<Rule>() {

			private Rule entity;

			@Override
			public Collection<String> names() {
				if (null == entity) {
					return Collections.emptyList();
				}

				List<String> ret = new ArrayList<>();
				ret.add(entity.getUID());
				if (entity.getTags() != null) {
					ret.addAll(entity.getTags());
				}

				if (entity.getName() != null) {
					ret.add(entity.getName());
				}

				return ret;
			}

			@Override
			public void setEntity(Rule t) {
				entity = t;
			}
		};
	}

	static Mapper<Template> getTemplateMapper() {
		return new Mapper<Template>() {

			private Template entity;

			@Override
			public Collection<String> names() {
				if (null == entity) {
					return Collections.emptyList();
				}

				List<String> ret = new ArrayList<>();
				ret.add(entity.getUID());
				if (entity.getTags() != null) {
					ret.addAll(entity.getTags());
				}

				if (entity.getLabel() != null) {
					ret.add(entity.getLabel());
				}

				return ret;
			}

			@Override
			public void setEntity(Template t) {
				entity = t;
			}
		};
	}

	/**
	 * Each implementation keeps a single mutable entity, so one instance serves one check at a
	 * time.
	 */
	interface Mapper<T> {

		Collection<String> names();

		void setEntity(T entity);
	}

}
