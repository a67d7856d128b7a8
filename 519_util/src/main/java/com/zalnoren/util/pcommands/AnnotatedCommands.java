package com.zalnoren.util.pcommands;

import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A {@link PluggableCommands} group whose commands are the public methods of the subclass marked
 * with {@link Command}. A command line is dispatched to the method named by the command: the words
 * {@code -name} of the method's {@link Option} parameters set those options (a boolean option is a
 * flag; other options take the next word, and array, collection and map options all the words up
 * to the next option; maps take {@code key=value} words), and the remaining words fill its
 * {@link Argument} parameters in order (an array argument takes all that are left). Words are
 * converted to the parameter types: strings, primitives and their wrappers, enums, bundles (by id
 * or symbolic name) and classes with a static {@code valueOf(String)} or a {@code String}
 * constructor. A {@link PrintStream} parameter without annotation receives the command's output
 * stream, where {@link #println(String)} and the other print helpers also write while the command
 * runs.
 */
public abstract class AnnotatedCommands implements PluggableCommands {

	/** The value of an option default that stands for null. */
	private static final String NIL = "<nil>";

	/** Length of the line printed by {@link #dashLine()}. */
	private static final int DASHLINE_LENGTH = 80;

	/** The context of the bundle that holds the commands; may be null when not registered here. */
	protected final BundleContext bundleContext;

	private final String groupName;
	private final String groupDescription;

	/** Command methods by command name and alias. */
	private final Map<String, Method> commands = new HashMap<String, Method>();

	private final CommandInfo[] commandsInfo;

	/** The output stream of the command running in the current thread. */
	private final ThreadLocal<PrintStream> output = new ThreadLocal<PrintStream>();

	private ServiceRegistration<PluggableCommands> registration;

	/**
	 * @param bundleContext the context to register the commands with and to get services from
	 * @param groupName the name of the command group
	 * @param groupDescription the help text of the command group
	 */
	protected AnnotatedCommands(BundleContext bundleContext, String groupName, String groupDescription) {
		this.bundleContext = bundleContext;
		this.groupName = groupName;
		this.groupDescription = groupDescription;
		Map<String, CommandInfo> infos = new TreeMap<String, CommandInfo>();
		// getMethods returns public methods, inherited ones included, in no fixed order. The help
		// infos are therefore sorted by primary name in a TreeMap.
		for (Method method : getClass().getMethods()) {
			Command command = method.getAnnotation(Command.class);
			if (command == null) {
				continue;
			}
			// the subclass may be package-private
			method.setAccessible(true);
			Set<String> names = new LinkedHashSet<String>();
			names.add(command.name().length() > 0 ? command.name() : method.getName());
			names.addAll(Arrays.asList(command.aliases()));
			// The first method met keeps a clashing name or alias. Since the method order is not
			// fixed, which method that is is not fixed either.
			for (String name : names) {
				if (!commands.containsKey(name)) {
					commands.put(name, method);
				}
			}
			String[] namesArray = names.toArray(new String[names.size()]);
			// The first name is the primary one. A second method with the same primary name
			// replaces the earlier help entry.
			infos.put(namesArray[0], new CommandInfo(namesArray, command.description(), describeParameters(method)));
		}
		commandsInfo = infos.values().toArray(new CommandInfo[infos.size()]);
	}

	/**
	 * Registers this group as a {@link PluggableCommands} service with the {@code group} and
	 * {@code description} properties.
	 */
	public void register() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("group", groupName);
		props.put("description", groupDescription);
		// This needs a non-null bundle context.
		registration = bundleContext.registerService(PluggableCommands.class, this, props);
	}

	/**
	 * Unregisters the service registered by {@link #register()}.
	 */
	public void close() {
		ServiceRegistration<PluggableCommands> reg = registration;
		// The field is cleared before unregistering, so a second close does nothing.
		registration = null;
		if (reg != null) {
			try {
				reg.unregister();
			} catch (IllegalStateException alreadyUnregistered) {
				// the bundle has stopped and the framework has removed the service already
			}
		}
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupHelpMessage() {
		return groupDescription;
	}

	public CommandInfo[] getCommandsInfo() {
		// Returns a copy, so callers cannot reorder the group's own array.
		return commandsInfo.clone();
	}

	public void executeCommand(String command, String[] params, PrintStream out) {
		Method method = commands.get(command);
		if (method == null) {
			out.println("No such command: " + command);
			return;
		}
		Object[] args;
		try {
			args = parseArguments(method, params == null ? new String[0] : params, out);
		} catch (IllegalArgumentException e) {
			out.println(e.getMessage());
			printUsage(method, out);
			return;
		}
		// The previous stream is saved and restored, so a command that runs another command in the
		// same thread prints to the right stream afterwards.
		PrintStream previous = output.get();
		output.set(out);
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			// The command method's own exception is reported, and its stack trace goes to the
			// command output.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			out.println("Command " + command + " failed: " + cause);
			cause.printStackTrace(out);
		} catch (IllegalAccessException e) {
			out.println("Command " + command + " failed: " + e);
		} finally {
			output.set(previous);
		}
	}

	/**
	 * Converts the values of an array option or argument to the array type. An option default of
	 * {@code "<nil>"} gives null; for element types other than String empty values are skipped.
	 * Subclasses override this to read some array types their own way.
	 *
	 * @param clazz the array type
	 * @param spec the values
	 * @return the array
	 */
	@SuppressWarnings("unchecked")
	public <T> T resolveArray(Class<T> clazz, String[] spec) {
		// A null spec or "<nil>" gives a null array, not an empty one.
		if (spec == null || (spec.length == 1 && NIL.equals(spec[0]))) {
			return null;
		}
		Class<?> componentType = clazz.getComponentType();
		List<Object> values = new ArrayList<Object>(spec.length);
		for (String value : spec) {
			// For example, int[] from {"1", "", "2"} gives {1, 2}.
			if (componentType != String.class && value.length() == 0) {
				continue;
			}
			values.add(resolve(componentType, value));
		}
		// Array.set unboxes the values when the component type is primitive.
		Object array = Array.newInstance(componentType, values.size());
		for (int i = 0; i < values.size(); i++) {
			Array.set(array, i, values.get(i));
		}
		return (T) array;
	}

	/**
	 * Prints a text, without ending the line, to the output of the running command.
	 *
	 * @param text the text
	 */
	protected void print(String text) {
		out().print(text);
	}

	/**
	 * Prints a formatted text ({@link String#format(String, Object...)}), without ending the line,
	 * to the output of the running command.
	 *
	 * @param format the format
	 * @param args the format arguments
	 */
	protected void print(String format, Object... args) {
		out().print(String.format(format, args));
	}

	/**
	 * Prints a line to the output of the running command.
	 *
	 * @param text the line
	 */
	protected void println(String text) {
		out().println(text);
	}

	/**
	 * Prints a formatted line ({@link String#format(String, Object...)}) to the output of the
	 * running command.
	 *
	 * @param format the format
	 * @param args the format arguments
	 */
	protected void println(String format, Object... args) {
		out().println(String.format(format, args));
	}

	/**
	 * Prints a separator line of dashes to the output of the running command.
	 */
	protected void dashLine() {
		dashLine(DASHLINE_LENGTH);
	}

	/**
	 * Prints a separator line of dashes to the output of the running command.
	 *
	 * @param length the number of dashes
	 */
	protected void dashLine(int length) {
		PCommandsUtils.printChars(out(), '-', length, true);
	}

	/**
	 * @param clazz the service interface
	 * @return a service registered under the class name, or null if there is none
	 */
	protected <T> T getService(Class<T> clazz) {
		ServiceReference<T> ref = bundleContext.getServiceReference(clazz);
		return ref == null ? null : bundleContext.getService(ref);
	}

	/**
	 * @return the output of the command running in this thread, else System.out
	 */
	private PrintStream out() {
		PrintStream out = output.get();
		return out != null ? out : System.out;
	}

	private Object[] parseArguments(Method method, String[] params, PrintStream out) {
		Class<?>[] types = method.getParameterTypes();
		Type[] genericTypes = method.getGenericParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[types.length];

		Map<String, Integer> options = new HashMap<String, Integer>();
		for (int i = 0; i < types.length; i++) {
			Option option = find(annotations[i], Option.class);
			if (option != null) {
				options.put(option.name(), Integer.valueOf(i));
			}
		}

		Map<Integer, List<String>> given = new HashMap<Integer, List<String>>();
		List<String> words = new ArrayList<String>();
		for (int w = 0; w < params.length; w++) {
			// Only "-" followed by a declared option name is an option. Other words, such as "-5",
			// are plain words.
			Integer index = optionIndex(params[w], options);
			if (index == null) {
				words.add(params[w]);
				continue;
			}
			Class<?> type = types[index.intValue()];
			List<String> values = given.get(index);
			if (values == null) {
				values = new ArrayList<String>();
				given.put(index, values);
			}
			// A flag never takes a value, so in "-v false" the word "false" is left as an
			// argument.
			if (type == boolean.class || type == Boolean.class) {
				values.clear();
				values.add("true");
			} else if (isMultiValued(type)) {
				// A multi-valued option takes words up to the next option, and repeating the
				// option appends to its values.
				while (w + 1 < params.length && optionIndex(params[w + 1], options) == null) {
					values.add(params[++w]);
				}
			} else {
				if (w + 1 >= params.length) {
					throw new IllegalArgumentException("Missing value of option " + params[w]);
				}
				// For a single-valued option the last occurrence wins.
				values.clear();
				values.add(params[++w]);
			}
		}

		int next = 0;
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			Option option = find(annotations[i], Option.class);
			Argument argument = find(annotations[i], Argument.class);
			if (option != null) {
				List<String> values = given.get(Integer.valueOf(i));
				// An option that is not given falls back to the strings of its annotation default.
				String[] spec = values != null ? values.toArray(new String[values.size()]) : option.def();
				args[i] = convert(type, genericTypes[i], spec, "-" + option.name());
			} else if (argument != null) {
				if (type.isArray()) {
					// An array argument takes all remaining words. Any argument after it gets no
					// word and is either missing or defaulted.
					List<String> rest = words.subList(Math.min(next, words.size()), words.size());
					if (rest.isEmpty() && argument.required()) {
						throw new IllegalArgumentException("Missing argument " + (i + 1));
					}
					args[i] = resolveArray(type, rest.toArray(new String[rest.size()]));
					next = words.size();
				} else if (next < words.size()) {
					args[i] = convert(type, genericTypes[i], new String[] {words.get(next++)}, "argument " + (i + 1));
				} else if (argument.required()) {
					throw new IllegalArgumentException("Missing argument " + (i + 1));
				} else {
					args[i] = defaultValue(type);
				}
			} else if (type == PrintStream.class) {
				args[i] = out;
			} else {
				args[i] = defaultValue(type);
			}
		}
		// Words left after every argument is filled make the command line invalid.
		if (next < words.size()) {
			throw new IllegalArgumentException("Unexpected argument: " + words.get(next));
		}
		return args;
	}

	/**
	 * @return the parameter index of the option the word names, or null if it names none
	 */
	private static Integer optionIndex(String word, Map<String, Integer> options) {
		// A lone "-" is a plain word.
		return word.length() > 1 && word.charAt(0) == '-' ? options.get(word.substring(1)) : null;
	}

	private static boolean isMultiValued(Class<?> type) {
		return type.isArray() || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
	}

	/**
	 * Converts the values of an option or argument to its parameter type.
	 */
	private Object convert(Class<?> type, Type genericType, String[] spec, String what) {
		try {
			if (type.isArray()) {
				return resolveArray(type, spec);
			}
			// "<nil>" gives null, or zero for a primitive type.
			if (spec.length == 1 && NIL.equals(spec[0])) {
				return defaultValue(type);
			}
			if (Map.class.isAssignableFrom(type)) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (String entry : spec) {
					int eq = entry.indexOf('=');
					if (eq < 0) {
						throw new IllegalArgumentException("Expected key=value instead of '" + entry + '\'');
					}
					map.put(entry.substring(0, eq), entry.substring(eq + 1));
				}
				return map;
			}
			if (Collection.class.isAssignableFrom(type)) {
				Class<?> elementType = String.class;
				if (genericType instanceof ParameterizedType) {
					Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
					if (arg instanceof Class) {
						elementType = (Class<?>) arg;
					}
				}
				Collection<Object> collection = Set.class.isAssignableFrom(type)
						? new LinkedHashSet<Object>() : new ArrayList<Object>();
				for (String value : spec) {
					if (elementType != String.class && value.length() == 0) {
						continue;
					}
					collection.add(resolve(elementType, value));
				}
				return collection;
			}
			// An option whose default is empty gives null, or zero for a primitive type.
			if (spec.length == 0) {
				return defaultValue(type);
			}
			return resolve(type, spec[0]);
		} catch (IllegalArgumentException e) {
			// The message names the option or argument, e.g. "Invalid value of -n: ...".
			throw new IllegalArgumentException("Invalid value of " + what + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Converts one word to a type.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object resolve(Class<?> type, String value) {
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (type == boolean.class || type == Boolean.class) {
			// Any word other than "true", in any case, gives false rather than an error.
			return Boolean.valueOf(value);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(value);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(value);
		}
		if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(value);
		}
		if (type == char.class || type == Character.class) {
			if (value.length() != 1) {
				throw new IllegalArgumentException("'" + value + "' is not a single character");
			}
			return Character.valueOf(value.charAt(0));
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value);
		}
		if (type == Bundle.class) {
			return findBundle(value);
		}
		try {
			Method valueOf = type.getMethod("valueOf", String.class);
			// valueOf is used only if it is static and returns the type; otherwise a String
			// constructor is tried.
			if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType())) {
				return valueOf.invoke(null, value);
			}
		} catch (NoSuchMethodException e) {
			// try a constructor
		} catch (Exception e) {
			// The failure of valueOf itself is reported, not the reflection wrapper around it.
			throw new IllegalArgumentException(String.valueOf(e.getCause() != null ? e.getCause() : e), e);
		}
		try {
			Constructor<?> constructor = type.getConstructor(String.class);
			return constructor.newInstance(value);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("cannot convert '" + value + "' to " + type.getName(), e);
		} catch (Exception e) {
			throw new IllegalArgumentException(String.valueOf(e.getCause() != null ? e.getCause() : e), e);
		}
	}

	/**
	 * @return the installed bundle with the id or symbolic name, or null if there is none
	 */
	private Bundle findBundle(String idOrName) {
		if (bundleContext == null) {
			return null;
		}
		try {
			// A word that parses as a number is only looked up as an id. getBundle gives null for
			// an unknown id.
			return bundleContext.getBundle(Long.parseLong(idOrName));
		} catch (NumberFormatException notAnId) {
			for (Bundle bundle : bundleContext.getBundles()) {
				if (idOrName.equals(bundle.getSymbolicName())) {
					return bundle;
				}
			}
			return null;
		}
	}

	/**
	 * @return null, or the zero value of a primitive type
	 */
	private static Object defaultValue(Class<?> type) {
		// The zero value comes from a one-element array, e.g. 0 for int and false for boolean.
		return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
	}

	private static <A extends Annotation> A find(Annotation[] annotations, Class<A> type) {
		for (Annotation annotation : annotations) {
			if (type.isInstance(annotation)) {
				return type.cast(annotation);
			}
		}
		return null;
	}

	/**
	 * @return pairs of syntax and help text for the options and arguments of a command method
	 */
	private static String[] describeParameters(Method method) {
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		List<String> result = new ArrayList<String>();
		int argumentNumber = 0;
		for (int i = 0; i < types.length; i++) {
			Option option = find(annotations[i], Option.class);
			Argument argument = find(annotations[i], Argument.class);
			if (option != null) {
				String syntax = "-" + option.name();
				if (types[i] != boolean.class && types[i] != Boolean.class) {
					syntax += isMultiValued(types[i]) ? " <value>..." : " <value>";
				}
				result.add('[' + syntax + ']');
				result.add(option.description());
			} else if (argument != null) {
				// Arguments are numbered among arguments only, and an array argument shows "...",
				// as in "<arg2>...".
				String syntax = "<arg" + (++argumentNumber) + '>' + (types[i].isArray() ? "..." : "");
				result.add(argument.required() ? syntax : '[' + syntax + ']');
				result.add(argument.description());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static void printUsage(Method method, PrintStream out) {
		String[] params = describeParameters(method);
		// The array holds pairs, printed as syntax, padding, then the help text.
		for (int i = 0; i + 1 < params.length; i += 2) {
			out.print("  ");
			out.print(params[i]);
			PCommandsUtils.printSpaces(out, 28, params[i].length());
			out.print(' ');
			out.println(params[i + 1]);
		}
	}
}
