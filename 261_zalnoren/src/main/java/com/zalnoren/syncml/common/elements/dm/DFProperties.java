package com.zalnoren.syncml.common.elements.dm;

import com.zalnoren.syncml.common.elements.Element;
import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

import java.util.Vector;

/**
 * Represents a DFProperties element.
 */
public final class DFProperties implements Element {

    /**
     * This constant may be used as part of the accessType parameter to the
     * constructors or its set method.
     */
    public static final int ACCESS_TYPE_ADD = 0x01;

    /**
     * This constant may be used as part of the accessType parameter to the
     * constructors or its set method.
     */
    public static final int ACCESS_TYPE_COPY = 0x02;

    /**
     * This constant may be used as part of the accessType parameter to the
     * constructors or its set method.
     */
    public static final int ACCESS_TYPE_DELETE = 0x04;

    /**
     * This constant may be used as part of the accessType parameter to the
     * constructors or its set method.
     */
    public static final int ACCESS_TYPE_EXEC = 0x08;

    /**
     * This constant may be used as part of the accessType parameter to the
     * constructors or its set method.
     */
    public static final int ACCESS_TYPE_GET = 0x10;

    /**
     * This constant may be used as part of the accessType parameter to the
     * constructors or its set method.
     */
    public static final int ACCESS_TYPE_REPLACE = 0x20;

    /**
     * This constant may be used as the scope parameter to the constructors or
     * its set method.
     */
    public static final int SCOPE_PERMANENT = 0x01;

    /**
     * This constant may be used as the scope parameter to the constructors or
     * its set method.
     */
    public static final int SCOPE_DYNAMIC = 0x02;

    /**
     * This constant may be used as the caseSense parameter to the constructors
     * or its set method.
     */
    public static final int CASE_SENSE_CS = 0x01;

    /**
     * This constant may be used as the caseSense parameter to the constructors
     * or its set method.
     */
    public static final int CASE_SENSE_CIS = 0x02;

    /**
     * The title, description and default value are optional and are left out of the printed form
     * when null.
     */
    private String dfTitle;
    private String description;
    private String defaultValue;

    /**
     * Bit mask of the ACCESS_TYPE_XXX flags; setAccessType rejects a mask that has none of them
     * set.
     */
    private int accessType;
    /**
     * Always within FORMAT_B64..FORMAT_FLOAT once a public constructor or setDfFormat has run.
     */
    private int dfFormat;
    private Occurrence occurrence;
    /**
     * Holds only SCOPE_PERMANENT or SCOPE_DYNAMIC after setScope, because any other input is
     * folded into SCOPE_DYNAMIC.
     */
    private int scope;
    private int caseSense;
    /**
     * Set only by the DDF-name constructor, so it stays null in objects built with MIME types.
     */
    private String dDFName;

    /**
     * Final and only refilled, never replaced, so callers holding the Vector from getMIME see
     * later changes.
     */
    private final Vector mime = new Vector();

    /**
     * The protected no-arg constructor skips every check, so all int fields start at 0, which no
     * public setter accepts.
     */
    protected DFProperties() {
    }

