package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface describes commands in a profile or cluster.
 */
@ProviderType
public interface CommandDescription {

	/**
	 * Specifies optional command.
	 *
	 * @see #isOptional()
	 */
	public final CommandDescription NONE = new CommandDescription() {

		// Every accessor of this shared placeholder returns false, null or zero, so callers that
		// use it must check for null names, parameters and generated commands.
		public boolean isOptional() {
			return false;
		}

		public ParameterDescription[] getParameterDescriptions() {
			return null;
		}

		public String getName() {
			return null;
		}

		// Identifier zero here only marks the placeholder; it says nothing about whether a real
		// command with identifier zero exists.
		public int getIdentifier() {
			return 0;
		}

		public CommandDescription[] getGeneratedCommandDescription() {
			return null;
		}

		public String getDescription() {
			return null;
		}
	};

	/**
	 * Returns the command identifier.
	 *
	 * @return the command identifier
	 */
	public int getIdentifier();

	/**
	 * Returns the command name.
	 *
	 * @return the command name
	 */
	public String getName();

	/**
	 * Returns the command description.
	 *
	 * @return the command description
	 */
	public String getDescription();

	/**
	 * Indicates whether the command is optional.
	 *
	 * @return <code>true</code> if the command is optional and <code>false</code> if it is mandatory
	 */
	public boolean isOptional();

	/**
	 * Returns the definitions of the parameters held in the received command.
	 *
	 * @return the received command parameter definitions
	 */
	public ParameterDescription[] getParameterDescriptions();

	/**
	 * Returns the command descriptions of the commands generated in response.
	 *
	 * @return the command descriptions of the generated commands
	 */
	public CommandDescription[] getGeneratedCommandDescription();
}
