/*
 * Extends Rule so a rule can be written field by field to a stream and rebuilt in place. The copy
 * constructor takes every field from another Rule. writeObject writes uid, name, description,
 * tags, configuration description, configuration, triggers, conditions, actions, template uid and
 * visibility. readObject reads them back in that same order and assigns the inherited fields
 * directly.
 */
package com.zalnoren.mbs.impl.services.automation.storage.util;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.config.core.Configuration;

/**
 * Wrapper for a rule used to support persistence of rules.
 * Implement Externalizable to support the persistence.
 *
 */
public class PersistableRule extends Rule implements Externalizable {
	/**
	 * Tags each stored configuration value: the constant's name is written before the value and
	 * Reader.readValue switches on it, with MULTI marking a list whose elements share one tag.
	 */
	public enum Type {
		TEXT, 
		INTEGER, 
		DECIMAL, 
		BOOLEAN, 
		LONG, 
		SHORT, 
		BYTE, 
		DOUBLE, 
		FLOAT, 
		UNDEFINED, 
		MULTI
	};
	
	public PersistableRule(String uid) {
		super(uid);
	}

	public PersistableRule(Rule rule) {
		super(rule.getUID(), rule.getTriggers(), rule.getConditions(), rule.getActions(), rule.getConfigurationDescriptions(), rule.getConfiguration(), rule.getTemplateUID(), rule.getVisibility());
		setName(rule.getName());
		setTags(rule.getTags());
		setDescription(rule.getDescription());
	}

	public void writeObject(OutputStream oStream) throws Exception {
		PDataStream.writeString(uid, oStream);
		
		PDataStream.writeString(getName(), oStream);
		
		PDataStream.writeString(getDescription(), oStream);
		Writer.writeTags(getTags(), oStream);
		Writer.writeConfigurationDescription(configDescriptions, oStream);
		Writer.writeConfiguration(configuration.getProperties(), oStream);
		Writer.writeTriggers(triggers, oStream);
		Writer.writeConditions(conditions, oStream);
		Writer.writeActions(actions, oStream);
		
		PDataStream.writeString(templateUID, oStream);

		PDataStream.writeString(getVisibility().toString(), oStream);
	}

	public void readObject(InputStream iStream) throws Exception {
		uid = PDataStream.readString(iStream);
		
		setName(PDataStream.readString(iStream));
		
		setDescription(PDataStream.readString(iStream));
		setTags(Reader.readTags(iStream));
		configDescriptions = Reader.readConfigurationDescription(iStream);
		configuration = new Configuration(Reader.readConfiguration(iStream));
		triggers = Reader.readTriggers(iStream);
		conditions = Reader.readConditions(iStream);
		actions = Reader.readActions(iStream);
		templateUID = PDataStream.readString(iStream);
		// The visibility text is passed to Visibility.valueOf, so what writeObject stores must be
		// an exact constant name or the read throws.
		visibility = Visibility.valueOf(PDataStream.readString(iStream));
	}
}
