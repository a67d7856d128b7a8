/*
 * Parses a line-based text format in which a line starting with "#KEY: " opens a property and the
 * following lines without "#" continue its value. Each value is kept in its own field and also
 * joined into one brace-wrapped string of key: "value" pairs. ID and TYPE lines set id and type
 * directly and never enter that string. create and delete then switch on dataType to look up,
 * create or update a function, identity group or identity through PolicyAdmin. The int-only
 * constructor leaves every field null, including encoded, so callers set the package-private
 * fields themselves.
 */
package com.zalnoren.mbs.impl.services.policyadmin.loader;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

class EncodedData {

    private static final String ID = "#ID: ";

    private static final String TYPE = "#TYPE: ";

    private static final String NAME = "#NAME: ";

    private static final String DESCR = "#DESCR: ";

    private static final String MEMBERS = "#MEMBERS: ";

    private static final String FILTER = "#FILTER: ";

    private static final String PERMS = "#PERMS: ";

    private static final String CONDS = "#CONDS: ";

    private static final String SIGNERS = "#SIGNERS: ";

    private static final String PARAMS = "#PARAMS: ";

    /**
     * Any line with this prefix ends the value being collected, even when it matches no known
     * header; such unmatched lines are then dropped.
     */
    private static final String COMMENT = "#";

    // keys
    private static final String NAME_KEY = "name: \"";

    private static final String DESCR_KEY = "description: \"";

    private static final String MEMBERS_KEY = "members: \"";

    private static final String FILTER_KEY = "filter: \"";

    private static final String PERMS_KEY = "perms: \"";

    private static final String CONDS_KEY = "conditions: \"";

    private static final String SIGNERS_KEY = "signers: \"";

    private static final String PARAMS_KEY = "parameters: \"";

    // keys - end

    String id;

    String type;

    String name;

    String descr;

    String members;

    String filter;

    String perms;

    String condtitions;

    String signers;

    String params;

    /**
     * Built only by the stream constructor, e.g. {name: "a",perms: "x"}; it holds only the keys
     * seen, in file order, and is passed unchanged to PolicyAdmin.
     */
    String encoded;

    static final int TYPE_FUNCTION = 0;

    static final int TYPE_GROUP = 1;

    static final int TYPE_ID = 2;

    /**
     * Chooses the branch in create and delete; any value other than the three constants makes both
     * return null.
     */
    final int dataType;

    EncodedData(int dataType) {
        this.dataType = dataType;
    }

    EncodedData(InputStream is, int dataType) throws IOException {
        this.dataType = dataType;
        // Reads the whole stream into memory at once, using the platform default charset.
        List<String> lines = IOUtils.readLines(is);
        StringBuilder sb = new StringBuilder("{");
        StringBuilder sbVal = new StringBuilder();
        String key = null;

        Iterator<String> i = lines.iterator();
        while (i.hasNext()) {
            String line = i.next();
            // Example: the lines "#NAME: a", "b", "#PERMS: x" give name the value "ab", because
            // the "#PERMS" line flushes the name value before the perms value starts.
            if (line.startsWith(COMMENT)) {
                // comment or key separator
                if (key != null) {
                    // The previous key is flushed before the header is examined, so sbVal can be
                    // reused for the new key.
                    processKey(sb, sbVal, key);
                    key = null;
                    sbVal.setLength(0); // clear the StringBuilder
                }

                if (line.startsWith(ID)) {
                    id = line.substring(ID.length()).trim();
                } else if (line.startsWith(TYPE)) {
                    type = line.substring(TYPE.length()).trim();
                } else if (line.startsWith(NAME)) {
                    sbVal.append(line.substring(NAME.length()).trim());
                    key = NAME_KEY;
                } else if (line.startsWith(DESCR)) {
                    sbVal.append(line.substring(DESCR.length()).trim());
                    key = DESCR_KEY;
                } else if (line.startsWith(MEMBERS)) {
                    sbVal.append(line.substring(MEMBERS.length()).trim());
                    key = MEMBERS_KEY;
                } else if (line.startsWith(FILTER)) {
                    sbVal.append(line.substring(FILTER.length()).trim());
                    key = FILTER_KEY;
                } else if (line.startsWith(PERMS)) {
                    sbVal.append(line.substring(PERMS.length()).trim());
                    key = PERMS_KEY;
                } else if (line.startsWith(CONDS)) {
                    sbVal.append(line.substring(CONDS.length()).trim());
                    key = CONDS_KEY;
                } else if (line.startsWith(SIGNERS)) {
                    sbVal.append(line.substring(SIGNERS.length()).trim());
                    key = SIGNERS_KEY;
                } else if (line.startsWith(PARAMS)) {
                    sbVal.append(line.substring(PARAMS.length()).trim());
                    key = PARAMS_KEY;
                }
                // else, do not append comment
            } else {
                // Continuation lines are trimmed and appended with no separator, so line breaks
                // inside a value disappear.
                sbVal.append(line.trim());
            }
        }

        // process the last key
        if (key != null) {
            processKey(sb, sbVal, key);
        }

        // finish the encoded config
        // last key will have an additional ','
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setCharAt(sb.length() - 1, '}');
        } else { // no keys at all
            sb.append('}');
        }

