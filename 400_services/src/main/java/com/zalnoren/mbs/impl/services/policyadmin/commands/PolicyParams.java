/*
 * Turns command-line style arguments into filter settings and tests policy Function and Identity
 * entries against them. The constructor makes one pass over the arguments. Known flags either set
 * booleans or take the next argument as the type, locale or uid. Any other argument becomes a
 * free-text term. Each matches method first applies the exact type and uid filters, then accepts
 * the entry if any term appears, ignoring case, in its UID, name or description.
 */
package com.zalnoren.mbs.impl.services.policyadmin.commands;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;

import java.util.ArrayList;
import java.util.List;

final class PolicyParams {
    boolean doFunctions = true;
    boolean doIdentities = true;
    boolean group = false;
    boolean verbose = false;
    String locale;
    String type;
    String uid;
    List<String> rest = new ArrayList<String>();

    PolicyParams(String[] params) {
        // A null array leaves every field at its default, so all entries match.
        for (int i = 0; (params != null) && (i < params.length); i++) {
            switch (params[i]) {
                case "-f":
                    doIdentities = false;
                    break;

                case "-i":
                    doFunctions = false;
                    break;

                // The -g flag also disables functions, so only identity groups can match.
                case "-g":
                    doFunctions = false;
                    this.group = true;
                    break;

                case "-v":
                    verbose = true;
                    break;

                case "-t":
                    // The pre-increment consumes the value so it is not read as a term. For
                    // example, ["-t","x","foo"] gives type "x" and rest ["foo"]. A trailing "-t"
                    // with no value is ignored and type stays null.
                    if (params.length > (i + 1)) {
                        type = params[++i];
                    }
                    break;
                case "-l":
                    if (params.length > (i + 1)) {
                        locale = params[++i];
                    }
                    break;

                case "-id":
                    if (params.length > (i + 1)) {
                        uid = params[++i];
                    }
                    break;

                // Unrecognised flags such as "-z" also land here and are searched as plain text.
                default:
                    rest.add(params[i]);
            }
        }
    }

    boolean matches(Function entry) {
        if (!doFunctions
                || ((type != null) && !entry.getType().equals(type))
                || ((uid != null) && !entry.getUID().equals(uid))) {
            return false;
        }

        // With no terms, passing the type and uid filters is enough.
        if (rest.isEmpty()) {
            return true;
        }

        for (String text : rest) {
            text = text.toLowerCase();
            String data = entry.getUID().toLowerCase();
            if (data.indexOf(text) != -1) {
                return true;
            }

            // The name and description are fetched for the parsed locale, which may be null. A
            // null result is skipped rather than failing.
            data = entry.getName(locale);
            if ((data != null) && (data.toLowerCase().indexOf(text) != -1)) {
                return true;
            }

            data = entry.getDescription(locale);
            if ((data != null) && (data.toLowerCase().indexOf(text) != -1)) {
                return true;
            }
        }
        return false;
    }

    boolean matches(Identity entry) {
        if (!doIdentities
                || ((type != null) && !entry.getType().equals(type))
                || ((uid != null) && !entry.getUID().equals(uid))) {
            return false;
        }

        // Group filtering comes before the empty-term shortcut, so it applies with or without
        // search terms.
        if (group && !(entry instanceof IdentityGroup)) {
            return false;
        }

        if (rest.isEmpty()) {
            return true;
        }

        for (String text : rest) {
            text = text.toLowerCase();
            String data = entry.getUID().toLowerCase();
            if (data.indexOf(text) != -1) {
                return true;
            }

            // Unlike functions, identity names and descriptions take no locale.
            data = entry.getName();
            if ((data != null) && (data.toLowerCase().indexOf(text) != -1)) {
                return true;
            }

            data = entry.getDescription();
            if ((data != null) && (data.toLowerCase().indexOf(text) != -1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PolicyParams [doFunctions=" + doFunctions + ", doIdentities=" + doIdentities
                + ", group=" + group + ", verbose=" + verbose + ", locale=" + locale + ", type="
                + type + ", uid=" + uid + ", rest=" + rest + "]";
    }
}
