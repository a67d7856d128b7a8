package com.zalnoren.mbs.impl.services.things.rest.access;

import java.util.List;

/**
 * Utility class that packs all arguments, needed for Execution of Thing messages.
 * 
 */
public class ExecutionParameters {
    private final String replyTo;
    private final String correlationId;
    private final String thingId;
    private final String featureId;
    private final String messageSubject;
    private final List<Object> arguments;

    /**
     * Validating constructor. Only <code>replyTo</code> and <code>arguments</code> may be <code>null</code>.
     * 
     * @param replyTo - The reply-to parameter of the message.
     * @param correlationId - The id of the current message.
     * @param thingId - The id of the Thing that shall be executed.
     * @param featureId - The id of the Thing Feature that shall be used for execution of the message.
     * @param messageSubject - The subject of the message.
     * @param arguments - The arguments of the message.
     * @throws IllegalArgumentException if some of the required parameters is <code>null</code>
     */
    protected ExecutionParameters(
            String replyTo,
            String correlationId,
            String thingId,
            String featureId,
            String messageSubject,
            List<Object> arguments) {
        // The null checks run here and not in the builder, so a builder missing these values fails
        // only at build(). An empty string is accepted.
        if (correlationId == null || thingId == null || featureId == null || messageSubject == null) {
            throw new IllegalArgumentException("Missing some of the required parameters.");
        }

        this.replyTo = replyTo;
        this.correlationId = correlationId;
        this.thingId = thingId;
        this.featureId = featureId;
        this.messageSubject = messageSubject;
        // The list is stored as given, so later changes by the caller are visible through
        // getArguments().
        this.arguments = arguments;
    }

    /**
     * `reply-to` parameter of the response.
     * 
     * @return The reply-to parameter of the message.
     */
    public String getReplyTo() {
        return replyTo;
    }

    /**
     * The id of the current message (`correlation-id`).
     * 
     * @return The id of the current message.
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * The id of the Thing that shall be executed.
     * 
     * @return The id of the Thing that shall be executed.
     */
    public String getThingId() {
        return thingId;
    }

    /**
     * The id of the Thing Feature that shall be used for the execution.
     * 
     * @return The id of the Thing Feature that shall be used for the execution.
     */
    public String getFeatureId() {
        return featureId;
    }

    /**
     * The subject of the message.
     * 
     * @return The subject of the message.
     */
    public String getMessageSubject() {
        return messageSubject;
    }

    /**
     * The arguments of the message.
     * 
     * @return The arguments of the message.
     */
    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * Builder class for ExecutionParameters.
     * 
     */
    public static class ExecutionParametersBuilder {

        /**
         * The fields are package-visible and unvalidated. The required fields are checked only by
         * the ExecutionParameters constructor.
         */
        String replyTo;
        String correlationId;
        String thingId;
        String featureId;
        String messageSubject;
        List<Object> arguments;

        /**
         * These values can be replaced later through thingId() and featureId().
         */
        public ExecutionParametersBuilder(String thingId, String featureId) {
            this.thingId = thingId;
            this.featureId = featureId;
        }

        public ExecutionParametersBuilder replyTo(String replyTo) {
            this.replyTo = replyTo;
            return this;
        }

        public ExecutionParametersBuilder correlationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public ExecutionParametersBuilder thingId(String thingId) {
            this.thingId = thingId;
            return this;
        }

        public ExecutionParametersBuilder featureId(String featureId) {
            this.featureId = featureId;
            return this;
        }

        public ExecutionParametersBuilder messageSubject(String messageSubject) {
            this.messageSubject = messageSubject;
            return this;
        }

        public ExecutionParametersBuilder arguments(List<Object> arguments) {
            this.arguments = arguments;
            return this;
        }

        /**
         * This throws IllegalArgumentException if the correlation id, thing id, feature id or
         * subject is still null.
         */
        public ExecutionParameters build() {
            return new ExecutionParameters(replyTo, correlationId, thingId, featureId, messageSubject, arguments);
        }
    }
}
