package com.zalnoren.mbs.services.cm;

import com.zalnoren.mbs.services.substitutor.SubstitutorFactory;
import com.zalnoren.mbs.services.substitutor.VariableSubstitutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Class that holds the predefined global configuration properties.
 */
public class GlobalConfigProperties {
	/**
	 * Lazily created by getInstance; every access goes through the synchronized getInstance so
	 * only one holder is ever built.
	 */
	private static GlobalConfigProperties instance;

	/**
	 * Returns the single instance of the global configuration properties holder.
	 * @return The instance
	 */
	public static synchronized GlobalConfigProperties getInstance() {
		if(instance == null) {
			instance = new GlobalConfigProperties();
			// Loading happens once inside the lock, so a caller never sees an instance that has
			// not attempted its first load.
			instance.load();
		}
		return instance;
	}

	/**
	 * Guards load against running twice; reload clears it first so the file is read again.
	 */
	private volatile boolean isLoaded = false;
	private Map<String,Map<String,Object>> global; // <pid, <name,value>>
	private IOException loadError;
	private List<String> badLines = new LinkedList<>();

	/**
	 * Reloads the global properties file.
	 * This method throws no exceptions. If at load time the file was corrupted by removing it or changing its
	 * content, the {@link #checkLoadError} and {@link #checkBadLines} methods will indicate it.
	 */
	public synchronized void reload() {
		isLoaded = false;
		global = null;
		loadError = null;
		badLines.clear();
		// Resets all state before loading so bad lines and errors from the previous round do not
		// leak into this one.
		load();
	}

	/**
	 * Loads the specified global properties file, modifying the variables as needed.
	 * This method throws no exceptions. If at load time the file was corrupted by removing it or changing its
	 * content, the {@link #checkLoadError} and {@link #checkBadLines} methods will indicate it.
	 */
	public synchronized void load() {
        if (isLoaded) {
            return;
        }
		isLoaded = true;
		// The property may list several files separated by ';', ',' or ':'; note that ':' also
		// splits a Windows drive letter such as "C:\x.prs" into two tokens.
		String globalPropertiesFiles = System.getProperty("mbs.config.global.properties.file", "../global_config.prs");
		StringTokenizer tokenizer = new StringTokenizer(globalPropertiesFiles, ";,:", false);
		try {
			// values from the latter files override the ones from the previous files
			Map<String, String> properties = new HashMap<>();
			while(tokenizer.hasMoreTokens()) {
				File file = new File(tokenizer.nextToken());
				// Missing entries or directories are skipped silently and produce no load error.
				if(file.isFile()) {
					properties.putAll(loadProperties(file));
				}
			}

			// Substitution runs on the merged map, so a value is substituted only in its final
			// overriding form.
			processSubstitution(properties);

			global = new HashMap<>(properties.size());
			for (Map.Entry<String, String> entry: properties.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				key = key.trim();
				// Key format is pid:name[:type]; tokens beyond the type are ignored, so
				// "a:b:integer:x" is read as type integer.
				StringTokenizer st = new StringTokenizer(key, ":", false); // <pid>:<name>[:string|integer|float|double|boolean|list[…]]
				if(!st.hasMoreTokens()) {
					// empty key
					badLines.add(key + '=' + value);
					continue;
				}
				String pid = st.nextToken();
				if(!st.hasMoreTokens()) {
					// no property name => the global property is non existing
					badLines.add(key + '=' + value);
					continue;
				}
				String configKey = st.nextToken();
				if(pid.length() == 0 || configKey.length() == 0) {
					// no properly specified pid or property name
					badLines.add(key + '=' + value);
					continue;
				}
				// No type token means the raw string is stored as is, because getObject returns
				// the value unchanged for a null type.
				String type = st.hasMoreTokens() ? st.nextToken() : null;

				try {				
					Object configValue = TypeUtils.getObject(type, value);
					Map<String, Object> configProps = global.get(pid);
					if(configProps == null) {
						global.put(pid, configProps = new HashMap<>());
					}
					configProps.put(configKey, configValue);
				} catch(Exception e) { 
					badLines.add(key + '=' + value);
				} 
			}
		} catch (IOException ioe) {
			// An I/O error leaves global partly filled or null; callers learn of it only through
			// checkLoadError.
			loadError = ioe;
		}
	}

