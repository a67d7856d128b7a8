package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Base abstract class for all commands
 * 
 * 
 * 
 */
public abstract class AbstractCommand implements Element {
	
	/**
	 * Local command identifier. The consistent use of CmdIDs can be utilized to
	 * advantage in authentication, Source and Target fields of
	 * <code>Status</code> command.
	 */
	private String commandId;
	

	/**
	 * If the <code>noResp</code> flag is true, the command in protocol flow
	 * does not response.
	 */
	protected boolean noResp;
	
	/**
	 * Stores meta info about this command.
	 */
	protected Meta     meta;

	/**
	 * Stores an user credential to pass along with the command.
	 */
	protected Cred     credential;
	

	/**
	 * An user data object, associated with the command.
	 */
	private Object appReference ;
	
	/**
	 * A constructor that initializes the command with the given id and noResp.
	 * 
	 * @param commandId
	 *            command identifier
	 * @param noResp
	 *            command response
	 */
	public AbstractCommand(String commandId, boolean noResp) {
		// Goes through the setter so that a null ID is rejected with IllegalArgumentException
		// during construction.
		setCommandId(commandId);
		
		this.noResp    = noResp;
	}

	/**
	 * @param commandId
	 */
	public AbstractCommand(String commandId) {
		this(commandId, false);
	}
	
	/**
	 * A constructor that initializes the command with the given id, noResp
	 * and Meta.
	 * 
	 * @param commandId command identifier
	 * @param noResp command response
	 * @param meta command meta
	 */
	public AbstractCommand(String commandId, boolean noResp, Meta meta) {
		// Same null check as the other constructors. The meta may be null.
		setCommandId(commandId);
		
		this.noResp    = noResp;
		this.meta      = meta;
	}

	/**
	 * Gets the command identifier.
	 * 
	 * @return the command identifier
	 */
	public String getCommandId() {
		return commandId;
	}

	/**
	 * Sets command identifier. The command id should not be null.
	 * 
	 * @param commandId
	 *            the specified command identifier
	 * 
	 * @exception IllegalArgumentException if
	 *                <code>commandId</code> is null
	 */
	public void setCommandId(String commandId) {
		if (commandId != null) {
			this.commandId = commandId;
		} else {
			// Only null is rejected. An empty string is accepted despite what the message says.
			throw new IllegalArgumentException("cmdID cannot be null or empty");
		}
	}

	/**
	 * Returns the value of <code>noResp</code> - <code>true</code> if the
	 * command response isn't required otherwise the return value is
	 * <code>false</code>.
	 * 
	 * @return boolean indication.
	 */
	public boolean isNoResp() {
		return noResp;
	}
	
	/**
	 * Returns the credential of this command.
	 * 
	 * @return the credential of this command or null if none
	 */
	public Cred getCredential() {
		return credential;
	}

	/**
	 * Returns the meta with information about the content of the message.
	 */
	public Meta getMeta() {
		return meta;
	}

	public abstract String getName();

	/**
	 * This method sets any object that represents a reference made by the user 
	 * and is associated to the command. The method is used as a convenience model for
	 * the user to associate data about the command.
	 * @param appReference to associate with this AbstractCommand.
	 */
	public void setAppReference(final Object appReference) {
			this.appReference = appReference;
	}

	/**
	 * This method gets the object that is associated to the command by the user. 
	 * The method is used as a convenience model for
	 * the user to associate data about the message.
	 * @return the appReference associated with this AbstractCommand.
	 */
	public Object getAppReference() {
		return appReference;
	}
	
    /**
     * Creates string representation of the <code>AbstractCommand</code> instance.
     */
    public String toString() {
		return PrintUtils.print(getName(), printFields(new StringBuffer()));
	}

	/**
	 * Gets the named printable buffer with fields of the instance.
	 * @param buf the buffer to print to
	 * @return the buffer
	 */
	StringBuffer printFields(StringBuffer buf) {
		// CmdID is always printed, since the constructors guarantee it is not null. Meta and
		// credential are printed only when present.
		PrintUtils.printField("CmdID", getCommandId(), buf);
		if (meta != null) {
			PrintUtils.printField(meta, buf);
		}
		if (credential != null) {
			PrintUtils.printField(credential, buf);
		}
		return buf;
	}
}
