package com.zalnoren.mbs.services.zwave.util.loggerv2;

import com.zalnoren.mbs.impl.services.zwave.util.loggerv2.LogServiceManagerV2;

/**
 * Front end for one source class; every call funnels into callRealLogger, which forwards to
 * LogServiceManagerV2 with a numeric level (0 debug, 1 error, 2 warning, 3 info).
 */
public class ManagedLoggerV2 {

    /**
     * Public and only stored here; nothing in this class reads it, so setting it to false does not
     * stop any call from being forwarded.
     */
    public  boolean enabled = false;

    private final Class<?> source;
    private boolean isRegistered;

    public ManagedLoggerV2(Class<?> source) {
        // Stays false if registration fails, so the first log call retries it.
        isRegistered = false;
        this.source = source;
        // Registration passes this instance before the constructor has returned, so the manager
        // receives a logger whose setup has just finished.
        isRegistered = LogServiceManagerV2.registerSource(this.source, this);
    }

    public void  setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Accepts a context value but keeps nothing; calls have no effect.
     */
    public void setContext(int context) {
        
    }
    
    // log levels passed on: 0 = debug, 1 = error, 2 = warning, 3 = info
    private final void callRealLogger(int logLevel, String filePath, int lineNum, int methodEntryNum,
            Throwable error, String message, Object ... params) {
        // Registration is retried lazily on each call until it succeeds; once true it is never
        // reset here, and the flag is not synchronized, so concurrent first calls may register
        // more than once.
        if (!isRegistered) {
            isRegistered = LogServiceManagerV2.registerSource(this.source, this);
        }
        // Forwarding happens whether or not registration succeeded; only the retry above depends
        // on the flag.
        LogServiceManagerV2.trace_debug(source, logLevel, filePath, lineNum, methodEntryNum, error, message, params);
    }

    /**
     * Traces a debug message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_debug_new(String filePath, int lineNum, int methodEntryNum,
            Throwable error, String message, Object ... params) {
        // Level 0 is debug; the method number is passed on as given.
        callRealLogger(0, filePath, lineNum, methodEntryNum, error, message, params);
    }

    /**
     * Traces a debug message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_debug_new(String filePath, int lineNum, String methodEntryNum,
            Throwable error, String message, Object ... params) {
        // A String method number cannot be forwarded, so -1 is sent in its place.
        callRealLogger(0, filePath, lineNum, -1, error, message, params);
    }

    /**
     * Traces a debug message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_debug_new(String filePath, int lineNum, int methodEntryNum,
            String message, Object ... params) {
        // No throwable in this form, so null is sent as the error.
        callRealLogger(0, filePath, lineNum, methodEntryNum, null, message, params);
    }

    /**
     * Traces a debug message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_debug_new(String filePath, int lineNum, String methodEntryNum,
            String message, Object ... params) {
        // Both missing values are filled in: -1 for the method number and null for the error.
        callRealLogger(0, filePath, lineNum, -1, null, message, params);
    }

    /**
     * Delegates with a null error so all plain debug calls share one path.
     */
    public void debug(String message) {
        this.debug(message, null);
    }
    
    public void debug(String message, Throwable error) {
        // The plain methods carry no location, so the file is null and line and method number are
        // -1; no params are passed, so the array is empty.
        callRealLogger(0, null, -1, -1, error, message);
    }
    
    public void info(String message) {
        // Level 3 is info; there is no overload of info that takes a throwable.
        callRealLogger(3, null, -1, -1, null, message);
    }
    
    public void warning(String message) {
        this.warning(message, null);
    }
    
    /**
     * Level 2 is warning.
     */
    public void warning(String message, Throwable error) {
        callRealLogger(2, null, -1, -1, error, message);
    }
    
    public void error(String message) {
        this.error(message, null);
    }
    
    /**
     * Logs an error message.
     * @param message The error message
     * @param error The exception to log, may be null
     */
    public void error(String message, Throwable error) {
        // Level 1 is error; a null error is forwarded unchanged.
        callRealLogger(1, null, -1, -1, error, message);
    }

