/*
 * Holds one template's identifier, name, description, tags, variables, triggers and flow, plus a
 * mutable modifiable flag. Tags and variables pass through TypeUtil.copy and are then wrapped in
 * unmodifiable views, while triggers and flow are stored exactly as passed in. Equality and
 * hashing use only the uid.
 */
package com.zalnoren.mbs.impl.services.automation.core;

import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.Template;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class TemplateImpl implements Template
{
    private final String uid;
    private final String name;
    private final String description;
    private final Set<String> tags;
    private final List<ParameterMetadata> variables;
    private final Set<Instruction> triggers;
    private final List<Instruction> flow;
    /**
     * The only field that is not final, so it can change after construction; it starts false until
     * setModifiable is called.
     */
    private boolean modifiable;

    public TemplateImpl(String uid)
    {
        // Delegates with every other field null; what tags and variables then hold depends on what
        // TypeUtil.copy returns for null.
        this(uid, null, null, null, null, null, null);
    }

    public TemplateImpl(String uid, String name, String description, Set<String> tags, List<ParameterMetadata> variables, Set<Instruction> triggers, List<Instruction> flow)
    {
        this.uid = uid;
        this.name = name;
        this.description = description;
        // Callers cannot mutate tags or variables through the getters, but triggers and flow stay
        // the caller's own collections and remain shared.
        this.tags = Collections.unmodifiableSet(TypeUtil.copy(tags));
        this.variables = Collections.unmodifiableList(TypeUtil.copy(variables));
        this.triggers = triggers;
        this.flow = flow;
    }

    public String getUID()
    {
        return uid;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Set<String> getTags()
    {
        return tags;
    }

    public List<ParameterMetadata> getVariables()
    {
        return variables;
    }

    public Set<Instruction> getTriggers()
    {
        return triggers;
    }

    public List<Instruction> getFlow()
    {
        return flow;
    }

    public boolean isModifiable()
    {
        return modifiable;
    }

    public void setModifiable(boolean modifiable)
    {
        this.modifiable = modifiable;
    }

    /**
     * Two templates with the same uid but different content count as equal, and uid must be
     * non-null here and in equals.
     */
    public int hashCode()
    {
        return uid.hashCode();
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        else if(obj instanceof TemplateImpl)
        {
            return uid.equals(((TemplateImpl)obj).uid);
        }

        return false;
    }
}
