/*
 * Renders automation objects as fixed-width text tables for console commands. List printers size
 * their columns from the widest UID and name and build a header row with getRow. They then reuse
 * one mutable value list to build each data row and hand everything to getTableContent, which puts
 * a dash line under the header. Detail printers lay out label/value rows, and collectRecords
 * appends multi-line sections for collections, expanding instructions and flattening other objects
 * through reflection over a fixed getter list per class. Event output instead serializes each
 * value to JSON with the shared Gson instance.
 */
package com.zalnoren.mbs.impl.services.automation.commands.util;

import static com.zalnoren.mbs.impl.services.automation.commands.util.Utils.getColumn;
import static com.zalnoren.mbs.impl.services.automation.commands.util.Utils.getRow;
import static com.zalnoren.mbs.impl.services.automation.commands.util.Utils.getTableContent;
import static com.zalnoren.mbs.impl.services.automation.commands.util.Utils.getTableTitle;
import static com.zalnoren.mbs.impl.services.automation.commands.util.Utils.printChars;
import static com.zalnoren.mbs.impl.services.automation.commands.util.Utils.statusToString;
import static java.lang.String.format;

import com.google.gson.Gson;
import com.zalnoren.mbs.impl.services.automation.commands.annotated.AutomationEventHandlerImpl;
import com.zalnoren.mbs.impl.services.automation.core.parser.ParsingUtil;
import com.zalnoren.mbs.services.automation.AutomationAdmin;
import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.Template;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class Printer {

	private Printer() {}

	/**
	 * Width of the dash line under every title here and the total width of detail tables, where
	 * rows split it into a 12-character label column and a 68-character value column.
	 */
	private static final int TABLE_WIDTH = 80;

	private static final int COLUMN_UID = 30;
	private static final int COLUMN_FILTER = 35;
	/**
	 * Column where event values start: names are padded to it, and JSON continuation lines are
	 * indented by the same 45 spaces.
	 */
	private static final int EVENT_PROPERTY = 45;
	private static final int COLUMN_RULE_STATUS = 16;
	private static final int COLUMN_PROPERTY_VALUE = 52;

	/**
	 * Must equal the key getRecord derives from getBindings, so getInstructionRecords can
	 * recognise that entry and expand it.
	 */
	private static final String BINDINGS = "Bindings";
	private static final String DESCRIPTION = "Description";
	private static final String FILTER = "Filter ";
	private static final String FLOW = "Flow";
	private static final String HANDLER_UID = "Handler UID";
	/**
	 * Equals the key getRecord derives from getId; that entry is dropped from records because the
	 * id is already shown as a heading.
	 */
	private static final String ID = "Id";
	private static final String INPUTS = "Inputs";
	private static final String NAME = "Name";
	private static final String NULL = "null";
	private static final String OUTPUTS = "Outputs";
	private static final String RULE_UID = "Rule UID";
	private static final String STATUS = "Status";
	private static final String SUBSCRIPTION_OPTIONS = "Options";
	private static final String SUBSCRIPTION_ID = "ID";
	private static final String TAGS = "Tags";
	private static final String TEMPLATE_UID = "Template UID";
	private static final String TRIGGERS = "Triggers";
	private static final String UID = "UID";
	private static final String VARIABLES = "Variables";

	private static final Gson gson = ParsingUtil.getInstance();

	/**
	 * Expects properties as alternating name and value entries: each pass writes the name at i and
	 * then the value at i + 1. A null value prints as the word null, and any other value is
	 * serialized to JSON.
	 */
	public static String printEvent(String id, List<Object> properties) {
		StringBuilder sb = new StringBuilder();
		sb.append(format("Automation Event Subscription : %s", id));
		sb.append('\n');
		sb.append(printChars('-', TABLE_WIDTH));
		sb.append('\n');

		for (int i = 0; i < properties.size(); i++) {
			String s = properties.get(i).toString();
			sb.append(s);
			sb.append(printChars(' ', EVENT_PROPERTY - s.length()));

			// Moves to the value paired with the name just written; with the loop's own increment
			// this consumes two entries per output line.
			i++;
			if (properties.get(i) == null) {
				sb.append(NULL);
			} else {
				final int finalI = i;
				String jsonString = null;
				// Serialization runs as a privileged action, so the reflective access Gson
				// performs is checked against this code's permissions rather than those of its
				// callers.
				jsonString = AccessController.doPrivileged(
						(PrivilegedAction<String>)() -> gson.toJson(properties.get(finalI)));
				// Every line break in multi-line JSON is followed by 45 spaces so nested lines
				// stay in the value column; quotes are then removed from the whole text.
				jsonString = jsonString.replaceAll("(?m)\\R", "\n" + String.format("%45s", ""));
				jsonString = jsonString.replace("\"", "");
				sb.append(jsonString);
			}

			sb.append('\n');
		}

		sb.append('\n');

		return sb.toString();
	}

	public static String printSubscriptions(Set<AutomationEventHandlerImpl> subscriptions) {
		final List<String> columnValues = new ArrayList<>();
		columnValues.add(SUBSCRIPTION_ID);
		columnValues.add(SUBSCRIPTION_OPTIONS);
		columnValues.add(FILTER);

		final int[] columnWidths = {COLUMN_UID, COLUMN_UID, COLUMN_FILTER};
		// The header is rendered before the loop overwrites the same list, so the column labels
		// survive only in titleRow.
		final String titleRow = getRow(columnValues, columnWidths);

		final List<String> ruleRows = new ArrayList<>();
		for (final AutomationEventHandlerImpl handler: subscriptions) {
			columnValues.set(0, handler.getId());
			columnValues.set(1, handler.getOptions().toString());
			columnValues.set(2, handler.getFilter());
			ruleRows.add(getRow(columnValues, columnWidths));
		}

		return getTableContent(TABLE_WIDTH, ruleRows, titleRow);
	}

	/**
	 * Each text column gets the longer of its header and its longest non-null value, plus two
	 * spaces of gap, while status stays at 16. Example: Rule UID is 8 characters, so UIDs of up to
	 * 8 give a width of 10, and a 20-character UID gives 22.
	 */
	private static int[] getRuleColumnWidths(Collection<Rule> rules) {
		final int[] columnWidths = new int[3];

		columnWidths[0] = RULE_UID.length();
		columnWidths[1] = NAME.length();
		columnWidths[2] = COLUMN_RULE_STATUS;

		for (final Rule rule: rules) {
			if (rule.getUID() != null && rule.getUID().length() > columnWidths[0]) {
				columnWidths[0] = rule.getUID().length();
			}
			if (rule.getName() != null && rule.getName().length() > columnWidths[1]) {
				columnWidths[1] = rule.getName().length();
			}
		}

		columnWidths[0] += 2;
		columnWidths[1] += 2;

		return columnWidths;
	}

	/**
	 * Status is looked up through admin.getRule(uid), not read from the rule passed in, so each
	 * listed UID must resolve through the admin. The dash line spans the sum of the three column
	 * widths.
	 */
	public static String printRules(Collection<Rule> rules, AutomationAdmin admin) {
		final int[] columnWidths = getRuleColumnWidths(rules);

		final List<String> columnValues = new ArrayList<>();
		columnValues.add(RULE_UID);
		columnValues.add(NAME);
		columnValues.add(STATUS);
		final String titleRow = getRow(columnValues, columnWidths);

		final List<String> ruleRows = new ArrayList<>();
		for (final Rule rule : rules) {
			final String uid = rule.getUID();
			columnValues.set(0, uid);
			columnValues.set(1, getIfNotMissing(rule.getName()));
			// Passing true prints only the state, without its description.
			columnValues.set(2, statusToString(admin.getRule(uid).getStatus(), true));
			ruleRows.add(getRow(columnValues, columnWidths));
		}

		return getTableContent(IntStream.of(columnWidths).sum(), ruleRows, titleRow);
	}

	/**
	 * Same sizing as for rules: the longer of header and longest value, plus two.
	 */
	private static int[] getTemplateColumnWidths(Collection<Template> templates) {
		final int[] columnWidths = new int[2];

		columnWidths[0] = TEMPLATE_UID.length();
		columnWidths[1] = NAME.length();

		for (final Template template: templates) {
			if (template.getUID() != null && template.getUID().length() > columnWidths[0]) {
				columnWidths[0] = template.getUID().length();
			}
			if (template.getName() != null && template.getName().length() > columnWidths[1]) {
				columnWidths[1] = template.getName().length();
			}
		}

		columnWidths[0] += 2;
		columnWidths[1] += 2;

		return columnWidths;
	}

	public static String printTemplates(Collection<Template> templates) {
		final int[] columnWidths = getTemplateColumnWidths(templates);

		final List<String> columnValues = new ArrayList<>();
		columnValues.add(TEMPLATE_UID);
		columnValues.add(NAME);
		final String titleRow = getRow(columnValues, columnWidths);

		final List<String> templateRows = new ArrayList<>();
		for (final Template template : templates) {
			columnValues.set(0, template.getUID());
			columnValues.set(1, getIfNotMissing(template.getName()));
			templateRows.add(getRow(columnValues, columnWidths));
		}

		return getTableContent(IntStream.of(columnWidths).sum(), templateRows, titleRow);
	}

	/**
	 * The UID column starts from the 12-character Template UID width, not from the header it
	 * prints.
	 */
	private static int[] getHandlersColumnWidths(Collection<Handler> handlers) {
		final int[] columnWidths = new int[2];

		columnWidths[0] = TEMPLATE_UID.length();
		columnWidths[1] = NAME.length();

		for (final Handler item: handlers) {
			if (item.getUID() != null && item.getUID().length() > columnWidths[0]) {
				columnWidths[0] = item.getUID().length();
			}
			if (item.getName() != null && item.getName().length() > columnWidths[1]) {
				columnWidths[1] = item.getName().length();
			}
		}

		columnWidths[0] += 2;
		columnWidths[1] += 2;

		return columnWidths;
	}

	public static String printHandlers(Collection<Handler> handlers) {
		final int[] columnWidths = getHandlersColumnWidths(handlers);

		final List<String> columnValues = new ArrayList<>();
		columnValues.add(HANDLER_UID);
		columnValues.add(NAME);
		final String titleRow = getRow(columnValues, columnWidths);

		final List<String> handlerRows = new ArrayList<>();
		for (final Handler handler : handlers) {
			columnValues.set(0, handler.getUID());
			columnValues.set(1, getIfNotMissing(handler.getName()));
			handlerRows.add(getRow(columnValues, columnWidths));
		}

		return getTableContent(IntStream.of(columnWidths).sum(), handlerRows, titleRow);
	}

	/**
	 * Turns a missing name into an empty cell, so formatting never shows the text null.
	 */
	private static String getIfNotMissing(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The title is the UID followed by the status text. When that text contains "):", a line break
	 * goes right after it, and the rest is indented by as many spaces as the UID has characters.
	 */
	public static String printRule(Rule rule, String statusDescription) {
		final StringBuilder sb = new StringBuilder(statusDescription);
		int index = sb.indexOf("):");
		if (index != -1) {
			index += 2;
			sb.insert(index, "\n");
			sb.insert(index + 1, printChars(' ', rule.getUID().length()));
		}

		final List<String> ruleProperty = new ArrayList<>();
		ruleProperty.add(rule.getUID() + ' ' + sb.toString());
		final String titleRow = getRow(ruleProperty, TABLE_WIDTH);

		final List<String> ruleContent = new ArrayList<>();
		// The label column is 12 wide (Description plus one space) and the value column 68,
		// together filling the 80-character table.
		final int[] columnWidths = {DESCRIPTION.length() + 1, TABLE_WIDTH - (DESCRIPTION.length() + 1)};
		// The one-entry title list is reused as the label/value pair for every detail row.
		ruleProperty.set(0, UID);
		ruleProperty.add(rule.getUID());
		ruleContent.add(getRow(ruleProperty, columnWidths));

		// UID and Tags rows always appear; Name and Description rows only when non-null.
		if (rule.getName() != null) {
			ruleProperty.set(0, NAME);
			ruleProperty.set(1, rule.getName());
			ruleContent.add(getRow(ruleProperty, columnWidths));
		}

		if (rule.getDescription() != null) {
			ruleProperty.set(0, DESCRIPTION);
			ruleProperty.set(1, rule.getDescription());
			ruleContent.add(getRow(ruleProperty, columnWidths));
		}

		ruleProperty.set(0, TAGS);
		ruleProperty.set(1, sortSet(rule.getTags()).toString());
		ruleContent.add(getRow(ruleProperty, columnWidths));

		// A section is left out entirely when collectRecords gets a null or empty collection.
		ruleContent.addAll(collectRecords(columnWidths, TRIGGERS, rule.getTriggers()));

		ruleContent.addAll(collectRecords(columnWidths, FLOW, rule.getFlow()));

		return getTableContent(TABLE_WIDTH, ruleContent, titleRow);
	}

	/**
	 * Copies the set and sorts the copy in natural order, leaving the input untouched; the list's
	 * toString then prints the tags in brackets.
	 */
	public static ArrayList<String> sortSet(Set<String> set) {
		ArrayList<String> tags = new ArrayList<>(set);
		Collections.sort(tags);
		return tags;
	}

	/**
	 * Same layout as printRule, but the title is only the UID and a Variables section comes before
	 * the triggers.
	 */
	public static String printTemplate(Template template) {
		final List<String> templateProperty = new ArrayList<>();
		templateProperty.add(template.getUID());
		final String titleRow = getRow(templateProperty, TABLE_WIDTH);

		final List<String> templateContent = new ArrayList<>();
		final int[] columnWidths = {DESCRIPTION.length() + 1, TABLE_WIDTH - (DESCRIPTION.length() + 1)};
		templateProperty.set(0, UID);
		templateProperty.add(template.getUID());
		templateContent.add(getRow(templateProperty, columnWidths));

		if (template.getName() != null) {
			templateProperty.set(0, NAME);
			templateProperty.set(1, template.getName());
			templateContent.add(getRow(templateProperty, columnWidths));
		}

		if (template.getDescription() != null) {
			templateProperty.set(0, DESCRIPTION);
			templateProperty.set(1, template.getDescription());
			templateContent.add(getRow(templateProperty, columnWidths));
		}

		templateProperty.set(0, TAGS);
		templateProperty.set(1, sortSet(template.getTags()).toString());
		templateContent.add(getRow(templateProperty, columnWidths));

		// Variables are pre-rendered into strings, so collectRecords passes them through unchanged
		// under the Variables label.
		templateContent.addAll(collectRecords(columnWidths, VARIABLES,
				getVariablesRecords(columnWidths[1], template.getVariables())));

		templateContent.addAll(collectRecords(columnWidths, TRIGGERS, template.getTriggers()));

		templateContent.addAll(collectRecords(columnWidths, FLOW, template.getFlow()));

		return getTableContent(TABLE_WIDTH, templateContent, titleRow);
	}

	/**
	 * Same label/value layout as printRule, ending with Inputs and Outputs sections.
	 */
	public static String printHandler(Handler handler) {
		int[] columnWidths = {TABLE_WIDTH};
		final List<String> handlerProperty = new ArrayList<>();
		handlerProperty.add(handler.getUID());
		final String titleRow = getRow(handlerProperty, columnWidths);

		final List<String> handlerContent = new ArrayList<>();
		columnWidths = new int[] { DESCRIPTION.length() + 1, TABLE_WIDTH - (DESCRIPTION.length() + 1) };
		handlerProperty.set(0, UID);
		handlerProperty.add(handler.getUID());
		handlerContent.add(getRow(handlerProperty, columnWidths));

		if (handler.getName() != null) {
			handlerProperty.set(0, NAME);
			handlerProperty.set(1, handler.getName());
			handlerContent.add(getRow(handlerProperty, columnWidths));
		}

		if (handler.getDescription() != null) {
			handlerProperty.set(0, DESCRIPTION);
			handlerProperty.set(1, handler.getDescription());
			handlerContent.add(getRow(handlerProperty, columnWidths));
		}

		handlerProperty.set(0, TAGS);
		handlerProperty.set(1, sortSet(handler.getTags()).toString());
		handlerContent.add(getRow(handlerProperty, columnWidths));

		handlerContent.addAll(collectRecords(columnWidths, INPUTS, handler.getInputs()));

		handlerContent.addAll(collectRecords(columnWidths, OUTPUTS, handler.getOutputs()));

		return getTableContent(TABLE_WIDTH, handlerContent, titleRow);
	}

	/**
	 * Returns an empty list for a null or empty collection. Otherwise it returns one line per
	 * string, several lines per Instruction, or one flattened line per other object. The label
	 * goes on the first line, and every later line is indented to the value column.
	 */
	private static List<String> collectRecords(int[] columnWidths, String prop, Collection<?> list) {
		List<String> data = new ArrayList<>();
		boolean toSort = false;
		if (list != null && !list.isEmpty()) {
			for (final Object element: list) {
				if (element instanceof String) {
					data.add((String)element);
				} else if (element instanceof Instruction) {
					data.addAll(getInstructionRecords(columnWidths[1], (Instruction)element));
				} else {
					data.add(getFlatRecord(element));
					toSort = true;
				}
			}

			// Any flattened element causes the whole list to be sorted, including string and
			// instruction lines, so flattened records appear in alphabetical order.
			if (toSort) {
				data = data.stream().sorted((a, b) -> a.compareTo(b)).collect(Collectors.toList());
			}

			final String dataGet = data.get(0);
			// The padding between label and first value is the label column width minus the label
			// length, or the label length itself when the label is wider. Example: with width 12
			// and label Flow, 8 spaces follow, so the value starts at column 12.
			final int len = ((columnWidths[0] - prop.length()) < 0 ? prop.length() : (columnWidths[0] - prop.length()))
					+ dataGet.length();
			final String formatString = "%1$" + len + 's';
			String formatted = format(formatString, dataGet);
			data.set(0, prop + formatted);

			for (int i = 1; i < data.size(); i++) {
				// Continuation lines are right-aligned within their own length plus the label
				// width, which prefixes exactly columnWidths[0] spaces.
				formatted = format("%1$" + (columnWidths[0] + data.get(i).length()) + 's', data.get(i));
				data.set(i, formatted);
			}
		}
		return data;
	}

	/**
	 * Joins the ordered getter values as key=value pairs in braces, for example {Id=x, Type=y}.
	 */
	private static <T> String getFlatRecord(T value) {

		return '{'
				+ getRecord(value).entrySet().stream().map(a -> a.getKey() + '=' + a.getValue())
						.collect(Collectors.joining(", "))
				+ '}';
	}

	/**
	 * Calls each listed getter by reflection, in order. The key is the method name with its
	 * leading non-uppercase characters removed, so getHandlerUID becomes HandlerUID and isRequired
	 * becomes Required. Null results and failing calls are dropped, and LinkedHashMap keeps the
	 * getter order.
	 */
	private static <T> Map<String, String> getRecord(T value) {
		String methodName[] = getOrderedMethodsForClass(value);

		final Map<String, String> record = Arrays.asList(methodName).stream().map(a -> {
			try {
				final Object invoke = value.getClass().getMethod(a).invoke(value);
				return new String[] {a.replaceAll("^[^A-Z]+", ""), invoke == null ? null : invoke.toString()};
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
					| NoSuchMethodException | SecurityException e) {
				return null;
			}
		}).filter(a -> a != null && a[1] != null)
				.collect(LinkedHashMap::new, (map, item) -> map.put(item[0], item[1]), (map, item) -> map.putAll(item));
		return record;
	}

	/**
	 * For each parameter, writes its id in a 52-wide column and a dash line of the value column's
	 * width. It then adds one label/value row per remaining property, sized to fit inside the
	 * value column.
	 */
	private static List<String> getVariablesRecords(int columnWidth, List<ParameterMetadata> parameterMetadatas) {
		final List<String> variables = new ArrayList<>();
		if (parameterMetadatas != null && !parameterMetadatas.isEmpty()) {
			for (final ParameterMetadata parameter: parameterMetadatas) {
				variables.add(getColumn(COLUMN_PROPERTY_VALUE, parameter.getId()));
				variables.add(getColumn(columnWidth, printChars('-', columnWidth)));

				final int[] columnWidths = { DESCRIPTION.length() + 1, columnWidth - (DESCRIPTION.length() + 1) };
				final String[] configParamProperty = { "", "" };

				variables.addAll(getRecord(parameter).entrySet().stream()
						.filter(a -> !ID.equals(a.getKey()) && !(a.getValue().equals("[]"))).map(a -> {
							configParamProperty[0] = a.getKey();
							configParamProperty[1] = a.getValue();
							// The shared two-element array is formatted at once, so reusing it for
							// the next property does not alter rows already built.
							return getRow(Arrays.asList(configParamProperty), columnWidths);
						}).collect(Collectors.toList()));
			}
		}
		return variables;
	}

	/**
	 * Starts with the instruction id and a dash line as a sub-table heading, then adds one row per
	 * property other than the id.
	 */
	public static List<String> getInstructionRecords(int columnWidth, Instruction instruction) {
		List<String> instructionContent = new ArrayList<>();
		instructionContent.addAll(getTableTitle(getRow(Collections.singletonList(instruction.getId()), columnWidth), columnWidth));

		int[] columnWidths = { DESCRIPTION.length() + 1, columnWidth - (DESCRIPTION.length() + 1)};

		instructionContent.addAll(getRecord(instruction).entrySet().stream().filter(a -> !ID.equals(a.getKey()))
				.map(a -> {
					// The bindings entry becomes a nested section. Its lines are joined into one
					// string with newline-plus-indent separators, so it stays a single list
					// element.
					if (BINDINGS.equals(a.getKey())) {
						final Set<InputBinding> bindings = instruction.getBindings();
						return collectRecords(columnWidths, BINDINGS, bindings).stream()
								.collect(Collectors.joining("\n" + printChars(' ', columnWidths[0])));
					} else {
						return getRow(Arrays.asList(a.getKey(), a.getValue()), columnWidths);
					}
				}).collect(Collectors.toList()));

		return instructionContent;
	}

	/**
	 * Chooses getters by exact runtime class, so an instance of a subclass, or of any other type,
	 * gets no names and flattens to {}.
	 */
	private static <T> String[] getOrderedMethodsForClass(T obj) {
		String[] methodName = new String[0];
		if (obj.getClass().equals(InputBinding.class)) {
			methodName = new String[] { "getId", "getType", "getSource" };
		} else if (obj.getClass().equals(ParameterMetadata.class)) {
			methodName = new String[] { "getId", "getType", "getClasses", "getNamespace", "getContext", "isRequired",
					"getName", "getDescription", "getPattern", "getMin", "getMax", "getStep", "getOptions" };
		}else if (obj.getClass().equals(Instruction.class)) {
			methodName = new String[] { "getId", "getHandlerUID", "getName", "getDescription", "getBindings" };
		}
		return methodName;
	}

}