        encoded = sb.toString();

    }

    /**
     * Comparing with == works because the constructor only ever passes the key constants
     * themselves. encode escapes sbVal in place before toString runs, so the stored field keeps
     * the same backslash-escaped quotes as encoded.
     */
    void processKey(StringBuilder sb, StringBuilder sbVal, String key) {
        sb.append(key);
        sb.append(encode(sbVal));
        sb.append("\",");
        if (key == NAME_KEY) {
            name = sbVal.toString();
        } else if (key == DESCR_KEY) {
            descr = sbVal.toString();
        } else if (key == MEMBERS_KEY) {
            members = sbVal.toString();
        } else if (key == FILTER_KEY) {
            filter = sbVal.toString();
        } else if (key == PERMS_KEY) {
            perms = sbVal.toString();
        } else if (key == CONDS_KEY) {
            condtitions = sbVal.toString();
        } else if (key == SIGNERS_KEY) {
            signers = sbVal.toString();
        } else if (key == PARAMS_KEY) {
            params = sbVal.toString();
        }
    }

    /**
     * Escapes quotes inside the builder itself and returns that same builder. Example: a"b"c
     * becomes a\"b\"c. After each insert, i++ skips the quote that was just shifted right, so it
     * is not escaped twice. A quote at the first or last position, or any value shorter than three
     * characters, is left unchanged.
     */
    StringBuilder encode(StringBuilder sb) {

        // the first and the last character are left unescaped
        for (int i = 1; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == '"') {
                sb.insert(i, '\\');
                i++;
            }
        }

        return sb;

    }

    /**
     * Both values are needed because create and delete look up every object by id and type.
     */
    boolean isValid() {
        return id != null && type != null;
    }

    /**
     * Functions are upserted with encoded. An existing group or identity is returned unchanged,
     * and encoded is used only when creating a new one.
     */
    Object create(PolicyAdmin policyAdmin) throws PolicyException {
        switch (dataType) {

            case TYPE_FUNCTION:
                Function function = policyAdmin.getFunction(id, type);
                if (function != null) {
                    policyAdmin.updateFunction(function, encoded);
                } else {
                    function = policyAdmin.createFunction(id, type, encoded);
                }
                return function;

            case TYPE_GROUP:
                Identity group = policyAdmin.getIdentity(id, type);
                return null != group ? group : policyAdmin.createIdentityGroup(id, type, encoded);

            case TYPE_ID:
                Identity identity = policyAdmin.getIdentity(id, type);
                return null != identity ? identity : policyAdmin.createIdentity(id, type, encoded);

            default:
                return null;
        }

    }

    /**
     * Nothing is removed: a found function or identity is updated with null content and returned,
     * and null is returned when nothing is found.
     */
    Object delete(PolicyAdmin policyAdmin) throws PolicyException {
        switch (dataType) {

            case TYPE_FUNCTION:
                Function function = policyAdmin.getFunction(id, type);
                if (function != null) {
                    policyAdmin.updateFunction(function, null);
                }
                return function;

            case TYPE_GROUP:
            case TYPE_ID:
                Identity identity = policyAdmin.getIdentity(id, type);
                if (identity != null) {
                    policyAdmin.updateIdentity(identity, null);
                }
                return identity;

            default:
                return null;
        }
    }

    /**
     * Optional fields appear only when they are non-null, while id, type, name and descr are
     * always printed, even as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EncodedData [dataType=").append(dataType);
        sb = sb.append(", id=").append(id).append(", type=").append(type);
        sb = sb.append(", name=").append(name).append(", descr=").append(descr);
        if (members != null)
            sb = sb.append(", members=").append(members);
        if (filter != null)
            sb = sb.append(", filter=").append(filter);
        if (perms != null)
            sb = sb.append(", permissions=").append(perms);
        if (condtitions != null)
            sb = sb.append(", condtitions=").append(condtitions);
        if (params != null)
            sb = sb.append(", params=").append(params);

        sb.append(']');
        return sb.toString();
    }

}
