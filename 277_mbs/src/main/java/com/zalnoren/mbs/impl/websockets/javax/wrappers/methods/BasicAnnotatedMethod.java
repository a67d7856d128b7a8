package com.zalnoren.mbs.impl.websockets.javax.wrappers.methods;

import com.zalnoren.mbs.impl.websockets.javax.wrappers.SessionWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.DecodeException;
import javax.websocket.DeploymentException;
import javax.websocket.Session;
import javax.websocket.server.PathParam;

/**
 * A {@link BasicAnnotatedMethod} wraps an {@link OnClose} , {@link OnOpen} or {@link OnError} method and is used to
 * invoke the given method and fill its parameters.
 */
public class BasicAnnotatedMethod {
    /**
     * Path parameters may only be primitives, their boxed forms or String, matching the types
     * convertStringTo can produce.
     */
    protected static final List<Class> VALID_PARAM_TYPES = ClassUtils.allOf(ClassUtils.PRIMITIVE_AND_BOXED_TYPES,
                                                                            String.class);

    protected final Method method;
    /**
     * Keys are either a Class (Session or an additional supported type) or a String path parameter
     * name, so a parameter name never collides with a type key.
     */
    protected final Map<Object, Integer> argsIndices = new HashMap();
    /* cache the types to avoid cloning arrays in hot-spots */
    private final Class<?>[] types;
 
    /**
     * Parameter types are read once here; build must still be called before the wrapper is used,
     * otherwise argsIndices stays empty and no argument is ever filled.
     */
    protected BasicAnnotatedMethod(Method method) { 
        this.method = method;
        types = method.getParameterTypes();
    }
    
    /**
     * Creates a new {@link BasicAnnotatedMethod} object for the given method.
     * 
     * @param method - given method
     * @param additionalSupportedTypes - additional supported parameter types besides  {@link Session} and
     * {@link PathParam}
     * @return the wrapper of the given method
     * @throws DeploymentException - if there is problem with the annotations of the method.
     */
    public static BasicAnnotatedMethod instance(Method method, Class<?> ... additionalSupportedTypes) throws DeploymentException {
        BasicAnnotatedMethod result = new BasicAnnotatedMethod(method);
        result.build(method, additionalSupportedTypes);
        return result;
    }

    /**
     * Classification order matters: Session wins over any annotation, a PathParam wins over
     * additional types, and only the rest reach processParameter, which subclasses override to
     * accept message parameters.
     */
    protected void build(Method method, Class<?> ... additionalSupportedTypes) throws DeploymentException {
        checkReturnType(method.getReturnType());
        
        List<Class<?>> additionalTypes = Arrays.asList(additionalSupportedTypes);
        
        Parameter[] params = method.getParameters();
        for(int index = 0; index < params.length; index++) {
            Parameter param = params[index];
            Class<?> type = param.getType();
            // If two parameters have the same key, the later index overwrites the earlier one, so
            // only the last such parameter is filled and the others stay null.
            if (type == Session.class) {
                argsIndices.put(Session.class, index);
            } else if (param.isAnnotationPresent(PathParam.class)) {
                if (!VALID_PARAM_TYPES.contains(type)) {
                    throw new DeploymentException("Invalid type for PathParam annotation: " + type);
                }
                PathParam pathParam = param.getAnnotation(PathParam.class);
                argsIndices.put(pathParam.value(), index);
            } else if (additionalTypes.contains(type)){
                argsIndices.put(type, index);
            } else {
                processParameter(type, index);
            }
        }
    }

    /**
     * Subclasses override this to allow non-void returns; it runs before any parameter is
     * examined.
     */
    protected void checkReturnType(Class<?> returnType) throws DeploymentException {
        if (returnType != void.class) {
            throw new DeploymentException("Invalid declaration of " + method + " - return type must be void!");
        }
    }

    public Execution newExecution(SessionWrapper session, Map<String, String> pathParameters) throws DecodeException {
        return new Execution(session, pathParameters);
    }

    /**
     * The base wrapper rejects every parameter that is not a Session, a PathParam or an additional
     * type.
     */
    protected void processParameter(Class<?> type, int index) throws DeploymentException {
        throw new DeploymentException(String.format("Unexpected argument of type %s with index %d on method %s", type,
                                                    index, method));
    }

    /**
     * An {@link Execution} object is used to invoke the given method and can hold different parameters before invoking
     * it.
     */
    public class Execution {
        final Object[] args;

        /**
         * Arguments with no matching key stay null, which makes invoke fail for primitive
         * parameters that were never set.
         */
        public Execution(SessionWrapper session, Map<String, String> pathParameters) throws DecodeException {
            args = new Object[method.getParameterCount()];
            set(Session.class, session);
            for(Map.Entry<String, String> parameter : pathParameters.entrySet()) {
                Integer index = argsIndices.get(parameter.getKey());
                // Path parameters the method does not declare are ignored; a value that cannot be
                // converted raises DecodeException here rather than at invoke time.
                if (index != null) {
                    args[index] = ClassUtils.convertStringTo(types[index], parameter.getValue());
                }
            }
        }

        /**
         * Invoke the method with the given {@link BasicAnnotatedMethod}
         * @param endpoint - the endpoint of the execution
         * @throws IllegalAccessException - if the method is not accessible
         * @throws IllegalArgumentException - if the arguments do not match the method
         * @throws InvocationTargetException - if the method throws an exception
         */
        public Object invoke(Object endpoint) throws IllegalAccessException, IllegalArgumentException,
                                           InvocationTargetException {
            return method.invoke(endpoint, args);
        }
        
        /**
         * Sets an object for the argument with the given key
         * @param key - class or path parameter name of the argument  
         * @param value - object for the argument with the given key  
         */
        public Execution set(Object key, Object value) {
            Integer index = argsIndices.get(key);
            if (index != null) {
                args[index] = value;
            }
         
            return this;
        }
    }
    
    @Override
    public String toString() {
        return method.toString();
    }
}
