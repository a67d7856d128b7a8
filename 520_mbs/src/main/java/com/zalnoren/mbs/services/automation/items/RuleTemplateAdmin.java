package com.zalnoren.mbs.services.automation.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Operation;

import java.util.Collection;

/**
 * Administration of the automation rule templates (a functional item over the template registry); the locale is
 * given as its text form.
 */
@Item
public interface RuleTemplateAdmin extends FunctionalItem {

	/** The template of this UID, or null if there is none. */
	@Operation
	RuleTemplateInfo get(String uid, String locale);

	/**
	 * Takes the whole RuleTemplateInfo, including the wrapped engine template.
	 */
	@Operation
	void add(RuleTemplateInfo template);

	@Operation
	void update(RuleTemplateInfo template);

	@Operation
	void remove(String uid);

	/**
	 * Templates carrying these tags, given in the locale passed as text.
	 */
	@Operation
	Collection<RuleTemplateInfo> getByTags(String locale, String... tags);

	@Operation
	Collection<RuleTemplateInfo> getAll(String locale);
}
