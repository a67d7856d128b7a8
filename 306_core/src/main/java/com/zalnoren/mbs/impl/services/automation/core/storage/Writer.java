/*
 * Serializes automation tags, parameter metadata, instructions and their input bindings to a
 * stream through PDataStream. Each list is written as an int count followed by its entries.
 * writeInstructions calls writeBindings for each instruction, so an instruction's bindings are
 * nested inside its record. The order of the writes is the stream layout, so a reader must consume
 * the fields in exactly this order. Mandatory ids and enum names go through writeUTF, while values
 * that may be absent are handed to writeString.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Util for writing instructions and templates in a data output stream.
 *
 */
public final class Writer {
    private Writer() {
    }

    public static void writeTags(Set<String> tags, OutputStream oStream) throws IOException {
        // A null set and an empty set both produce a count of 0, so a reader cannot tell them
        // apart.
        if (tags==null || tags.isEmpty()) { // write empty tags
            PDataStream.writeInt(0, oStream);
        } else {
            PDataStream.writeInt(tags.size(), oStream);
            for (String tag : tags) {
                PDataStream.writeUTF(tag, oStream);
            }
        }
    }

    public static void writeVariables(List<ParameterMetadata> variables, OutputStream oStream) throws IOException {
        // The list is used without a null check, so callers must pass a non-null list; an empty
        // list writes only the count 0.
        int size = variables.size();
        // Serialize the variables
        PDataStream.writeInt(size, oStream);
        for (ParameterMetadata parameterType : variables) {
            //id
            PDataStream.writeUTF(parameterType.getId(), oStream);
            //metadata type
            PDataStream.writeUTF(parameterType.getType().name(), oStream);
            //metadata classes
            List<String> classes = parameterType.getClasses();
            // The class list is also used without a null check, and its count comes before the
            // class names so a reader knows how many to read.
            PDataStream.writeInt(classes.size(), oStream);
            for (String className : classes) {
                PDataStream.writeUTF(className, oStream);
            }
            //namespace
            PDataStream.writeString(parameterType.getNamespace(), oStream);
            //min
            String min = parameterType.getMin() != null ? parameterType.getMin().toString(): null;
            // Numeric bounds are written as their toString form, so a minimum of 5 is stored as
            // "5". An absent bound is passed on as null.
            PDataStream.writeString(min, oStream);
            //max
            String max = parameterType.getMax() != null ? parameterType.getMax().toString(): null;
            PDataStream.writeString(max, oStream);
            //step
            String step = parameterType.getStep() != null ? parameterType.getStep().toString(): null;
            PDataStream.writeString(step, oStream);
            //pattern
            PDataStream.writeString(parameterType.getPattern(), oStream);
            //required
            PDataStream.writeBoolean(parameterType.isRequired(), oStream);
            //context
            PDataStream.writeString(parameterType.getContext(), oStream);
            //name
            PDataStream.writeString(parameterType.getName(), oStream);
            //description
            PDataStream.writeString(parameterType.getDescription(), oStream);
            //options
            List<String> opt = parameterType.getOptions();
            // Absent options are marked with -1 rather than 0, unlike the other counts. For
            // example, a null or empty options list writes -1 and no entries.
            if (opt == null || opt.isEmpty()) {
                PDataStream.writeInt(-1, oStream);
            } else {
                PDataStream.writeInt(opt.size(), oStream);
                for (String option : opt) {
                    PDataStream.writeUTF(option, oStream);
                }
            }
        }
    }

    public static void writeInstructions(Collection<Instruction> instructions, OutputStream oStream)
                                                                                    throws IOException {
        // Serialize the instructions
        int size = instructions !=null ? instructions.size() : 0;
        // A null collection is written as count 0. The size check skips the loop, so the
        // instructions are never read in that case.
        PDataStream.writeInt(size, oStream);
        if (size > 0) {
            for (Instruction instruction : instructions) {
                //id 
                PDataStream.writeUTF(instruction.getId(), oStream);
                //handler UID.
                PDataStream.writeUTF(instruction.getHandlerUID(), oStream);
                //name 
                PDataStream.writeString(instruction.getName(), oStream);
                //description
                PDataStream.writeString(instruction.getDescription(), oStream);
                //the input bindings
                writeBindings(instruction.getBindings(), oStream);

            }
        }
    }
    
    /**
     * Each binding is written as id, type enum name, then source. A null or empty set writes only
     * the count 0.
     */
    public static void writeBindings(Set<InputBinding> bindings, OutputStream oStream) throws IOException {
        // Serialize the bindings
        int size = bindings != null ? bindings.size() : 0;
        PDataStream.writeInt(size, oStream);
        if (size > 0) {
            for (InputBinding binding : bindings) {
                //input id
                PDataStream.writeUTF(binding.getId(), oStream);
                //type
                PDataStream.writeUTF(binding.getType().name(), oStream);
                //source
                PDataStream.writeString(binding.getSource(), oStream);
            }
        }
    }
}
