package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zalnoren.mbs.services.automation.AutomationAdmin;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.automation.TemplateInfo;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The aim of this class is to serialize collections of {@link Rule}s/{@link RuleInfo}s and {@link Template}s/{@link TemplateInfo}s to
 * JSON and vice versa. It provides static methods only.
 */
public final class AutomationParser {
	private AutomationParser() {
	}

	/**
	 * Method that deserializes automation rules from a specified URL to a collection of {@link RuleInfo}s. The collection can be empty if the
	 * specified {@code url} is not pointing to rules definitions.
	 * 
	 * @param aa The AutomationAdmin service.
	 * @param url The URL to a json resource with rules.
	 * @return The collection of imported {@link RuleInfo}s.
	 * @throws IOException If arises issue connecting to or processing the content from the provided {@code url}.
	 */
	public static Collection<RuleInfo> deserializeRuleInfos(AutomationAdmin aa, URL url) throws IOException {
		// The reader owns the URL stream, so closing it here also closes the connection on every
		// return path, including the early empty returns.
		try (JsonReader reader = new JsonReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			JsonToken token;
			try {
				// hasNext() forces the first token to be read. An empty stream either reports no
				// next element or throws EOFException, and both cases mean "no rules" rather than
				// an error.
				if (!reader.hasNext()) { // empty
					return Collections.emptyList();
				}
			} catch (EOFException e) { // empty
				ParsingUtil.LOGGER.debug("No rules loaded from '{}' source", url, e);
				return Collections.emptyList();
			}
			List<RuleInfo> ruleInfos = new ArrayList<>();
			Gson gson = ParsingUtil.getInstance();
			// A top-level array holds many rules, and anything else is read as one rule object.
			// This lets a file hold either a single rule or a list.
			token = reader.peek();
			if (JsonToken.BEGIN_ARRAY.equals(token)) {
				// Gson yields null for a JSON null element inside the array. Such entries are
				// logged and skipped so one bad slot does not drop the rest.
				for (RuleJsonData ruleData : gson.<RuleJsonData[]>fromJson(reader, RuleJsonData[].class)) {
					if (ruleData == null) {
						ParsingUtil.LOGGER.warn("Automation rules resource '{}' contains null element and will be skipped", url);
					} else {
						// deserializeRule catches its own exceptions, so a rule that fails to
						// build is logged and left out while the others are still imported.
						ParsingUtil.deserializeRule(aa, ruleData, ruleInfos);
					}
				}
			} else {
				// With a single object no null check is made here. A JSON null at the top level
				// reaches deserializeRule as null, and its catch-all logs the resulting exception.
				ParsingUtil.deserializeRule(aa, gson.fromJson(reader, RuleJsonData.class), ruleInfos);
			}
			return ruleInfos;
		}
	}

	/**
	 * Serializes a collection of {@link Rule}s to a json file.
	 * 
	 * @param dataObjects The {@link Rule}s to be serialized.
	 * @param path Destination path of json file.
	 * @throws IOException If the file cannot be written.
	 */
	public static void serializeRules(List<Rule> dataObjects, String path) throws IOException {
		List<RuleInfo> rules = ParsingUtil.convertRulesToInfos(dataObjects);
		serializeRuleInfos(rules, path);
	}

	/**
	 * Serializes a collection of {@link RuleInfo}s to a json file.
	 * 
	 * @param dataObjects The {@link RuleInfo}s to be serialized.
	 * @param path Destination path of json file.
	 * @throws IOException If the file cannot be written.
	 */
	public static void serializeRuleInfos(List<RuleInfo> dataObjects, String path) throws IOException {
		// FileOutputStream truncates an existing file. The output is UTF-8 pretty-printed JSON,
		// and empty collections and maps are omitted by the shared Gson adapters.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8)) {
			// The explicit List<RuleInfo> type token is needed because erasure hides the element
			// type from Gson when only the runtime list class is known.
			ParsingUtil.getInstance().toJson(dataObjects, new TypeToken<List<RuleInfo>>() {
			}.getType(), writer);
			writer.flush();
		}
	}

	/**
	 * Method that deserializes automation templates from a specified URL to a collection of {@link TemplateInfo}s. The collection can be empty
	 * if the specified {@code url} is not pointing to templates definitions.
	 * 
	 * @param url The URL to a json resource with templates definitions.
	 * @return The collection of imported {@link TemplateInfo}s.
	 * @throws IOException If arises issue connecting to or processing the content from the provided {@code url}.
	 */
	public static Collection<TemplateInfo> deserializeTemplates(URL url) throws IOException {
		// This mirrors deserializeRuleInfos, but collects into a HashSet, so templates that are
		// equal by TemplateInfo.equals collapse into one.
		try (JsonReader reader = new JsonReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			JsonToken token;
			try {
				if (!reader.hasNext()) { // empty
					return Collections.emptySet();
				}
			} catch (EOFException e) { // empty
				ParsingUtil.LOGGER.debug("No templates loaded from '{}' source", url, e);
				return Collections.emptySet();
			}
			token = reader.peek();
			Gson gson = ParsingUtil.getInstance();
			Set<TemplateInfo> imported = new HashSet<>();
			// A top-level array holds many templates, and anything else is read as a single
			// template object.
			if (JsonToken.BEGIN_ARRAY.equals(token)) {
				for (TemplateJsonData templateData : gson.<TemplateJsonData[]>fromJson(reader, TemplateJsonData[].class)) {
					if (templateData == null) {
						ParsingUtil.LOGGER.warn("Automation templates resource '{}' contains null element and will be skipped", url);
					} else {
						ParsingUtil.deserializeTemplate(templateData, imported);
					}
				}
			} else {
				ParsingUtil.deserializeTemplate(gson.fromJson(reader, TemplateJsonData.class), imported);
			}
			return imported;
		}
	}

	/**
	 * Serializes a collection of {@link Template}s to a json file.
	 * 
	 * @param dataObjects The {@link Template}s to be serialized.
	 * @param path Destination path of json file.
	 * @throws IOException If the file cannot be written.
	 */
	public static void serializeTemplates(List<Template> dataObjects, String path) throws IOException {
		List<TemplateInfo> templates = ParsingUtil.convertTemplatesToInfos(dataObjects);
		serializeTemplateInfos(templates, path);
	}

	/**
	 * Serializes a collection of {@link TemplateInfo}s to a json file.
	 * 
	 * @param dataObjects The {@link TemplateInfo}s to be serialized.
	 * @param path Destination path of json file.
	 * @throws IOException If the file cannot be written.
	 */
	public static void serializeTemplateInfos(List<TemplateInfo> dataObjects, String path) throws IOException {
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8)) {
			// The type token keeps the element type for Gson, as in serializeRuleInfos.
			ParsingUtil.getInstance().toJson(dataObjects, new TypeToken<List<TemplateInfo>>() {
			}.getType(), writer);
			writer.flush();
		}
	}
}
