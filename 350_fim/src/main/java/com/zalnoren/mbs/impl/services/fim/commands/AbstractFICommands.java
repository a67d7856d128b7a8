package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.List;

/**
 * The base class for all portions of the commands category.
 */
public abstract class AbstractFICommands {
	
	//
	//	FIELDS
	//
	protected FICommandsCommon common;
	
	//
	//	PUBLIC
	//
	
	/**
	 * Constructs a new <code>AbstractFICommands</code> instance.
	 *
	 * @param common the parent for this commands portion
	 */
	public AbstractFICommands(FICommandsCommon common) {
		this.common = common;
	}

	/**
	 * Fills the information for the provided commands.
	 */
	public abstract void fillCommandsInfo(List<CommandInfo> infos);
	
	/**
	 * Executes the requested commands operation and returns whether the operation is 
	 * successfully executed or not depending on the specified <code>command</code> 
	 * parameter value.
	 */
	public abstract boolean executeCommand(String command, String args[], PrintStream out);
}
