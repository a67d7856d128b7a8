package com.zalnoren.mbs.services.automation.items;

import java.util.Collection;

/**
 * Administration of the automation rule templates (a functional item over the template registry); the locale is
 * given as its text form.
 */
public interface RuleTemplateAdmin {

	/** The template of this UID, or null if there is none. */
	RuleTemplateInfo get(String uid, String locale);

	void add(RuleTemplateInfo template);

	void update(RuleTemplateInfo template);

	void remove(String uid);

	Collection<RuleTemplateInfo> getByTags(String locale, String... tags);

	Collection<RuleTemplateInfo> getAll(String locale);
}