    /**
     * Traces an info message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_info_new(String filePath, int lineNum, int methodEntryNum,
            Throwable error, String message, Object ... params) {
        // Same shape as the debug traces, at level 3.
        callRealLogger(3, filePath, lineNum, methodEntryNum, error, message, params);
    }

    /**
     * Traces an info message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_info_new(String filePath, int lineNum, String methodEntryNum,
            Throwable error, String message, Object ... params) {
        // The String method number is dropped and -1 is sent.
        callRealLogger(3, filePath, lineNum, -1, error, message, params);
    }

    /**
     * Traces an info message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_info_new(String filePath, int lineNum, int methodEntryNum,
            String message, Object ... params) {
        callRealLogger(3, filePath, lineNum, methodEntryNum, null, message, params);
    }

    /**
     * Traces an info message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_info_new(String filePath, int lineNum, String methodEntryNum,
            String message, Object ... params) {
        callRealLogger(3, filePath, lineNum, -1, null, message, params);
    }

    /**
     * Traces a warning message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_warning_new(String filePath, int lineNum, int methodEntryNum,
            Throwable error, String message, Object ... params) {
        // Same shape as the debug traces, at level 2.
        callRealLogger(2, filePath, lineNum, methodEntryNum, error, message, params);
    }

    /**
     * Traces a warning message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_warning_new(String filePath, int lineNum, String methodEntryNum,
            Throwable error, String message, Object ... params) {
        // The String method number is dropped and -1 is sent.
        callRealLogger(2, filePath, lineNum, -1, error, message, params);
    }

    /**
     * Traces a warning message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_warning_new(String filePath, int lineNum, int methodEntryNum,
            String message, Object ... params) {
        callRealLogger(2, filePath, lineNum, methodEntryNum, null, message, params);
    }

    /**
     * Traces a warning message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_warning_new(String filePath, int lineNum, String methodEntryNum,
            String message, Object ... params) {
        callRealLogger(2, filePath, lineNum, -1, null, message, params);
    }

    /**
     * Traces an error message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_error_new(String filePath, int lineNum, int methodEntryNum, 
            Throwable error, String message, Object ... params) {
        // Same shape as the debug traces, at level 1.
        callRealLogger(1, filePath, lineNum, methodEntryNum, error, message, params);
    }

    /**
     * Traces an error message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param error : error exception
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_error_new(String filePath, int lineNum, String methodEntryNum, 
            Throwable error, String message, Object ... params) {
        // The String method number is dropped and -1 is sent.
        callRealLogger(1, filePath, lineNum, -1, error, message, params);
    }

    /**
     * Traces an error message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : method number
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_error_new(String filePath, int lineNum, int methodEntryNum, 
            String message, Object ... params) {
        callRealLogger(1, filePath, lineNum, methodEntryNum, null, message, params);
    }

    /**
     * Traces an error message accompanied by optional parameters.
     * @param filePath : the name of the file containing this trace statement
     * @param lineNum : the line number within the file where the trace statement is located
     * @param methodEntryNum : ignored; no method number is passed on
     * @param message : message to trace
     * @param params : optional parameters
     */
    @SuppressWarnings("unused")
    public final void trace_error_new(String filePath, int lineNum, String methodEntryNum, 
            String message, Object ... params) {
        callRealLogger(1, filePath, lineNum, -1, null, message, params);
    }


    // Short forms without file and line; the method number, where given, comes first.

    /** @return whether tracing is switched on for this source */
    public boolean isEnabled() {
        return enabled;
    }

    /** @return whether debug tracing is switched on for this source */
    public boolean isTraceDebugEnabled() {
        return enabled;
    }

    /** Traces a debug message. */
    public final void trace_debug(String message, Object ... params) {
        callRealLogger(0, null, -1, -1, null, message, params);
    }

    /** Traces a debug message with its method number. */
    public final void trace_debug(int methodEntryNum, String message, Object ... params) {
        callRealLogger(0, null, -1, methodEntryNum, null, message, params);
    }

    /** Traces a debug message with an error. */
    public final void trace_debug(Throwable error, String message, Object ... params) {
        callRealLogger(0, null, -1, -1, error, message, params);
    }

    /** Traces a debug message with its method number and an error. */
    public final void trace_debug(int methodEntryNum, Throwable error, String message, Object ... params) {
        callRealLogger(0, null, -1, methodEntryNum, error, message, params);
    }

    /** Traces a debug message with an error. */
    public final void trace_debug_throwable(Throwable error, String message, Object ... params) {
        callRealLogger(0, null, -1, -1, error, message, params);
    }

    /** Traces a debug message. */
    public final void traceDebug(String message, Object ... params) {
        callRealLogger(0, null, -1, -1, null, message, params);
    }

    /** Traces an info message. */
    public final void trace_info(String message, Object ... params) {
        callRealLogger(3, null, -1, -1, null, message, params);
    }

    /** Traces a warning message. */
    public final void trace_warning(String message, Object ... params) {
        callRealLogger(2, null, -1, -1, null, message, params);
    }

    /** Traces an error message. */
    public final void trace_error(String message, Object ... params) {
        callRealLogger(1, null, -1, -1, null, message, params);
    }

    /** Traces an error message with an error. */
    public final void trace_error(Throwable error, String message, Object ... params) {
        callRealLogger(1, null, -1, -1, error, message, params);
    }

    // Forms without file and line. They take fixed parameters, not "Object ...", so that calls of
    // the forms above (file, line, method number, message, ...) keep resolving to those.

    /** Traces a debug message without file and line. */
    public final void trace_debug_new(String message) {
        callRealLogger(0, null, -1, -1, null, message);
    }