    /**
     * Creates a DFProperties object<br>
     * 
     * @param accessType
     *            an unordered list of the valid OMA DM commands. This MUST be
     *            representated as a logical OR between ACCESS_TYPE_ADD,
     *            ACCESS_TYPE_COPY, ACCESS_TYPE_DELETE, ACCESS_TYPE_EXEC,
     *            ACCESS_TYPE_GET and ACCESS_TYPE_REPLACE constants.
     *            E.g.: <br>
     *            <code>int access = DFProperties.ACCESS_TYPE_ADD | DFProperties.ACCESS_TYPE_GET</code>
     * @param defaultValue
     *            Optional element used to contain the default value for this
     *            sub tree.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param description
     *            Optional element used to contain a description of the node.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param dfFormat
     *            must be one of the valid data formats.<br>
     *            Constants like FORMAT_B64, FORMAT_BIN and etc. may be
     *            considered by users of the package in order to avoid errors
     * @param occurrence
     *            represents the <code>Occurrence</code> element
     * @param scope
     *            declares the nodes scope. Any value other than
     *            <code>SCOPE_PERMANENT</code> is stored as
     *            <code>SCOPE_DYNAMIC</code>.
     * @param dfTitle
     *            Optional element used to carry a more verbose name or title for
     *            the management object.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param mime
     *            presents valid MIME types for this node. Cannot be null or
     *            empty
     * @param caseSense
     *            defines if the node name is case sensitive. It must be one of
     *            the <code>CASE_SENSE_CS</code> and <code>CASE_SENSE_CIS</code>
     *            constants.
     * 
     */
    public DFProperties(int accessType, String defaultValue, String description, int dfFormat, Occurrence occurrence, int scope, String dfTitle, String[] mime, int caseSense) {
        // Setters run in this order, so the first invalid argument throws and leaves the object
        // partly built.
        setAccessType(accessType);
        this.defaultValue = defaultValue;
        this.description = description;
        setDfFormat(dfFormat);
        this.occurrence = occurrence;
        setScope(scope);
        this.dfTitle = dfTitle;
        // Throws on a null or empty array; in the MIME form at least one type is mandatory and the
        // DDF name stays null.
        setMIME(mime);
        setCaseSense(caseSense);
    }

    /**
     * Creates a DFProperties object<br>
     * 
     * @param accessType
     *            an unordered list of the valid OMA DM commands. This MUST be
     *            representated as a logical OR between ACCESS_TYPE_ADD,
     *            ACCESS_TYPE_COPY, ACCESS_TYPE_DELETE, ACCESS_TYPE_EXEC,
     *            ACCESS_TYPE_GET and ACCESS_TYPE_REPLACE constants.
     *            E.g.: <br>
     *            <code>int access = DFProperties.ACCESS_TYPE_ADD | DFProperties.ACCESS_TYPE_GET</code>
     * @param defaultValue
     *            Optional element used to contain the default value for this
     *            sub tree.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param description
     *            Optional element used to contain a description of the node.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param dfFormat
     *            must be one of the valid data formats.<br>
     *            Constants like FORMAT_B64, FORMAT_BIN and etc. may be
     *            considered by users of the package in order to avoid errors
     * @param occurrence
     *            represents the <code>Occurrence</code> element
     * @param scope
     *            declares the nodes scope. Any value other than
     *            <code>SCOPE_PERMANENT</code> is stored as
     *            <code>SCOPE_DYNAMIC</code>.
     * @param dfTitle
     *            Optional element used to carry a more verbose name or title for
     *            the management object.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param ddfName
     *            the name of the DDF document that describes the format of the
     *            interior node and its direct child nodes. Cannot be null
     * @param caseSense
     *            defines if the node name is case sensitive. It must be one of
     *            the <code>CASE_SENSE_CS</code> and <code>CASE_SENSE_CIS</code>
     *            constants.
     * 
     */
    public DFProperties(int accessType, String defaultValue, String description, int dfFormat, Occurrence occurrence, int scope, String dfTitle, String ddfName, int caseSense) {
        setAccessType(accessType);
        this.defaultValue = defaultValue;
        this.description = description;
        setDfFormat(dfFormat);
        this.occurrence = occurrence;
        setScope(scope);
        this.dfTitle = dfTitle;
        // Throws on null; in the DDF-name form the MIME vector stays empty and is therefore left
        // out of printing.
        setDDFName(ddfName);
        setCaseSense(caseSense);
    }

    /**
     * Returns the name of the DDF document that describes the format of the
     * interior node and its direct child nodes.
     * 
     * @return The name of the ddf document.
     */
    public String getDDFName() {
        return dDFName;
    }

    /**
     * Private, so the DDF name can only be set at construction and never changed afterwards.
     */
    private void setDDFName(String ddfName) {
        if(ddfName == null) {
            throw new IllegalArgumentException("DDFName cannot be null");
        }

        dDFName = ddfName;
    }

    /**
     * The MIME types for this node are returned.
     * 
     * @return The mime object.
     */
    public Vector getMIME() {
        // Returns the live internal Vector; changes made by callers go straight into this object
        // and its printed output.
        return mime;
    }

