package com.zalnoren.mbs.services.fim;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The current execution state of an asynchronous operations. The state can be
 * in pending, succeeded, failed and canceled. In case the operation had resulted in
 * error the error information is provided too.
 */
@Deprecated
@Version("1.0.0")
@Name("AsyncStatus")
public class AsyncStatus {
    /**
     * Defines the stream asynchronous request ID constant. The value of this
     * key is the request ID represented as string.
     */
	public static final String REQUEST_ID = "request.id";

    /**
     * PENDING is the only non-final state; an error is expected only alongside FAILED, though
     * nothing here enforces that pairing.
     */
    public enum State {
        PENDING, 
        SUCCEEDED, 
        FAILED, 
        CANCELED 
    }

    /**
     * All fields are final, so a status never changes after construction; a new state is expressed
     * by building another instance, as clone does.
     */
    protected final String requestID;
    protected final String name;
    protected final State state;
    protected final FunctionalItemError error;
    protected final long timestamp;

    /**
     * Constructs an <code>AsyncStatus</code> instance from the parameters
     * specified.
     *
     * @param requestID The asynchronous request unique identifier.
     * @param name The property or operation name which asynchronous status is represented with this object.
     * @param state Current operation execution state.
     * @param throwable The error throwable in case of errors or null if no error has occurred.
     */
    public AsyncStatus(String requestID, String name, State state, Throwable throwable){
        this.requestID = requestID;
        this.name = name;
        this.state = state;
        // A null throwable means no error; a FunctionalItemError is built only for a non-null one,
        // because that constructor rejects null with IllegalArgumentException.
        if(throwable == null){
            this.error = null;
        }else{
            this.error = new FunctionalItemError(throwable);
        }
        // The timestamp is taken at construction, so two statuses built from the same arguments at
        // different moments differ in this field.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Constructs an <code>AsyncStatus</code> from its primitive attributes.
     *
     * @param requestID The asynchronous request unique identifier.
     * @param name The property or operation name which asynchronous status is represented with this object.
     * @param state Current operation execution state.
     * @param error The error information in case of errors or null if no error has occurred.
     * @param timestamp The operation status creation timestamp.
     */
    @Constructor({"requestID", "name", "state", "error", "timestamp"})
    public AsyncStatus(String requestID, String name, State state, FunctionalItemError error, long timestamp) {
        this.requestID = requestID;
        this.name = name;
        this.state = state;
        this.error = error;
        this.timestamp = timestamp;
    }

    /**
     * Retrieves the asynchronous request unique identifier.
     *
     * @return asynchronous request unique identifier.
     */
    @Description("The asynchronous request unique identifier.")
    public String getRequestID(){
        return this.requestID;
    }

    /**
     * Retrieves the property or operation name which asynchronous status is
     * represented with this object.
     *
     * @return the property or operation name which asynchronous status is
     *         represented with this object.
     */
    @Description("The property or operation name which asynchronous status is represented with this object.")
    public String getName(){
        return this.name;
    }

    /**
     * Retrieves current operation execution state.
     *
     * @return operation execution state.
     */
    @Description("Current operation execution state.")
    public State getState() {
        return this.state;
    }

    /**
     * Retrieves the error received during operation execution. If the
     * operation has not received any error, the method returns null.
     *
     * @return the error received during operation execution or null if no error
     *         has been received during operation execution.
     */
    @Description("The error received during operation execution.")
    public FunctionalItemError getError(){
        return this.error;
    }

    /**
     * Retrieves current operation status creation timestamp.
     *
     * @return current operation status creation timestamp.
     */
    @Description("Current operation status creation timestamp.")
    public long getTimestamp(){
        return this.timestamp;
    }

    /**
     * Creates a copy of this instance with the given state and error.
     *
     * @param state The new operation execution state.
     * @param throwable The error throwable in case of errors or null if no error has occurred.
     * @return An AsyncStatus instance containing the modified fields of the copy.
     */
    public AsyncStatus clone(State state, Throwable throwable){
        if(throwable == null){
            // The copy keeps the original request ID, name and creation timestamp; only the state
            // and error change, so the timestamp marks when the request's first status was built,
            // not when this state was reached.
            return new AsyncStatus(this.requestID, this.name, state, null, this.timestamp);
        }else{
            return new AsyncStatus(this.requestID, this.name, state, new FunctionalItemError(throwable), this.timestamp);
        }
    }
}
