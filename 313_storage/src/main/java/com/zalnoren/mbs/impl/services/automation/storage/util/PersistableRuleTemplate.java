/*
 * Wraps a rule template so it can be written to and rebuilt from a stream. writeObject stores
 * label, description, visibility, tags, configuration description, triggers, conditions and
 * actions, but not the uid. readObject reads the same sequence into locals and then builds a fresh
 * RuleTemplate with the uid passed to the constructor, so the uid-only constructor serves reading
 * and the template constructor serves writing.
 */
package com.zalnoren.mbs.impl.services.automation.storage.util;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;

/**
 * Wrapper for a rule template used to support persistence of rule templates.
 * Implement Externalizable to support the persistence.
 *
 */
public class PersistableRuleTemplate implements Externalizable {
	private RuleTemplate ruleTemplate;
	/**
	 * Kept outside the stream, so when reading, the caller must supply the same uid that was used
	 * when writing.
	 */
	private final String uid;
	
	public PersistableRuleTemplate(String uid) {
		this.uid = uid;
	}

	public PersistableRuleTemplate(RuleTemplate ruleTemplate) {
		this.ruleTemplate = ruleTemplate;
		uid = ruleTemplate.getUID();
	}

	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		PDataStream.writeString(ruleTemplate.getLabel(), oStream);
		PDataStream.writeString(ruleTemplate.getDescription(), oStream);
		PDataStream.writeString(ruleTemplate.getVisibility().toString(), oStream);
		Writer.writeTags(ruleTemplate.getTags(), oStream);
		Writer.writeConfigurationDescription(ruleTemplate.getConfigurationDescriptions(), oStream);
		Writer.writeTriggers(ruleTemplate.getTriggers(), oStream);
		Writer.writeConditions(ruleTemplate.getConditions(), oStream);
		Writer.writeActions(ruleTemplate.getActions(), oStream);
	}

	@Override
	public void readObject(InputStream iStream) throws Exception {
		String label = PDataStream.readString(iStream);
		String description = PDataStream.readString(iStream);
		String visibility = PDataStream.readString(iStream);
		Set<String> tags = Reader.readTags(iStream);
		List<ConfigDescriptionParameter> configurationDescription = Reader.readConfigurationDescription(iStream);
		List<Trigger> triggers = Reader.readTriggers(iStream);
		List<Condition> conditions = Reader.readConditions(iStream);
		List<Action> actions = Reader.readActions(iStream);
		// Every part is read before construction because the template is built in a single
		// constructor call, and the visibility text must be an exact constant name for valueOf.
		ruleTemplate = new RuleTemplate(uid, label, description, tags, triggers, conditions, actions, configurationDescription, Visibility.valueOf(visibility));
	}

	public RuleTemplate getRuleTemplate() {
		return ruleTemplate;
	}
}