	private void processSubstitution(Map<String, String> properties) {
		Bundle current = FrameworkUtil.getBundle(this.getClass());
		// Outside a running OSGi framework, or without a substitutor service, values are used
		// without substitution.
		if (current == null) {
			return;
		}
		BundleContext context = current.getBundleContext();
		if (context == null) {
			return;
		}
		ServiceReference<SubstitutorFactory> ref = context.getServiceReference(SubstitutorFactory.class);
		if (ref == null) {
			return;
		}
		SubstitutorFactory substitutorFactory = context.getService(ref);
		try {
			processPropertiesSubstituteVariables(properties, substitutorFactory);
		} finally {
			// Released in finally so the service use count is balanced even if a substitutor
			// throws.
			context.ungetService(ref);
		}
	}

	private void processPropertiesSubstituteVariables(Map<String, String> properties,
			SubstitutorFactory substitutorFactory) {
		// Environment variables are substituted before system properties; reversing the calls
		// changes which wins for a name present in both.
		substitute(properties,
				substitutorFactory.environmentVariableSubstitutor().setEnableSubstitutionInVariables(true));
		substitute(properties,
				substitutorFactory.systemPropertySubstitutor().setEnableSubstitutionInVariables(true));
	}

	private void substitute(Map<String, String> properties,
			VariableSubstitutor substitutor) {
		Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String value = entry.getValue();
			try {
				entry.setValue(substitutor.substitute(value));
			} catch (Exception e) { //NOPMD
				// A value whose substitution fails is removed entirely rather than kept
				// unsubstituted, so that property is absent from global.
				it.remove();
			}
		}
	}

	private Map<String, String> loadProperties(File file) throws IOException {
		BufferedReader reader = null;
		String line = null;
		Map<String, String> result = new HashMap<>();
		try {
			reader = new BufferedReader(new FileReader(file));

			while((line = reader.readLine()) != null) {
				String origLine = line;
				line = line.trim();
				if(line.length() != 0 && line.charAt(0) != '#') {
					// Only the key is trimmed; the value keeps its leading and trailing spaces,
					// e.g. "a:b = x " gives value " x ".
					line = origLine;
					int ind = line.indexOf('=');
					// Lines without '=' are ignored and not reported as bad lines; a duplicate key
					// within one entry keeps the last value.
					if(ind != -1) {
						result.put(line.substring(0, ind).trim(),
								line.substring(ind + 1));
					}
				}
			}
			
		} finally {
			try {
				if(reader != null) {
					reader.close();
				}
			} catch(IOException ioe) { //NOPMD
			}
		}
		return result;
	}

	/**
	 * Returns a property value from the global configuration properties.
	 * @param pid The pid
	 * @param key The property name
	 * @return The property's object value. Null if there is no property with that name in the global properties
	 */
	public synchronized Object getValue(String pid, String key) {
		if(global == null) {
			return null;
		}
		Map<String,Object> properties = global.get(pid);
		return properties != null ? properties.get(key) : null;
	}

	/**
	 * Updates a specified dictionary adding all the available global service properties for the given PID.
	 * Existing dictionary properties would be overridden if they are also among the predefined global properties.
	 * @param pid The pid
	 * @param properties The dictionary to update
	 */
	public synchronized void updateProperties(String pid, Dictionary<String,Object> properties) {
		// Returns quietly before a successful load or when the target is null.
		if(properties == null || global == null) {
			return;
		}
		Map<String,Object> predefined = global.get(pid);
		if(predefined == null) {
			return;
		}
		for (Map.Entry<String, Object> entry: predefined.entrySet()) {
			// Global values replace same-named entries already in the dictionary.
			properties.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Checks for errors in loading the configuration file.
	 * It there is an error it is set to null and therefore future calls to this method in the same loading round
	 * have no effect.
	 * @return An exception as a result of an I/O error at load time or null if there are no such errors
	 */
	public synchronized IOException checkLoadError() {
		IOException result = loadError;
		// Cleared on read, so a second call in the same loading round returns null.
		loadError = null;
		return result;
	}

	/**
	 * Checks the global configuration file for {@code <name>} of the form :{@code <name>} and invalid
	 * value format for string|integer|float|double|boolean.
	 * It there are errors the result list is cleared. The result list also holds lines that cause exceptions at
	 * parsing time, such as an illegal String number... (see {@link #load})
	 * @return A list of the global properties the name and type or value in which are not in the
	 * proper format or an empty list - no such errors
	 */
	public synchronized List<String> checkBadLines() {
		List<String> result = badLines;
		// Handed over and replaced, so the caller owns the returned list and later loads never
		// modify it.
		badLines = new LinkedList<>();
		return result;
	}
}
