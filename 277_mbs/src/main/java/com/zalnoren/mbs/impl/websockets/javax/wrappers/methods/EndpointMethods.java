/*
 * Scans an endpoint class's public methods by reflection and wraps its open, close and error
 * handlers as BasicAnnotatedMethod. Its message handlers become OnMessageMethod, sorted into text,
 * binary and pong slots by the type each wrapper reports. Construction throws DeploymentException
 * when open, close or error is annotated on more than one method, or when two message handlers
 * share a type. A handler that is absent leaves its field null, so callers must check before use.
 * Each basic handler also accepts one extra parameter class, which is later filled by class key
 * through Execution.set.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers.methods;

import com.zalnoren.mbs.impl.websockets.javax.wrappers.EndpointWrapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EndpointMethods} is a container to hold all the methods of a given endpoint class
 */
public class EndpointMethods {
    private static final Logger LOGGER = LoggerFactory.getLogger(EndpointWrapper.class);
    public final BasicAnnotatedMethod onOpen;
    public final BasicAnnotatedMethod onClose;
    public final BasicAnnotatedMethod onError;
    
    public final OnMessageMethod onTextMessage;
    public final OnMessageMethod onBinaryMessage;
    public final OnMessageMethod onPongMessage;

    public EndpointMethods(Class<?> endpointClass) throws DeploymentException {
        onOpen = getBasicMethod(endpointClass, OnOpen.class, EndpointConfig.class);
        onClose = getBasicMethod(endpointClass, OnClose.class, CloseReason.class);
        onError = getBasicMethod(endpointClass, OnError.class, Throwable.class);

        List<Method> onMessageMethods = findMethods(endpointClass, OnMessage.class);
        OnMessageMethod text = null;
        OnMessageMethod binary = null;
        OnMessageMethod pong = null;
        // Each wrapped method is offered to all three slots, but only the slot matching its type
        // changes. Methods taking String and ByteBuffer fill text and binary; a second String
        // method throws.
        for(Method method : onMessageMethods) {
            OnMessageMethod onMessage = OnMessageMethod.instance(method);
            text = returnIfMatching(endpointClass, text, onMessage, OnMessageMethod.MessageType.STRING);
            binary = returnIfMatching(endpointClass, binary, onMessage, OnMessageMethod.MessageType.BINARY);
            pong = returnIfMatching(endpointClass, pong, onMessage, OnMessageMethod.MessageType.PONG);
        }
        onTextMessage = text;
        onBinaryMessage = binary;
        onPongMessage = pong;
    }

    private static OnMessageMethod returnIfMatching(Class<?> endpointClass, OnMessageMethod existing,
                                                    OnMessageMethod current, OnMessageMethod.MessageType type)
            throws DeploymentException {

        // A wrapper of another type leaves this slot as it was.
        if (current.type() != type) {
            return existing;
        }
        if (existing != null) {
            throw new DeploymentException(endpointClass + " has multiple OnMessage methods for " + type + " messages!");
        }
        return current;
    }

    private static BasicAnnotatedMethod getBasicMethod(Class<?> endpointClass,
            Class<? extends Annotation> annotation, Class<?> ... additionalTypes) throws DeploymentException {
        
        Method method = findMethod(endpointClass, annotation);
        // A missing handler is not an error; it is only logged at debug level.
        if (method == null) {
            LOGGER.debug(endpointClass + " has no method annotated with " + annotation.getName());
            return null;
        }
        return BasicAnnotatedMethod.instance(method, additionalTypes);
    }

    private static Method findMethod(Class<?> endpointClass, Class<? extends Annotation> annotation)
            throws DeploymentException {

        Method result = null;
        // getMethods covers public methods, inherited ones included, so non-public annotated
        // methods are never found.
        for(Method method : endpointClass.getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                if (result != null) {
                    throw new DeploymentException(endpointClass + " contains multiple methods annotated with "
                            + annotation.getName());
                }
                result = method;
            }
        }
        return result;
    }

    private static List<Method> findMethods(Class<?> endpointClass, Class<? extends Annotation> annotation) {

        List<Method> result = new ArrayList<>();
        for(Method method : endpointClass.getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                result.add(method);
            }
        }

        // An empty result is only logged; the constructor's loop then leaves all three message
        // fields null.
        if (result.isEmpty()) {
            LOGGER.debug(endpointClass + " has no method annotated with " + annotation.getName());
        }

        return result;
    }
}
