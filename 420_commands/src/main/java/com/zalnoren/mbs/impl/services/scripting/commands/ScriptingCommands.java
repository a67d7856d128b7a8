/*
 * Implements the console commands of the scripting group on top of AnnotatedCommands. ls lists
 * either the script files in the configured folder or the engine factories known to the manager,
 * details prints one factory's properties, and eval runs scripts through an engine looked up by
 * short name for this bundle. Output is laid out by TableFormatting. The IDs shown by ls are
 * 1-based positions in freshly computed listings, and eval and details resolve IDs by recomputing
 * those listings. An ID therefore keeps its meaning only while the folder contents and the factory
 * list stay unchanged. The folder can be replaced at runtime through setScriptsFolder.
 */
package com.zalnoren.mbs.impl.services.scripting.commands;

import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Command-line commands implementation for the Scripting Module.
 */
public class ScriptingCommands extends AnnotatedCommands {
	
	
	private final static String[] SCRIPTS_TABLE_HEADERS = new String[] {
		"ID", "File Name"};
	private static final String ENGINE_ID = "ID";
	private static final String SUPPORTED_MIME_TYPES = "Supported Mime-Types";
	private static final String SUPPORTED_EXTENSIONS = "Supported Extensions";
	private static final String SHORT_NAMES = "Short Names";
	private static final String LANGUAGE_VERSION = "Language Version";
	private static final String LANGUAGE_NAME = "Language Name";
	private static final String ENGINE_VERSION = "Version";
	private static final String ENGINE_NAME = "Name";
	
	private final static String[] ENGINES_TABLE_HEADERS = new String[] {
		ENGINE_ID,
		ENGINE_NAME,
		ENGINE_VERSION,
		LANGUAGE_NAME,
		LANGUAGE_VERSION};
	
	public static final String GROUP_NAME = "scripting";

	public static final String GROUP_DESCRIPTION = "Holds the Scripting module commands";
	
	private final OSGiScriptEngineManager manager;

	private final Bundle bundle;
	/**
	 * Not final because the activator updates it when the manager's service properties change; it
	 * may be null, in which case no script files are listed.
	 */
	private String scriptsFolder;
	
	public ScriptingCommands(BundleContext bc, OSGiScriptEngineManager manager, String scriptsFolder) {
		super(bc, GROUP_NAME, GROUP_DESCRIPTION);
		this.scriptsFolder = scriptsFolder;
		this.bundle = bc.getBundle();
		this.manager = manager;
	}
	
	public void setScriptsFolder(String scriptsFolder) {
		this.scriptsFolder = scriptsFolder;
	}
	
	@Command(name="ls", description="List available scripts/engines")
	public void list(PrintStream out, @Option(name="e", description="List scripting engines", def="false") boolean engines) {
		if (engines) {
			listEngines(out);
		} else {
			listScripts(out);
		}
	}
	
	@Command(aliases="d", description="Prints details for given Script Engine")
	public void details(PrintStream out,
			@Argument(description="Script engine ID (from 'ls -e' command) or short name") String engineID) {
		// A numeric argument is a 1-based index in the 'ls -e' numbering, so '2' selects
		// getEngineFactories().get(1); anything else, such as 'js', yields -1 and is looked up as
		// a short name.
		int id = parseID(engineID);
		ScriptEngineFactory factory = null;
		if (id == -1) {
			OSGiScriptEngine engine = getEngineByName(engineID);
			// The lookup has already printed a not-found message, so the command just ends.
			if (engine == null) {
				return;
			}
			factory = engine.getFactory();
		} else {
			factory = manager.getEngineFactories().get(id - 1);
		}
		// LinkedHashMap keeps insertion order, so the detail rows print in the order they are put.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put(ENGINE_NAME, factory.getEngineName());
		info.put(ENGINE_VERSION, factory.getEngineVersion());
		info.put(LANGUAGE_NAME, factory.getLanguageName());
		info.put(LANGUAGE_VERSION, factory.getLanguageVersion());
		info.put(SHORT_NAMES, toString(factory.getNames()));
		info.put(SUPPORTED_EXTENSIONS, toString(factory.getExtensions()));
		info.put(SUPPORTED_MIME_TYPES, toString(factory.getMimeTypes()));
		TableFormatting.printDetails(out, "Engine Details", info);
	}
	
