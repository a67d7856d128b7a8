/*
 * Wraps an automation module type so it can be written to and rebuilt from a stream. The
 * constructor that takes a module type classifies it as action, condition or trigger and records
 * whether it is composite. writeObject writes that kind tag and flag first, then the shared fields
 * and the kind-specific inputs, outputs and children through Writer. The uid-only constructor
 * prepares a read: readObject reads the tag and flag back and passes the stored uid to the
 * matching Reader method, because the uid comes from the constructor rather than from the stream.
 */
package com.zalnoren.mbs.impl.services.automation.storage.util;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.CompositeActionType;
import org.eclipse.smarthome.automation.type.CompositeConditionType;
import org.eclipse.smarthome.automation.type.CompositeTriggerType;
import org.eclipse.smarthome.automation.type.ConditionType;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.TriggerType;

public class PersistableModuleType<T extends ModuleType> implements Externalizable {
	
	/**
	 * These tag strings are written first and compared on read to pick the branch, so changing one
	 * makes data already stored unreadable.
	 */
	public static final String DB_TRIGGER = "trigger.type";
	public static final String DB_CONDITION = "condition.type";
	public static final String DB_ACTION = "action.type";
	
	private T moduleType;
	
	private String type;
	
	private String uid;
	
	private boolean isComposite;
	
	public PersistableModuleType(String uid) {
		this.uid = uid;
	}
	
	public PersistableModuleType(T moduleType) {
		this.moduleType = moduleType;
		
		// The three checks run in turn and each one overwrites type, so an object implementing
		// several kinds ends up as the last match, with trigger winning.
		if (moduleType instanceof ActionType) {
			if (moduleType instanceof CompositeActionType) {
				isComposite = true;
			}

			type = DB_ACTION;
		}
		
		if (moduleType instanceof ConditionType) {
			if (moduleType instanceof CompositeConditionType) {
				isComposite = true;
			}
			
			type = DB_CONDITION;
		}
		
		if (moduleType instanceof TriggerType) {
			if (moduleType instanceof CompositeTriggerType) {
				isComposite = true;
			}
			
			type = DB_TRIGGER;
		}
	}

	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		PDataStream.writeString(type, oStream);
		
		PDataStream.writeBoolean(isComposite, oStream);
		
		Writer.writeModuleType(oStream, moduleType);
		
		// Inputs, outputs and children are written in the order Reader passes them as constructor
		// arguments, which Java evaluates left to right.
		if (type.equals(DB_ACTION)) {
			Writer.writeInputs(((ActionType) moduleType).getInputs(), oStream);
			Writer.writeOutputs(((ActionType) moduleType).getOutputs(), oStream);
			if (isComposite) {
				Writer.writeActions(((CompositeActionType) moduleType).getChildren(), oStream);
			}
		} else if (type.equals(DB_CONDITION)) {
			Writer.writeInputs(((ConditionType) moduleType).getInputs(), oStream);
			if (isComposite) {
				Writer.writeConditions(((CompositeConditionType) moduleType).getChildren(), oStream);
			}
		} else if (type.equals(DB_TRIGGER)) {
			Writer.writeOutputs(((TriggerType) moduleType).getOutputs(), oStream);
			if (isComposite) {
				Writer.writeTriggers(((CompositeTriggerType) moduleType).getChildren(), oStream);
			}
		}
		
	}

	@Override
	public void readObject(InputStream iStream) throws Exception {
		type = PDataStream.readString(iStream);
		isComposite = PDataStream.readBoolean(iStream);
		
		if (type.equals(DB_ACTION)) {
			moduleType = (T) (Reader.readActionType(uid, iStream, isComposite));
		} else if (type.equals(DB_CONDITION)) {
			moduleType = (T) (Reader.readConditionType(uid, iStream, isComposite));
		} else if (type.equals(DB_TRIGGER)) {
			moduleType = (T) (Reader.readTriggerType(uid, iStream, isComposite));
		}
	}
	
	public T getModuleType() {
		return moduleType;
	}
	
}
