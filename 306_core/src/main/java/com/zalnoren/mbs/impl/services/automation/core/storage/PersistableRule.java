/*
 * Converts a RuleImpl to and from the current DB record layout described in the class comment. The
 * rule's UID is not part of the record, so a reader gets it from the constructor. One constructor
 * prepares an instance for reading and the other wraps an existing rule for writing, and both
 * paths leave the rule modifiable.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.impl.services.automation.core.RuleImpl;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Format: <br>
 * Byte Format com.zalnoren.mbs.services.automation.Instruction triggers [List] <br>
 * Byte Format com.zalnoren.mbs.services.automation.Instruction modules [List] <br>
 * UTF name <br>
 * UTF description <br>
 * Byte Format Set<String> tags <br>
 */
public class PersistableRule implements Externalizable {

    private String uid;
    private RuleImpl rule;

    /**
     * Read-side constructor: rule stays null until readObject has filled it.
     */
    public PersistableRule(String uid) {
        this.uid = uid;
    }

    /**
     * Write-side constructor: uid stays null, and the caller's rule object itself is switched to
     * modifiable.
     */
    public PersistableRule(RuleImpl rule) {
        this.rule = rule;
        rule.setModifiable(true);
    }

    public RuleImpl getRule() {
        return rule;
    }

    @Override
    public void writeObject(OutputStream oStream) throws Exception {
        // The write order must match readObject exactly, because the fields carry no names or
        // tags.
        Writer.writeInstructions(rule.getTriggers(), oStream);
        Writer.writeInstructions(rule.getFlow(), oStream);
        PDataStream.writeString(rule.getName(), oStream);
        PDataStream.writeString(rule.getDescription(), oStream);
        Writer.writeTags(rule.getTags(), oStream);
    }

    @Override
    public void readObject(InputStream iStream) throws Exception {
        // Triggers are stored as a list but kept as a set, so their order is lost and duplicates
        // collapse.
        Set<Instruction> triggers = new HashSet<Instruction>(Reader.readInstructions(iStream));
        List<Instruction> flow = Reader.readInstructions(iStream);
        String name = PDataStream.readString(iStream);
        String description = PDataStream.readString(iStream);
        Set<String> tags = Reader.readTags(iStream);
        rule = new RuleImpl(uid, name, description, tags, triggers, flow);
        rule.setModifiable(true);
    }
}
