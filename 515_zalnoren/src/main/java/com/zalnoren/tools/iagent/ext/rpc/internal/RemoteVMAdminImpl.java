/*
 * Lets remote callers list, read and write a fixed set of configuration files in the process
 * working directory, and switch named addons on or off in the startup script, which is a batch
 * file on Windows and a shell script otherwise; the class registers itself as an OSGi service for
 * this. readConfigurable, writeConfigurable, isAddonEnabled and setAddonEnabled each call
 * checkAccess first, which admits only default.prs or plain names starting with "addon". Addon
 * state lives in the EXT_FILES variable line of the script. setAddonEnabled reads the whole script
 * into memory, edits the line list through setAddonEnabled0 and rewrites the file only when a line
 * changed. IOExceptions are returned to the caller as an Error value rather than thrown.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.ext.rpc.RemoteVMAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class RemoteVMAdminImpl extends AbstractRemoteAdmin implements RemoteVMAdmin {

	// Configurable file names and startup script settings
	private static final String DEFAULT_PRS = "default.prs";
	private static final String CONFIGURABLE_PREFIX = "addon";
	private static final String STARTUP_SCRIPT_WIN = "server.bat";
	private static final String STARTUP_SCRIPT_LIN = "server.sh";
	private static final String EXT_FILES_VAR = "EXT_FILES";
	private static final String EXT_FILES_SEPARATOR = " ";
	
	/**
	 * Computed once when the class loads. A missing os.name property falls back to "windows",
	 * which selects Windows mode. This flag picks both the script file and the line syntax used by
	 * every helper below.
	 */
	private static boolean isWindows = System.getProperty("os.name", "windows").toLowerCase().indexOf("win") != -1;
	
	// Keeps the registration of the remote service.
	protected ServiceRegistration registration;

	public Class[] remoteInterfaces() {
		return new Class[] {RemoteVMAdmin.class};
	}

	/**
	 * The registration is kept so that unregister and getServiceRegistration can reach it later.
	 */
	public void register(BundleContext context) {
		registration = context.registerService(
			RemoteVMAdmin.class.getName(), this, null);
	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public void unregister() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}
    
    /**
     * default.prs is added first. After that, every directory entry whose name starts with "addon"
     * is added, directories included. default.prs does not start with that prefix, so it is never
     * listed twice.
     */
    public Object listConfigurables(final Map properties) {
        List result = new ArrayList();
        // new File("").getAbsoluteFile() resolves to the process working directory; the other
        // methods locate files the same way.
        File cwd = new File("").getAbsoluteFile();
        File defaultPrs = new File(cwd, DEFAULT_PRS);
        if (defaultPrs.exists()) {
            result.add(defaultPrs.getName());
        }
        File[] files = cwd.listFiles();
        // listFiles returns null when the directory cannot be read. The result is then either just
        // default.prs or an empty list.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.startsWith(CONFIGURABLE_PREFIX)) {
                    result.add(name);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns an open stream that the caller must close. A missing file raises
     * FileNotFoundException, an IOException, and comes back as an Error with code -1.
     */
    public Object readConfigurable(final String name, final Map properties) {
        try {
            checkAccess(name);
            File cwd = new File("").getAbsoluteFile();
            File f = new File(cwd, name);
            return new FileInputStream(f);
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, 
                NLS.fmt(NLSMessages.RemoteVMAdminImpl_CannotRead, name, e.getMessage())); //$NON-NLS-1$
        }
    }

    /**
     * Truncates any existing file and copies the stream into it. Both streams are closed in
     * finally, including the caller's input, even when the copy fails. Returns null on success.
     */
    public Object writeConfigurable(final String name, final InputStream in, final Map properties) {
        OutputStream out = null;
        try {
            checkAccess(name);
            File cwd = new File("").getAbsoluteFile();
            File f = new File(cwd, name);
            out = new FileOutputStream(f);
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, 
                NLS.fmt(NLSMessages.RemoteVMAdminImpl_CannotWrite, name, e.getMessage())); //$NON-NLS-1$
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Returns TRUE when any EXT_FILES line, not only the first, lists the name as a whole
     * space-separated token. A missing script comes back as an Error.
     */
    public Object isAddonEnabled(final String name, final Map properties) {
        BufferedReader in = null;
        try {
            checkAccess(name);
            File script = getStartupScript();
            in = new BufferedReader(new FileReader(script));
            String line = null;
            while ((line = in.readLine()) != null) {
                if (isVarSetupLine(line, EXT_FILES_VAR)) {
                    if (isAddonSet(line, name)) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return Boolean.FALSE;
    }

    public Object setAddonEnabled(final String name, final boolean enabled, final Map properties) {
        BufferedReader in = null;
        PrintWriter out = null;
        try {
            checkAccess(name);
            // Only this method checks the name's characters, because only here is the name written
            // into the script.
            checkAddonName(name);
            File script = getStartupScript();
            in = new BufferedReader(new FileReader(script));
            List lines = new ArrayList();
            String line = null;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            // The reader is closed before the script is reopened for writing, since
            // FileOutputStream truncates that same file. Setting the field to null keeps finally
            // from closing it twice.
            in.close();
            in = null;
            // A null result means either "nothing changed" or "written"; an Error means failure.
            if (!setAddonEnabled0(lines, name, enabled)) {
                return null; // Nothing to do
            }
            // println ends each line with the platform line separator, so the script's original
            // line endings are replaced.
            out = new PrintWriter(new FileOutputStream(script));
            for (Iterator it = lines.iterator(); it.hasNext();) {
                out.println((String) it.next());
            }
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                out.close();
            }
        }
        return null;
    }

	protected ServiceRegistration getServiceRegistration() {
		return registration;
	}
    
    /**
     * For example, "addon-x.cfg" and "default.prs" pass. "../addon" fails on the slash, and
     * "app.prs" fails because neither rule matches it.
     */
    private static void checkAccess(final String name) throws IOException {
        // Only plain file names in the working directory are accessible
        if (name.indexOf('/') != -1 || name.indexOf('\\') != -1) {
            throw new IOException(
                NLS.fmt(NLSMessages.RemoteVMAdminImpl_NoPermissions, name));
        }
        if (DEFAULT_PRS.equals(name)) {
            return;
        }
        if (name.startsWith(CONFIGURABLE_PREFIX)) {
            return;
        }
        throw new IOException(
            NLS.fmt(NLSMessages.RemoteVMAdminImpl_NoPermissions, name));
    }
    
    /**
     * A space is the token separator in EXT_FILES, so "addon a.jar" would become two entries and
     * is rejected. Quotes and shell or batch metacharacters are rejected as well.
     */
    private static void checkAddonName(final String name) throws IOException {
        // Addon names are written into the startup script's variable setup line
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || "\"'`$%&|<>^;()!".indexOf(c) != -1) {
                throw new IOException(
                    NLS.fmt(NLSMessages.RemoteVMAdminImpl_NoPermissions, name));
            }
        }
    }
    
    /**
     * The FileNotFoundException thrown here is returned by callers as an Error.
     */
    private static File getStartupScript() throws FileNotFoundException {
        File cwd = new File("").getAbsoluteFile();
        File script = null;
        if (isWindows) {
            script = new File(cwd, STARTUP_SCRIPT_WIN);
        } else {
            script = new File(cwd, STARTUP_SCRIPT_LIN);
        }
        if (!script.exists()) {
            throw new FileNotFoundException(NLSMessages.RemoteVMAdminImpl_StartupScriptNotFound);
        }
        return script;
    }
    
    /**
     * Returns true only when the list was modified. firstSuitableIndex is the first EXT_FILES
     * line, and fullMatchIndex is the first such line that already lists the name. Enabling a name
     * that is already listed returns false at once. Once a full match is found, later lines are no
     * longer inspected, because firstSuitableIndex was set by then.
     */
    private static boolean setAddonEnabled0(final List lines, final String name, boolean enabled) {
        int firstSuitableIndex = -1;
        int fullMatchIndex = -1;
        int index = 0;
        for (Iterator it = lines.iterator(); it.hasNext(); ++index) {
            String line = (String) it.next();
            if ((fullMatchIndex == -1) && isVarSetupLine(line, EXT_FILES_VAR)) {
                // Even if this is not the first variable setup line, check whether it sets full match addon
                if (isAddonSet(line, name)) {
                    if (enabled) {
                        return false; // Nothing to do
                    } else {
                        fullMatchIndex = index;
                    }
                }
                if (firstSuitableIndex == -1) {
                    firstSuitableIndex = index;
                }
            }
        }
        if (enabled) {
            // Add the addon to first suitable variable setup line,
            // or add the whole variable setup and set the addon
            if (firstSuitableIndex == -1) {
                // The variable is placed right after an exact, case-sensitive "setlocal" line.
                // With lines "@echo off", "setlocal", "java" the index becomes 2. If no such line
                // exists, the index reaches lines.size() and the variable is appended.
                int insertIndex = 0;
                if (isWindows) {
                    for (Iterator it = lines.iterator(); it.hasNext();) {
                        insertIndex++;
                        if ("setlocal".equals(it.next())) {
                            break;
                        }
                    }
                } else {
                    // Insert after the first line (the shebang line)
                    if (lines.size() > 0) {
                        // Index 1 places the variable after the shebang line. An empty script
                        // keeps index 0.
                        insertIndex = 1;
                    }
                }
                lines.add(insertIndex, createVarSetupLine(EXT_FILES_VAR, name));
                if (!isWindows) {
                    // The export makes the variable visible to processes the script starts.
                    lines.add(insertIndex + 1, "export " + EXT_FILES_VAR);
                }
            } else {
                lines.set(firstSuitableIndex, addAddon(
                    (String) lines.get(firstSuitableIndex), name
                ));
            }
        } else {
            // Remove the addon from first full match variable setup line
            if (fullMatchIndex == -1) {
                return false; // Nothing to do
            }
            // Only the first line that lists the name is edited. Later EXT_FILES lines that also
            // list it keep the entry.
            lines.set(fullMatchIndex, removeAddon(
                (String) lines.get(fullMatchIndex), name
            ));
        }
        return true;
    }
    
    /**
     * For example, on Windows "set EXT_FILES=a" leaves "set EXT_FILES"; the "set" prefix matches
     * case-insensitively and is followed by whitespace, so what remains after trimming equals the
     * variable name. "setEXT_FILES=a" fails the whitespace test. The variable name itself is
     * compared case-sensitively on every platform.
     */
    private static boolean isVarSetupLine(final String line, final String var) {
        int eqIndex = line.indexOf('=');
        if (eqIndex == -1) {
            return false;
        }
        String left = line.substring(0, eqIndex).trim();
        if (isWindows) {
            if (!left.toLowerCase().startsWith("set")) {
                return false;
            }
            left = left.substring("set".length());
            if (left.length() == 0 || !Character.isWhitespace(left.charAt(0))) {
                return false;
            }
            left = left.trim();
        }
        return left.equals(var);
    }
    
    /**
     * On non-Windows, one leading and one trailing quote are stripped, so "\"a.jar b.jar\""
     * becomes "a.jar b.jar" with tokens a.jar and b.jar. Double spaces yield empty tokens, which
     * never equal a name that passed checkAccess.
     */
    private static boolean isAddonSet(final String varSetupLine, final String addon) {
        int eqIndex = varSetupLine.indexOf('=');
        if (eqIndex == -1) {
            return false;
        }
        String value = varSetupLine.substring(eqIndex + 1).trim();
        if (!isWindows) {
            if (value.startsWith("\"")) {
                value = value.substring(1).trim();
            }
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1).trim();
            }
        }
        int begIndex = 0;
        int endIndex = 0;
        int length = value.length();
        while (begIndex < length) {
            int sepIndex = value.indexOf(EXT_FILES_SEPARATOR, begIndex);
            endIndex = sepIndex != -1 ? sepIndex : length;
            String curAddon = value.substring(begIndex, endIndex);
            if (curAddon.equals(addon)) {
                return true;
            }
            // Steps past the separator. After the last token, begIndex goes beyond the length and
            // the loop ends.
            begIndex = endIndex + 1;
        }
        return false;
    }
    
    /**
     * Produces set EXT_FILES=x.jar on Windows and EXT_FILES="x.jar" elsewhere.
     */
    private static String createVarSetupLine(final String var, final String addon) {
        if (isWindows) {
            return "set " + var + "=" + addon;
        } else {
            return var + "=\"" + addon + "\"";
        }
    }
    
    /**
     * Traced for EXT_FILES="a.jar" with b.jar: the insert point moves before the closing quote,
     * the preceding 'r' calls for a separator, and the result is EXT_FILES="a.jar b.jar". After
     * '=', an opening quote or a space, no separator is added.
     */
    private static String addAddon(final String varSetupLine, final String addon) {
        int insertIndex = varSetupLine.length();
        if (!isWindows && varSetupLine.endsWith("\"")) {
            insertIndex--;
        }
        String toInsert = addon;
        if (insertIndex > 0) {
            String before = varSetupLine.substring(insertIndex - 1, insertIndex);
            if (!EXT_FILES_SEPARATOR.equals(before) && !"=".equals(before) && !"\"".equals(before)) {
                toInsert = EXT_FILES_SEPARATOR + toInsert;
            }
        }
        return varSetupLine.substring(0, insertIndex) +
               toInsert +
               varSetupLine.substring(insertIndex);
    }
    
    /**
     * Removes the first whole-token match after '='; a match needs a space, '=' or quote before it
     * and a space, quote or line end after it. Removing b.jar from EXT_FILES="a.jar b.jar" also
     * drops the preceding space, giving EXT_FILES="a.jar". Removing a.jar leaves EXT_FILES="
     * b.jar", which isAddonSet still reads as b.jar because it trims.
     */
    private static String removeAddon(final String varSetupLine, final String addon) {
        int begIndex = 0;
        int eqIndex = varSetupLine.indexOf('=');
        if (eqIndex != -1) {
            begIndex = eqIndex + 1;
        }
        int foundIndex = -1;
        int length = varSetupLine.length();
        int addonLength = addon.length();
        while (begIndex < length) {
            foundIndex = varSetupLine.indexOf(addon, begIndex);
            if (foundIndex == -1) {
                break;
            }
            int remIndex = foundIndex;
            int remLength = addonLength;
            if (foundIndex > 0) {
                String before = varSetupLine.substring(foundIndex - 1, foundIndex);
                if (EXT_FILES_SEPARATOR.equals(before)) {
                    remIndex--;
                    remLength++;
                } else if (!"=".equals(before) && !"\"".equals(before)) {
                    begIndex = foundIndex + addonLength;
                    continue;
                }
            }
            // A match at the very end of the line has no following character to check.
            if (foundIndex + addonLength < length) {
                String after = varSetupLine.substring(foundIndex + addonLength, foundIndex + addonLength + 1);
                if (!EXT_FILES_SEPARATOR.equals(after) && !"\"".equals(after)) {
                    begIndex = foundIndex + addonLength;
                    continue;
                }
            }
            return varSetupLine.substring(0, remIndex) +
                   varSetupLine.substring(remIndex + remLength);
        }
        return varSetupLine;
    }
}
