package com.zalnoren.mbs.services.fim;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.lang.reflect.Method;

/**
 * The error type that represents common error information which may either
 * be thrown from the <code>FunctionalItem</code> instances as an exception or
 * consumed as return value. Most of the method exceptions are represented with
 * <code>Throwable</code>. Then it carries the error code and details as defined
 * from the Throwable interface. If the exception is not throwable (i.e typically
 * if the error is not returned by a thrown Java exception) the error object should
 * return a code by identifying its semantic. In this case the details is an optional.
 * The code is an integer value with client/provider scope.
 */
@Deprecated
@Version("1.0.0")
@Name("FunctionalItemError")
public class FunctionalItemError {
    /**
     * Default code for unidentified errors.
     */
	public static final int CODE_UNDEFINED = 0;

    /**
     * Invalid operation argument type or value error code.
     */
	public static final int CODE_ILLEGAL_ARGUMENT = 1;

    /**
     * The error code.
     */
    private int code;

    /**
     * The error class name. If this error is represented from a Java
     * throwable, the field contains the class name of the original exception
     * object.
     */
    private final String className;

    /**
     * The error message. If this error is represented from a Java throwable,
     * the field contains the exception message.
     */
    private final String message;

    /**
     * The error details. If this error is represented from a Java throwable,
     * the field contains the extracted exception stack trace.
     */
    private final String details;

    /**
     * The nested error representation. This field is nullable.
     */
    private final FunctionalItemError cause;

    /**
     * Constructs a <code>FunctionalItemError</code> without a message and given code.
     *
     * @param code The error code.
     */
    public FunctionalItemError(int code){
        // The class name, message and details are all null here, and the cause is always null for
        // this path.
        this(code, null, null, null);
    }

    /**
     * Constructs a <code>FunctionalItemError</code> object with code, class name,
     * message and details taken from <code>throwable</code>.
     *
     * @param throwable The throwable object that represents the original error.
     */
    public FunctionalItemError(Throwable throwable){
        // Null is rejected up front because every later step dereferences the throwable.
        if(throwable == null){
            throw new IllegalArgumentException("The throwable object expected.");
        }
        // The cause chain is converted recursively through this same constructor, so every nested
        // cause gets its own code, class name, message and details; the chain ends where getCause
        // returns null.
        this.code = FunctionalItemError.getThrowableCode(throwable);
        this.className = throwable.getClass().getName();
        this.message = throwable.getMessage();
        this.details = FunctionalItemError.getThrowableDetails(throwable);
        this.cause = FunctionalItemError.getThrowableCause(throwable);
    }

    /**
     * Constructs a <code>FunctionalItemError</code> object with the given code,
     * class name, message and details taken from <code>Throwable</code>.
     *
     * @param code The error code that will be set to the represented error.
     * @param throwable The throwable object that represents the original error.
     */
    public FunctionalItemError(int code, Throwable throwable){
        // The throwable-derived code is computed first and then overwritten, so the explicit code
        // wins even for an IllegalArgumentException; the cause still keeps its own derived code.
        this(throwable);
        // code is the only non-final field because this constructor must replace the value set by
        // the delegated constructor.
        this.code = code;
    }

    /**
     * Constructs a <code>FunctionalItemError</code> from given parameters.
     *
     * @param code The error code.
     * @param className The class name.
     * @param message The error message.
     * @param details The error details.
     */
    @Constructor({"code", "className", "message", "details"})
    public FunctionalItemError(int code, String className, String message, String details) {
        this.code = code;
        this.className = className;
        this.message = message;
        this.details = details;
        // Errors built from primitive attributes never carry a nested cause; only the throwable
        // constructor fills it.
        this.cause = null;
    }

