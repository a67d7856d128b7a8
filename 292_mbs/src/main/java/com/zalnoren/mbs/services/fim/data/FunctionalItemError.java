package com.zalnoren.mbs.services.fim.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.lang.reflect.Method;

/**
 * The functional item errors that could occur on the FIM runtime.
 */
@Deprecated
@Version("1.0.0")
public class FunctionalItemError {

    /**
     * This error code indicates that the reason for the exception is not known.
     */
    public static final int CODE_UNDEFINED = 0;

    /**
     * Indicates that an error occurred and an Exception was raised because of illegal arguments. 
     */
    public static final int CODE_ILLEGAL_ARGUMENT = 1;

    /**
     * Indicates that an error occurred and an Exception was raised because the operation was 
     * invoked on an error state.
     */
    public static final int CODE_ILLEGAL_STATE = 2;

    /**
     * The functional item error code indicating the reason that led to the error.
     */
    private int code;

    /**
     * The error class name. If it is a Throwable, the class name field holds the throwable class 
     * name.
     */
    private final String className;

    /**
     * The error message.
     */
    private final String message;

    /**
     * The error Throwable details if the error has been obtained from a Throwable.
     */
    private final String details;

    /**
     * The internal error if any could lead to the current error.
     */
    private final FunctionalItemError cause;

    /**
     * Constructs a functional item error object from the specified functional item error code.
     * 
     * @param code
     */
    public FunctionalItemError(int code) {
        this(code, null, null, null);
    }

    /**
     * Constructs a FunctionalItemError from a Throwable.
     * 
     * @param throwable
     * @throws IllegalArgumentException if the specified throwable param is null
     */
    public FunctionalItemError(Throwable throwable) {
        if (throwable == null) {
            throw new IllegalArgumentException("The throwable object expected.");
        }

        // Resolved before the fields below so that a getCode result from the throwable sets the
        // code; for a nested cause the code is resolved the same way.
        this.code = getThrowableCode(throwable);
        this.className = throwable.getClass().getName();
        this.message = throwable.getMessage();
        this.details = getThrowableDetails(throwable);
        // Builds a chain of errors mirroring the throwable's cause chain, each converted with this
        // same constructor.
        this.cause = getThrowableCause(throwable);
    }

    /**
     * Constructs a FunctionalItemError from a Throwable with specified functional item error 
     * code.
     * 
     * @param code
     * @param throwable
     * @throws IllegalArgumentException if the specified throwable param is null
     */
    public FunctionalItemError(int code, Throwable throwable) {
        // Resolves all fields from the throwable first, then replaces the resolved code with the
        // given one.
        this(throwable);
        this.code = code;
    }

    /**
     * Maps the metadata properties, in order, onto these constructor parameters; the cause is not
     * part of this form and is always null here.
     */
    @Constructor({"code", "className", "message", "details"})
    public FunctionalItemError(int code, String className, String message, String details) {
        this.code = code;
        this.className = className;
        this.message = message;
        this.details = details;
        this.cause = null;
    }

    /**
     * Resolves the throwable code.
     */
    private static int getThrowableCode(Throwable throwable) {
        // First handle standard exceptions.
        if (throwable instanceof IllegalArgumentException) {
            // Standard argument and state exceptions map to fixed codes before any reflective
            // lookup.
            return CODE_ILLEGAL_ARGUMENT;
        } else if (throwable instanceof IllegalStateException) {
            return CODE_ILLEGAL_STATE;
        } else {
            // If the throwable contains an int getCode method, its result is used as code.
            Class excClass = throwable.getClass();
            try {
                // Will throw NoSuchMethodException if no such method.
                Method method = excClass.getMethod("getCode");
                Class returnType = method.getReturnType();
                // A getCode returning anything other than a primitive int, such as long or
                // Integer, is not used and yields the undefined code.
                if (returnType != int.class) {
                    return CODE_UNDEFINED;
                }
                try {
                    // The reflective call boxes the int result, so the cast to Integer holds
                    // whenever the return type check above passed.
                    Integer result = (Integer)method.invoke(throwable, (Object[])null);
                    return result.intValue();
                } catch (Throwable t1) {
                    return CODE_UNDEFINED;
                }
            } catch (Throwable t) {
                return CODE_UNDEFINED;
            }
        }
    }

    /**
     * Resolves the throwable details.
     */
    private static String getThrowableDetails(Throwable throwable) {
        if (throwable == null) {
            throw new IllegalArgumentException("The throwable object expected.");
        }

        StackTraceElement[] trace = throwable.getStackTrace();
        int len = trace.length;
        // Reserves 1024 characters per stack frame; an empty trace gives a zero capacity and an
        // empty string.
        StringBuffer traceDetails = new StringBuffer(1024 * len);
        if (len > 0) {
            // Frames are joined by newlines with no trailing separator, so three frames give
            // "a\nb\nc".
            traceDetails.append(trace[0]);
        }
        for (int i = 1; i < len; i++) {
            traceDetails.append('\n');
            traceDetails.append(trace[i]);
        }

        return traceDetails.toString();
    }

    /**
     * Resolves the throwable cause as an error.
     */
    private static FunctionalItemError getThrowableCause(Throwable throwable) {
        Throwable tCause = throwable.getCause();
        if (tCause == null) {
            return null;
        }

        // Recurses through the cause chain, so every nested cause becomes its own error object.
        return new FunctionalItemError(tCause);
    }

    // GETTER METHODS

    @Description("The error code.")
    public int getCode() {
        return code;
    }

    @Description("The error class name. If it is a Throwable, the class name field holds the throwable class name.")
    public String getClassName() {
        return className;
    }

    @Description("The error message.")
    public String getMessage() {
        return message;
    }

    @Description("The error details.")
    public String getDetails() {
        return details;
    }

    @Description("The internal error, if specified.")
    public FunctionalItemError getCause() {
        return cause;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("FunctionalItemError [code=");
        sb.append(code);
        sb.append(", className=");
        sb.append(className);
        sb.append(", message=");
        sb.append(message);
        sb.append(", details=");
        sb.append(details);
        sb.append(", cause=");
        sb.append(cause);
        sb.append(']');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Includes the cause, so the hash walks the whole cause chain.
        result = prime * result + ((cause == null) ? 0 : cause.hashCode());
        result = prime * result + ((className == null) ? 0 : className.hashCode());
        result = prime * result + code;
        result = prime * result + ((details == null) ? 0 : details.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FunctionalItemError other = (FunctionalItemError)obj;
        // Compares causes recursively, so two errors are equal only if their full cause chains are
        // equal.
        if (cause == null) {
            if (other.cause != null) {
                return false;
            }
        } else if (!cause.equals(other.cause)) {
            return false;
        }
        if (className == null) {
            if (other.className != null) {
                return false;
            }
        } else if (!className.equals(other.className)) {
            return false;
        }
        if (code != other.code) {
            return false;
        }
        if (details == null) {
            if (other.details != null) {
                return false;
            }
        } else if (!details.equals(other.details)) {
            return false;
        }
        if (message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!message.equals(other.message)) {
            return false;
        }
        return true;
    }

}
