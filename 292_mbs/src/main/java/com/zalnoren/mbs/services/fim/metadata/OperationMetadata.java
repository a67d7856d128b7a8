package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a functional item operation: the method it invokes, its parameters' and return
 * value's types, the AsyncStatus property that reports it when it runs asynchronously, its
 * attributes, and the event it posts with the event's properties. An eventable operation (an event
 * with no method) has only the event name and properties.
 */
@Version("1.0.0")
public final class OperationMetadata extends Details {

	/**
	 * Null only for an eventable operation; the other constructors call method.getName() and so
	 * require a method.
	 */
	final Method method;
	private final List<TypeMetadata> parametersMetadata;
	private final TypeMetadata returnMetadata;
	private final String asyncStatusProperty;
	private final Map<String, String> attributes;
	private final String eventName;
	private final Map<String, TypeMetadata> eventProperties;

	/**
	 * All fields are set here; the parameter, attribute and event-property collections are wrapped
	 * by unmodifiableList and unmodifiableMap.
	 */
	private OperationMetadata(String name, Method method, String description,
		List<TypeMetadata> parametersMetadata, TypeMetadata returnMetadata, String asyncStatusProperty,
		Map<String, String> attributes, String eventName, Map<String, TypeMetadata> eventProperties) {
		super(name, description);
		this.method = method;
		this.parametersMetadata = unmodifiableList(parametersMetadata);
		this.returnMetadata = returnMetadata;
		this.asyncStatusProperty = asyncStatusProperty;
		this.attributes = unmodifiableMap(attributes);
		this.eventName = eventName;
		this.eventProperties = unmodifiableMap(eventProperties);
	}

	/**
	 * An operation whose execution state is reported through an AsyncStatus property.
	 */
	public OperationMetadata(Method method, String description, List<TypeMetadata> parametersMetadata,
		TypeMetadata returnMetadata, String asyncStatusProperty, Map<String, String> attributes) {
		// The operation's name is the method's name. No event is set, so getEventName returns
		// null.
		this(method.getName(), method, description, parametersMetadata, returnMetadata, asyncStatusProperty,
			attributes, null, null);
	}

	/**
	 * An operation that posts the given event (a null event name: no event) with the given event
	 * properties.
	 */
	public OperationMetadata(Method method, String description, List<TypeMetadata> parametersMetadata,
		TypeMetadata returnMetadata, Map<String, String> attributes, String eventName,
		Map<String, TypeMetadata> eventProperties) {
		// Operations built here always have a null AsyncStatus property. No public constructor
		// gives both an AsyncStatus property and an event.
		this(method.getName(), method, description, parametersMetadata, returnMetadata, null, attributes,
			eventName, eventProperties);
	}

	/**
	 * An eventable operation: an event that no method invokes.
	 */
	public OperationMetadata(String eventName, Map<String, TypeMetadata> eventProperties) {
		// The event name doubles as the operation's name. Method, description, parameters, return
		// type, AsyncStatus property and attributes are all null.
		this(eventName, null, null, null, null, null, null, eventName, eventProperties);
	}

	public List<TypeMetadata> getParametersMetadata() {
		return parametersMetadata;
	}

	public TypeMetadata getReturnMetadata() {
		return returnMetadata;
	}

	public String getAsyncStatusProperty() {
		return asyncStatusProperty;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getEventName() {
		return eventName;
	}

	public Map<String, TypeMetadata> getEventProperties() {
		return eventProperties;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{name=").append(getName());
		appendNotNullData(sb, ", parameters=", parametersMetadata);
		appendNotNullData(sb, ", return=", returnMetadata);
		appendNotNullData(sb, ", asyncStatusProperty=", asyncStatusProperty);
		appendNotNullData(sb, ", attributes=", attributes);
		appendNotNullData(sb, ", eventName=", eventName);
		appendNotNullData(sb, ", eventProperties=", eventProperties);
		// Details' own fields come last, just before the closing brace.
		toStringBuffer(sb);
		sb.append('}');
		return sb.toString();
	}
}
