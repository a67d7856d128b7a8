package com.zalnoren.mbs.impl.websockets.javax.wrappers.methods;

import com.zalnoren.mbs.impl.websockets.javax.wrappers.SessionWrapper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.websocket.DecodeException;
import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.PongMessage;

import org.eclipse.jetty.util.BufferUtil;

/**
 * An {@link OnMessageMethod} wraps an {@link OnMessage} method and is used to invoke the given method and fill the
 * message parameter.
 */
public class OnMessageMethod extends BasicAnnotatedMethod {

    public static enum MessageType {
        STRING, BINARY, PONG
    }

    private static final List<Class> RAW_MESSAGE_TYPES = Arrays.asList(String.class, ByteBuffer.class, byte[].class);
    private static final List<Class> PRIMITIVE_AND_RAW_MESSAGE_TYPES = ClassUtils.allOf(RAW_MESSAGE_TYPES,
                                                                             ClassUtils.PRIMITIVE_AND_BOXED_TYPES);
    /**
     * void is allowed so that the method need not reply; the other types are the same set the
     * method may receive.
     */
    private static final List<Class> VALID_OUTPUT_TYPES = ClassUtils.allOf(PRIMITIVE_AND_RAW_MESSAGE_TYPES, void.class);
    /**
     * PongMessage is accepted as input only and is never a valid return type.
     */
    private static final List<Class> VALID_INPUT_TYPES = ClassUtils.allOf(PRIMITIVE_AND_RAW_MESSAGE_TYPES, PongMessage.class);
    private Class messageArgType;
    /**
     * Indices stay -1 when the parameter is absent; using a setter in that case indexes -1 and
     * throws ArrayIndexOutOfBoundsException.
     */
    private int messageArgIndex = -1;
    private int isFinIndex = -1;
    private MessageType type;
    private final long maxMessageSize;
    
    private OnMessageMethod(Method method, long maxMessageSize) {
        super(method);
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * Creates a new {@link OnMessageMethod} object for the given method.
     * 
     * @param method - given method
     * @return the wrapper of the given method
     * @throws DeploymentException - if there is a problem with the given method
     */
    public static OnMessageMethod instance(Method method) throws DeploymentException {
        OnMessage onMessageAnnotation = method.getAnnotation(OnMessage.class);
        // maxMessageSize is read before build so that it is fixed even if build fails.
        OnMessageMethod result = new OnMessageMethod(method, onMessageAnnotation.maxMessageSize());
        result.build(method);
        return result;
    }

    /**
     * @return {@link MessageType} of the method
     */
    public MessageType type() {
        return type;
    }

    /**
     * @return true if the method has parameter indicating whether the message has finished
     */
    public boolean isPartial() {
        return isFinIndex != -1;
    }

    /**
     * @return maximum message size of the method
     */
    public long maxMessageSize() {
        return maxMessageSize;
    }

    @Override
    protected void build(Method method, Class... additionalSupportedTypes) throws DeploymentException {
        super.build(method, additionalSupportedTypes);
        if (messageArgType == PongMessage.class) {
            type = MessageType.PONG;
        } else if (messageArgType == byte[].class || messageArgType == ByteBuffer.class){
            type = MessageType.BINARY;
        } else {
            type = MessageType.STRING;
        }
    }

    @Override
    protected void checkReturnType(Class returnType) throws DeploymentException {
        if (!VALID_OUTPUT_TYPES.contains(returnType)) {
            throw new DeploymentException("Invalid declaration of " + method + " - return type must be one of "
                    + VALID_OUTPUT_TYPES + "!");
        }
    }

    @Override
    protected void processParameter(Class type, int index) throws IllegalArgumentException, DeploymentException {
        if (VALID_INPUT_TYPES.contains(type)) {
            if (messageArgType == null) {
                messageArgType = type;
                messageArgIndex = index;
            } else if (type != boolean.class || isFinIndex != -1) {
                throw new DeploymentException("Invalid declaration of " + method
                        + " - only one parameter for message is allowed!");
            } else {
                isFinIndex = index;
            }
        } else {
            super.processParameter(type, index);
        }
    }

    /**
     * 
     * An {@link OnMessageExecution} object is used to invoke the given method and can hold a message parameter.
     */
    public class OnMessageExecution extends Execution {

        public OnMessageExecution(SessionWrapper session, Map<String, String> pathParameters) throws DecodeException {
            super(session, pathParameters);

        }

        /**
         * Set the message to given {@link String} message
         * 
         * @param message - value to be set
         * @return this execution
         * @throws DecodeException - if there is a problem with converting the string to the type of the expected message
         *             argument
         */
        public OnMessageExecution setMessage(String message) throws DecodeException {
            args[messageArgIndex] = ClassUtils.convertStringTo(messageArgType, message);
            return this;
        }

        /**
         * Set the message to given {@link ByteBuffer} message
         * 
         * @param message - value to be set
         * @return this execution
         */
        public OnMessageExecution setMessage(ByteBuffer message) {
            // A ByteBuffer is copied to a byte array unless the method takes the buffer itself.
            Object arg = messageArgType == ByteBuffer.class ? message : BufferUtil.toArray(message);
            args[messageArgIndex] = arg;
            return this;
        }

        /**
         * Set the message to given the given bytes message
         * 
         * @param message - value to be set
         * @return this execution
         */
        public Execution setMessage(byte[] message) {
            // Returns Execution rather than OnMessageExecution, so chaining after this call loses
            // the subtype.
            Object arg = messageArgType == byte[].class ? message : BufferUtil.toBuffer(message);
            args[messageArgIndex] = arg;
            return this;
        }

        /**
         * Set message argument to {@link PongMessage} with given application data
         * 
         * @param applicationData - application data of the pong message
         * @return this execution
         */
        public OnMessageExecution setPong(ByteBuffer applicationData) {
            // The application data buffer is handed through as is, with no copy.
            args[messageArgIndex] = new PongMessage() {

                @Override
                public ByteBuffer getApplicationData() {
                    return applicationData;
                }
            };
            return this;
        }

        /**
         * Set the boolean parameter to indicate if the message is final
         * 
         * @param isFin - to be set
         * @return this execution
         */
        public OnMessageExecution setFin(boolean isFin) {
            // The value is autoboxed; reflection unboxes it into the boolean parameter.
            args[isFinIndex] = isFin;
            return this;
        }
    }

    /**
     * Creates a new {@link OnMessageExecution} object for a given session and path parameters
     */
    @Override
    public OnMessageExecution newExecution(SessionWrapper session, Map<String, String> pathParameters)
            throws DecodeException {
        return new OnMessageExecution(session, pathParameters);
    }
}