    /** Traces a debug message with one parameter, without file and line. */
    public final void trace_debug_new(String message, Object param) {
        callRealLogger(0, null, -1, -1, null, message, param);
    }

    /** Traces a debug message with two parameters, without file and line. */
    public final void trace_debug_new(String message, Object param1, Object param2) {
        callRealLogger(0, null, -1, -1, null, message, param1, param2);
    }

    /** Traces a debug message with its parameters, without file and line. */
    public final void trace_debug_new(String message, Object[] params) {
        callRealLogger(0, null, -1, -1, null, message, params);
    }

    /** Traces a debug message with an error, without file and line. */
    public final void trace_debug_new(String message, Throwable error, Object[] params) {
        callRealLogger(0, null, -1, -1, error, message, params);
    }

    /** Traces a debug message with an error, without file and line. */
    public final void trace_debug_new(Throwable error, String message) {
        callRealLogger(0, null, -1, -1, error, message);
    }

    /** Traces a debug message with an error and one parameter, without file and line. */
    public final void trace_debug_new(Throwable error, String message, Object param) {
        callRealLogger(0, null, -1, -1, error, message, param);
    }

    /** Traces a info message without file and line. */
    public final void trace_info_new(String message) {
        callRealLogger(3, null, -1, -1, null, message);
    }

    /** Traces a info message with one parameter, without file and line. */
    public final void trace_info_new(String message, Object param) {
        callRealLogger(3, null, -1, -1, null, message, param);
    }

    /** Traces a info message with two parameters, without file and line. */
    public final void trace_info_new(String message, Object param1, Object param2) {
        callRealLogger(3, null, -1, -1, null, message, param1, param2);
    }

    /** Traces a info message with its parameters, without file and line. */
    public final void trace_info_new(String message, Object[] params) {
        callRealLogger(3, null, -1, -1, null, message, params);
    }

    /** Traces a info message with an error, without file and line. */
    public final void trace_info_new(String message, Throwable error, Object[] params) {
        callRealLogger(3, null, -1, -1, error, message, params);
    }

    /** Traces a info message with an error, without file and line. */
    public final void trace_info_new(Throwable error, String message) {
        callRealLogger(3, null, -1, -1, error, message);
    }

    /** Traces a info message with an error and one parameter, without file and line. */
    public final void trace_info_new(Throwable error, String message, Object param) {
        callRealLogger(3, null, -1, -1, error, message, param);
    }

    /** Traces a warning message without file and line. */
    public final void trace_warning_new(String message) {
        callRealLogger(2, null, -1, -1, null, message);
    }

    /** Traces a warning message with one parameter, without file and line. */
    public final void trace_warning_new(String message, Object param) {
        callRealLogger(2, null, -1, -1, null, message, param);
    }

    /** Traces a warning message with two parameters, without file and line. */
    public final void trace_warning_new(String message, Object param1, Object param2) {
        callRealLogger(2, null, -1, -1, null, message, param1, param2);
    }

    /** Traces a warning message with its parameters, without file and line. */
    public final void trace_warning_new(String message, Object[] params) {
        callRealLogger(2, null, -1, -1, null, message, params);
    }

    /** Traces a warning message with an error, without file and line. */
    public final void trace_warning_new(String message, Throwable error, Object[] params) {
        callRealLogger(2, null, -1, -1, error, message, params);
    }

    /** Traces a warning message with an error, without file and line. */
    public final void trace_warning_new(Throwable error, String message) {
        callRealLogger(2, null, -1, -1, error, message);
    }

    /** Traces a warning message with an error and one parameter, without file and line. */
    public final void trace_warning_new(Throwable error, String message, Object param) {
        callRealLogger(2, null, -1, -1, error, message, param);
    }

    /** Traces a error message without file and line. */
    public final void trace_error_new(String message) {
        callRealLogger(1, null, -1, -1, null, message);
    }

    /** Traces a error message with one parameter, without file and line. */
    public final void trace_error_new(String message, Object param) {
        callRealLogger(1, null, -1, -1, null, message, param);
    }

    /** Traces a error message with two parameters, without file and line. */
    public final void trace_error_new(String message, Object param1, Object param2) {
        callRealLogger(1, null, -1, -1, null, message, param1, param2);
    }

    /** Traces a error message with its parameters, without file and line. */
    public final void trace_error_new(String message, Object[] params) {
        callRealLogger(1, null, -1, -1, null, message, params);
    }

    /** Traces a error message with an error, without file and line. */
    public final void trace_error_new(String message, Throwable error, Object[] params) {
        callRealLogger(1, null, -1, -1, error, message, params);
    }

    /** Traces a error message with an error, without file and line. */
    public final void trace_error_new(Throwable error, String message) {
        callRealLogger(1, null, -1, -1, error, message);
    }

    /** Traces a error message with an error and one parameter, without file and line. */
    public final void trace_error_new(Throwable error, String message, Object param) {
        callRealLogger(1, null, -1, -1, error, message, param);
    }

}