	@Command(description="Execute script(s).")
	public void eval(PrintStream out,
			@Option(name="e", description="Short Name of the Script Engine which will be used for script execution. Defaults to 'js' for JavaScript engine.", def="js")
				String engineName,
			@Option(name="u", description="Execute script from the specified URL source(s)", def={})
				ArrayList<URL> urls,
			@Option(name="f", description="Execute script from the given file source(s)", def={})
				ArrayList<String> files,
			@Option(name="i", description="Execute script(s) with the given ID(s) (as returned by 'ls' command)", def={})
				int[] ids,
			@Option(name="c", description="Execute single-line script(s)", def={})
				String[] cmds
				) throws IOException, ScriptException {
		
		OSGiScriptEngine engine = getEngineByName(engineName);
		if (engine == null) {
			return;
		}
		ScriptContext context = engine.getContext();
		// Script output and errors both go to the command's stream; the writer is flushed but not
		// closed here.
		Writer writer = new OutputStreamWriter(out);
		context.setWriter(writer);
		context.setErrorWriter(writer);
		try {
		
		// Sources run in a fixed order: URLs, then files, then IDs, then inline commands. An
		// exception from any eval stops the rest and propagates after the finally block flushes
		// the writer.
		int scriptsCount = 0;
		for (URL scriptURL : urls) {
			scriptsCount++;
			engine.eval(scriptURL);
		}
		
		for (String file : files) {
			scriptsCount++;
			URL scriptURL = getScrptFileURL(file);
			engine.eval(scriptURL);
		}
		
		for (int id : ids) {
			scriptsCount++;
			URL scriptURL = getScriptURLByIndex(id);
			engine.eval(scriptURL);
		}
		
		for (String cmd : cmds) {
			scriptsCount++;
			Object result = engine.eval(cmd);
			// Only inline commands echo their return value; results of whole-script evaluations
			// are discarded.
			if (result != null) {
				println(result.toString());
			}
		}
		
		// The count covers all four source kinds, so this message appears only when every option
		// was left at its empty default.
		if (scriptsCount == 0) {
			println("No script source to execute specified!");
		}
		} finally {
			writer.flush();
		}
	}
	
	private void listScripts(PrintStream out) {
		List<String[]> rows = new ArrayList<String[]>();
		File[] files = listScriptFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Rows are numbered from 1, the same numbering getScriptURLByIndex expects.
				rows.add(new String[] {Integer.toString(i + 1), file.getName()});
			}
		}
		TableFormatting.printTable(out, SCRIPTS_TABLE_HEADERS, rows);
	}
	
	private void listEngines(PrintStream out) {
		List<String[]> rows = new ArrayList<String[]>();
		int index = 1;
		for (ScriptEngineFactory factory : manager.getEngineFactories()) {
			String[] info = new String[] {
					Integer.toString(index++), factory.getEngineName(), factory.getEngineVersion(),
					factory.getLanguageName(), factory.getLanguageVersion()};
			rows.add(info);
		}
		TableFormatting.printTable(out, ENGINES_TABLE_HEADERS, rows);
	}

	private URL getScrptFileURL(String scriptPath) throws IOException {
		File file = new File(scriptPath);
		// Relative paths resolve against the scripts folder. If the folder is null, File treats
		// the null parent as absent, and the path resolves against the working directory.
		File sourceFile = file.isAbsolute() ? file : new File(scriptsFolder, scriptPath);
		if (!sourceFile.exists()) {
			throw new FileNotFoundException(sourceFile.getPath());
		}
		return sourceFile.toURI().toURL();
	}
	
	private URL getScriptURLByIndex(int index) throws MalformedURLException {
		File[] files = listScriptFiles();
		// The folder is listed again here, so an index matches the ls output only while the folder
		// contents and listing order stay the same, and File.listFiles does not guarantee an
		// order.
		if (files != null && index >=1 && index <= files.length) {
			return files[index - 1].toURI().toURL();
		}
		throw new IllegalArgumentException("Invalid file index: " + index);
	}
	
	private File[] listScriptFiles() {
		// Both a null folder and a path that listFiles cannot read yield null; listScripts then
		// shows no rows, and index lookup rejects every index.
		if (scriptsFolder == null) {
			return null;
		}
		return new File(scriptsFolder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});
	}
	
	private static int parseID(String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException ex) {
			// -1 means the input is not a number; the literal input '-1' also returns -1 and is
			// treated as a name.
			return -1;
		}
	}
	
	private OSGiScriptEngine getEngineByName(String engineName) {
		OSGiScriptEngine engine = manager.getEngineByName(engineName, bundle);
		// Prints the miss and returns null, so callers only need to stop on null.
		if (engine == null) {
			println("Engine with name '%s' not found!", engineName);
		}
		return engine;
	}
	
	private static String toString(Collection<String> list) {
		// Factories may return null lists; 'N/A' keeps the details table from printing null.
		return (list != null) ? list.toString() : "N/A"; 
	}

}
