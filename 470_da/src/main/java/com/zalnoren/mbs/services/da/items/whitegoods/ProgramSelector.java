package com.zalnoren.mbs.services.da.items.whitegoods;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Represents a program selector for appliances known by different names
 * like white goods, major appliances and domestic appliances.
 * <p>
 * The <b>targetProgram</b> property represents a program that will be performed
 * by the appliance after it is set on. This property is <b>read-write</b>.
 * <p>
 * The <b>currentProgram</b> property represents a program that is currently
 * running. This property is <b>read-only</b>.
 * <p>
 * The <b>programs</b> property represents all supported <b>programs</b>.
 * This property is <b>read-only</b>.
 */
@Item
@Name("Program Selector")
@Version("1.0.1")
@Description("Represents a program selector for the appliances known by different names like white goods, major appliances and domestic appliances.")
@ConsumerType
public interface ProgramSelector extends FunctionalItem
{
	/**
	 * Represents the currently set program of the <code>ProgramSelector</code>.
	 */
	@Property(access = "RWE")
	@Description("Represents the target program identifier.")
	String PROPERTY_TARGET_PROGRAM = "targetProgram";

	/**
	 * Represents the currently running program managed by the selector.
	 */
	@Property
	@Description("Represents the current program identifier.")
	String PROPERTY_CURRENT_PROGRAM = "currentProgram";

	/**
	 * Represents all the supported programs.
	 */
	@Property
	@Description("Represents all supported programs.")
	String PROPERTY_PROGRAMS = "programs";

	/**
	 * The "getProgramById" operation identifier.
	 */
	String OPERATION_GET_PROGRAM_BY_ID = "getProgramById";

	/**
	 * Gets the currently set program.
	 * 
	 * @return The target program identifier.
	 * @throws IOException
	 */
	String getTargetProgram() throws IOException;

	/**
	 * Sets the target program. After the call of this operation the appliance
	 * starts performing the selected program.
	 * 
	 * @param targetProgram
	 *            The program to be set.
	 * @throws IOException
	 * @throws IllegalStateException
	 *             If the target program cannot be set in current conditions.
	 * @throws IllegalArgumentException
	 *             If the program cannot be found.
	 */
	void setTargetProgram(String targetProgram) throws IOException;

	/**
	 * Gets the currently running program.
	 * 
	 * @return The current program.
	 * @throws IOException
	 */
	String getCurrentProgram() throws IOException;

	/**
	 * Gets all supported programs.
	 * 
	 * @return The supported programs.
	 * @throws IOException
	 */
	Set<Program> getPrograms() throws IOException;

	/**
	 * Gets the program which identifier is equal to the argument identifier.
	 * <p>
	 * The operation identifier is {@link #OPERATION_GET_PROGRAM_BY_ID
	 * "ProgramSelector.OPERATION_GET_PROGRAM_BY_ID"}.
	 * 
	 * @param programId
	 *            The identifier of the program.
	 * @return The program or null if it is not found.
	 * @throws IOException
	 */
	@Operation
	@Description("Returns the program, which is matched by the specified identifier.")
	Program getProgramById(@Description("The program identifier.")
	String programId) throws IOException;
}