    /**
     * Private so that the MIME list cannot be reset after construction apart from direct edits to
     * the returned Vector.
     */
    private void setMIME(String[] mime) {
        if(mime == null || mime.length == 0) {
            throw new IllegalArgumentException("MIME cannot be null or empty");
        }

        // Clearing first keeps the copy exact, even if this is called on a Vector that already
        // holds entries.
        this.mime.removeAllElements();

        for(int i = 0, size = mime.length; i < size; i++) {
            this.mime.addElement(mime[i]);
        }
    }

    /**
     * Lists the valid Oma DM commands for a certain interior node.
     * 
     * @return a bit mask of the access commands for the node that can
     *         be compared to the ACCESS_TYPE_ADD, ACCESS_TYPE_COPY,
     *         ACCESS_TYPE_DELETE, ACCESS_TYPE_EXEC, ACCESS_TYPE_GET and
     *         ACCESS_TYPE_REPLACE constants
     */
    public int getAccessType() {
        return accessType;
    }

    /**
     * Sets the valid Oma DM commands for a certain interior node.
     * 
     * @param accessType
     *            an unordered list of valid OMA DM commands. They should be
     *            represented as logical OR of ACCESS_TYPE_ADD,
     *            ACCESS_TYPE_COPY, ACCESS_TYPE_DELETE, ACCESS_TYPE_EXEC,
     *            ACCESS_TYPE_GET and ACCESS_TYPE_REPLACE constants.
     *            E.g.: <br>
     *            <code>int access = DFProperties.ACCESS_TYPE_ADD | DFProperties.ACCESS_TYPE_GET</code>
     * @throws IllegalArgumentException
     *             if the accessType parameter contains none of the
     *             ACCESS_TYPE_XXX flags specified by this class
     */
    public void setAccessType(int accessType) {
        // A mask passes if any known flag is set, and unknown higher bits are kept. For example,
        // 0x41 is accepted and stored as it is, while 0x40 alone is rejected.
        if(((accessType & DFProperties.ACCESS_TYPE_ADD) == 0) && ((accessType & DFProperties.ACCESS_TYPE_COPY) == 0) && ((accessType & DFProperties.ACCESS_TYPE_DELETE) == 0)
                && ((accessType & DFProperties.ACCESS_TYPE_EXEC) == 0) && ((accessType & DFProperties.ACCESS_TYPE_GET) == 0) && ((accessType & DFProperties.ACCESS_TYPE_REPLACE) == 0)) {
            throw new IllegalArgumentException("accessType MUST be an unordered list of the valid OMA DM commands");
        }

        this.accessType = accessType;
    }

    /**
     * Presents the valid data format of the node.
     * 
     * @return the data format of the data of the management tree node. This
     *         method can return values that are equal to the
     *         <code>MgmtTree.FORMAT_XXX</code> constants (FORMAT_B64,
     *         FORMAT_BIN and etc.).
     */
    public int getDfFormat() {
        return dfFormat;
    }

    /**
     * Sets the valid data format of the node.
     * 
     * @param dfFormat
     *            the data format of the data of the management tree node.
     *            Constants like FORMAT_B64, FORMAT_BIN and etc. may be
     *            considered
     * @throws IllegalArgumentException
     *             if the dfFormat parameter is different from the
     *             <code>MgmtTree.FORMAT_XXX</code> constants
     */
    public void setDfFormat(int dfFormat) {
        // Range check that relies on the FORMAT_XXX constants being contiguous from 0x01 to 0x0b,
        // so 0 and 12 are rejected.
        if(dfFormat < MgmtTree.FORMAT_B64 || dfFormat > MgmtTree.FORMAT_FLOAT) {
            throw new IllegalArgumentException("DFFormat MUST be one of the valid data formats");
        }

        this.dfFormat = dfFormat;
    }

    /**
     * Represents the number of occurrences of a node.
     * 
     * @return the occurrence specification of the defined Node
     */
    public Occurrence getOccurrence() {
        return occurrence;
    }

    /**
     * Sets the number of occurrences of a node.
     * 
     * @param occurrence
     *            the occurrence specification of the defined Node
     */
    public void setOccurrence(Occurrence occurrence) {
        this.occurrence = occurrence;
    }

    /**
     * Represents the nodes scope which can be permanent or dynamic.
     * 
     * @return the scope of the nodes as one of the constant specified by this
     *         class
     */
    public int getScope() {
        return scope;
    }

