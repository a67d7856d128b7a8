/*
 * Converts a TemplateImpl to and from DB records. Reading supports two layouts, picked by the
 * version passed to the constructor: the older "1.0.0" layout and the current one. Writing always
 * produces the current layout, in the same order the current reader expects. The read-side
 * constructor carries the UID and version, while the write-side one wraps an existing template.
 * Every template built by readObject is marked modifiable.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.impl.services.automation.core.TemplateImpl;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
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
 * Byte Format com.zalnoren.mbs.services.automation.ParameterMetadata variables [List] <br>
 * UTF name <br>
 * UTF description <br>
 * Byte Format Set<String> tags <br>
 */
public class PersistableTemplate implements Externalizable {

    private String uid;
    private String version;
    private TemplateImpl template;

    /**
     * Read-side constructor: version must be non-null, since readObject calls equals on it.
     */
    public PersistableTemplate(String uid, String version) {
        this.uid = uid;
        this.version = version;
    }

    /**
     * Write-side constructor: uid and version stay null, so calling readObject on this instance
     * throws NullPointerException.
     */
    public PersistableTemplate(TemplateImpl ruleTemplate) {
        this.template = ruleTemplate;
    }

    @Override
    public void writeObject(OutputStream oStream) throws Exception {
        // Triggers, flow, variables, name, description, tags: this order must match the
        // current-layout branch of readObject.
        Writer.writeInstructions(template.getTriggers(), oStream);
        Writer.writeInstructions(template.getFlow(), oStream);
        Writer.writeVariables(template.getVariables(), oStream);
        PDataStream.writeString(template.getName(), oStream);
        PDataStream.writeString(template.getDescription(), oStream);
        Writer.writeTags(template.getTags(), oStream);
    }

    @Override
    public void readObject(InputStream iStream) throws Exception {
        String name = null;
        String description = null;
        Set<String> tags = null;
        List<ParameterMetadata> variablesMetadata = null;
        Set<Instruction> triggers = null;
        List<Instruction> flow = null;

        // Only the exact string "1.0.0" selects the older layout; any other version is read as the
        // current one.
        if (version.equals(AutomationBackupProvider.ESH_DATA_VERSION)) {
            // ESH storage file
            name = PDataStream.readString(iStream);
            description = PDataStream.readString(iStream);
            // The third string of the older layout is read only to skip it.
            PDataStream.readString(iStream);
            tags = ReaderESH.readTags(iStream);
            variablesMetadata = ReaderESH.readVariablesMetadata(iStream);
            triggers = ReaderESH.readTriggers(iStream);
            flow = ReaderESH.readModules(iStream);
            // The older layout holds two module lists, which are joined into a single flow.
            flow.addAll(ReaderESH.readModules(iStream));
        } else {
            // Triggers are kept in a set, so their stored order is not preserved.
            triggers = new HashSet<Instruction>(Reader.readInstructions(iStream));
            flow = Reader.readInstructions(iStream);
            variablesMetadata = Reader.readVariablesMetadata(iStream);
            name = PDataStream.readString(iStream);
            description = PDataStream.readString(iStream);
            tags = Reader.readTags(iStream);
        }
        this.template = new TemplateImpl(uid, name, description, tags, variablesMetadata, triggers, flow);
        this.template.setModifiable(true);
    }

    /**
     * Null on a read-side instance until readObject has run.
     */
    public TemplateImpl getTemplate() {
        return template;
    }
}