    /**
     * Retrieves the throwable represented error code.
     *
     * @param throwable The throwable representing an error.
     * @return The throwable represented error code.
     */
    private static int getThrowableCode(Throwable throwable) {

        // IllegalArgumentException takes priority over any getCode method the exception class may
        // define, so a subclass of it always maps to CODE_ILLEGAL_ARGUMENT.
        if (throwable instanceof IllegalArgumentException) {
            return CODE_ILLEGAL_ARGUMENT;
        } else {
            Class excClass = throwable.getClass();

            try {
                // Any exception class with a public no-argument getCode returning a primitive int
                // donates its own code; for example, a getCode that returns 7 yields code 7. A
                // getCode returning Integer or long does not match and gives CODE_UNDEFINED.
                Method method = excClass.getMethod("getCode");
                Class returnType = method.getReturnType();
                if (returnType == int.class) {
                    // A getCode that throws, or any reflection failure, falls back to
                    // CODE_UNDEFINED, so building an error from a throwable never fails on the
                    // code lookup.
                    try {
                        return (Integer) method.invoke(throwable, (Object[]) null);
                    } catch (Throwable tt) {

                        return CODE_UNDEFINED;
                    }
                } else {

                    return CODE_UNDEFINED;
                }

            } catch (Throwable t) {

                return CODE_UNDEFINED;
            }
        }
    }

    /**
     * Retrieves the details of the throwable which represents the functional item error.
     *
     * @param throwable The throwable representing an error.
     * @return The exception stack trace.
     */
    private static String getThrowableDetails(Throwable throwable) {
        if(throwable == null){
            throw new IllegalArgumentException("The throwable object expected.");
        }
        // Stack frames are joined with newline separators, frame zero first; an exception with no
        // recorded stack trace gives an empty string rather than null.
        StackTraceElement[] trace = throwable.getStackTrace();
        int len = trace.length;
        if(len == 0){
            return "";
        }
        // The buffer is presized at 1024 characters per frame to avoid regrowth while appending.
        StringBuffer traceDetails = new StringBuffer(1024 * len);
        traceDetails.append(trace[0]);
        for(int i = 1; i < len; i++){
            traceDetails.append('\n');
            traceDetails.append(trace[i]);
        }
        return traceDetails.toString();
    }

    /**
     * Retrieves the internal cause of the error if any. Here the causing throwable
     * is represented as <code>FunctionalItemError</code> object.
     *
     * @param throwable The throwable that may contain the internal error cause.
     * @return The internal cause of the error if any. null if no internal error specified.
     */
    private static FunctionalItemError getThrowableCause(Throwable throwable){
        // A null cause ends the recursion; otherwise the nested throwable is converted the same
        // way as the outer one.
        Throwable tCause = throwable.getCause();
        if(tCause == null){
            return null;
        }else{
            return new FunctionalItemError(tCause);
        }
    }

    /**
     * Retrieves the error code.
     *
     * @return the error code.
     */
    @Description("The code of the error.")
    public int getCode() {

        return this.code;
    }

    /**
     * Retrieves the error class name. If this error is represented from a
     * Java throwable, the class name field holds the throwable class name.
     *
     * @return the error class name. If this error is represented from a Java throwable,
     * the class name field holds the throwable class name.
     */
    @Description("The error class name. If it is a Throwable, the class name field holds the throwable class name.")
    public String getClassName() {

        return this.className;
    }

    /**
     * Retrieves the error message.
     *
     * @return the error message.
     */
    @Description("The error message.")
    public String getMessage() {

        return this.message;
    }

    /**
     * Retrieves the error details.
     *
     * @return the error details.
     */
    @Description("The error details.")
    public String getDetails(){

        return this.details;
    }

    /**
     * Retrieves the internal error, if specified.
     *
     * @return The internal error if any. null if no internal error specified.
     */
    @Description("The internal error, if specified.")
    public FunctionalItemError getCause(){

        return this.cause;
    }

    @Override
    public String toString(){
        // The cause is appended through its own toString, so the whole nested chain, including
        // every cause's details, appears in one string.
        StringBuffer sb = new StringBuffer(256);
        sb.append("FunctionalItemError [code=");
        sb.append(this.code);
        sb.append(", className=");
        sb.append(this.className);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", details=");
        sb.append(this.details);
        sb.append(", cause=");
        sb.append(this.cause);
        sb.append(']');
        return sb.toString();
    }
}