    /**
     * Sets the nodes scope which can be permanent or dynamic.
     * 
     * @param scope
     *            the scope of the nodes, expressed by the constants
     *            SCOPE_PERMANENT AND SCOPE_DYNAMIC defined in this class
     */
    public void setScope(int scope) {
        // Folds every value except SCOPE_PERMANENT into SCOPE_DYNAMIC. For example, 0 and 7 both
        // become 0x02, so this setter never throws.
        this.scope = scope != DFProperties.SCOPE_PERMANENT ? DFProperties.SCOPE_DYNAMIC : DFProperties.SCOPE_PERMANENT;
    }

    /**
     * Returns how the node name is case sensitive. It may be case sensitive or
     * case insensitive.
     * 
     * @return the CaseSense specified element of the Node as one of the
     *         constants CASE_SENSE_CS, CASE_SENSE_CIS
     */
    public int getCaseSense() {
        return caseSense;
    }

    /**
     * Sets how the node name is case sensitive. It may be case sensitive or case
     * insensitive.
     * 
     * @param caseSense
     *            the CaseSense specified element of the Node as one of the
     *            constants CASE_SENSE_CS, CASE_SENSE_CIS
     * @throws IllegalArgumentException
     *             if the caseSense is different from the constants specified by
     *             this class
     */
    public void setCaseSense(int caseSense) {
        // Only exact matches are accepted, because CS and CIS are alternatives and not combinable
        // flags; 0x03 is rejected.
        if(caseSense != DFProperties.CASE_SENSE_CS && caseSense != DFProperties.CASE_SENSE_CIS) {
            throw new IllegalArgumentException("illegal CaseSense type");
        }

        this.caseSense = caseSense;
    }

    /**
     * Returns the default value for this sub tree. May be null if not
     * specified.
     * 
     * @return default value configured for this node.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the default value for this sub tree.
     * 
     * @param string
     *            the default value configured for the interior node.
     */
    public void setDefaultValue(String string) {
        defaultValue = string;
    }

    /**
     * Provides a text description of what the node actually is.<br>
     * 
     * @return the description of the interior node or null if it is not
     *         specified
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets a text description of what the node actually is.<br>
     * 
     * @param description
     *            the description of the interior node
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the title of the node.
     * 
     * @return the title of the node or null if it is not specified
     */
    public String getDfTitle() {
        return dfTitle;
    }

    /**
     * Sets the title of the node.
     * 
     * @param dfTitle
     *            the title of the node
     */
    public void setDfTitle(String dfTitle) {
        this.dfTitle = dfTitle;
    }

    /**
     * Builds the fields in a fixed order; mandatory int fields are always written and optional
     * ones only when non-null.
     */
    StringBuffer printFields(StringBuffer buf) {

        PrintUtils.printField("AccessType", String.valueOf(accessType), buf);
        PrintUtils.printField("CaseSense", String.valueOf(caseSense), buf);

        // When present, the DDF name is written here and again after DFFormat below, so it appears
        // twice in the output.
        if(dDFName != null) {
            PrintUtils.printField("DDFName", dDFName, buf);
        }
        if(defaultValue != null) {
            PrintUtils.printField("DefaultValue", defaultValue, buf);
        }
        if(description != null) {
            PrintUtils.printField("Description", description, buf);
        }
        PrintUtils.printField("DFFormat", String.valueOf(dfFormat), buf);
        if(dDFName != null) {
            PrintUtils.printField("DDFName", dDFName, buf);
        }
        if(dfTitle != null) {
            PrintUtils.printField("DFtitle", dfTitle, buf);
        }
        // The MIME list is written only when non-empty, which is always the case for the DDF-name
        // form.
        if(mime != null && !mime.isEmpty()) {
            PrintUtils.printItems("Mime", mime, buf);
        }
        if(occurrence != null) {
            PrintUtils.printField(occurrence, buf);
        }
        PrintUtils.printField("Scope", String.valueOf(scope), buf);

        return buf;
    }

    @Override
    public String toString() {
        return PrintUtils.print("DFProperties", printFields(new StringBuffer()));
    }
}
