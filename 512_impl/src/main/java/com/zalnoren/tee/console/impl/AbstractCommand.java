package com.zalnoren.tee.console.impl;

import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * The root class for all the commands of the tee.
 */
public abstract class AbstractCommand {
   
    /**
     * Command's info.
     */
    private final CommandInfo      info;

    /**
     * @see {@link com.zalnoren.util.pcommands.CommandInfo}.
     */
    protected AbstractCommand(String[] names, final String commandDesc, final String[] commandInfo) {
        // Concatenating with "" turns a null description into the text "null" instead of passing
        // null on to CommandInfo.
        info = new CommandInfo(names, commandDesc + "", commandInfo);
    }

    /**
     * Executes this command with the specified arguments, printing its output into <b>result</b>.
     */
    public abstract void execute(final String[] args, final PrintStream result) throws Exception;

    /**
     * Returns information about this command.
     * 
     * @return {@link CommandInfo} information about this command.
     */
    public CommandInfo getInfo() {
        return info;
    }
    
    /**
     * Returns whether this command has the specified <b>name</b>. 
     * 
     * @param name the name to be checked.
     * 
     * @return true if this command matches the specified <b>name</b>,
     * false - otherwise.
     */
    public boolean hasName(final String name) {
        // Matching is exact and case-sensitive, unlike the option parsing in the commands, which
        // ignores case.
        String[] names = info.getNames();
        for (int num = 0; num < names.length; num++) {
            if (names[num].equals(name)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Prints the specified <b>message</b> into the specified <b>out</b> {@link java.io.PrintStream PrintStream}.
     * 
     * @param out the {@link java.io.PrintStream PrintStream} into which to print the specified message.
     * @param message the message to be printed.
     */
    protected static final void println(final PrintStream out, final String message) { 
        out.println(message);
    }

    /**
     * Prints the specified <b>message</b> into the specified <b>out</b> {@link java.io.PrintStream PrintStream}.
     * If the debugging is enabled, the {@link com.zalnoren.tee.logging.LogManager} logs the specified <b>message</b>
     * too.
     * 
     * @param out the {@link java.io.PrintStream PrintStream} into which to print the specified message.
     * @param message the message describing the warning to be printed.
     */
    protected void printWarning(final PrintStream out, final String message) {
        // The debug log is only written when debugging is enabled; the message is printed to the
        // console stream either way.
        if (LogManager.isDebugEnabled()) {
            LogManager.debug(message);
        }
        println(out, message);
    }
    
    /**
     * Prints the specified <b>message</b> into the specified <b>out</b> {@link java.io.PrintStream PrintStream}.
     * If the debugging is enabled, the {@link com.zalnoren.tee.logging.LogManager} logs the specified <b>message</b>
     * too.
     * 
     * @param out the {@link java.io.PrintStream PrintStream} into which to print the specified message.
     * @param message the message describing the error to be printed.
     * @param thrown the exception that has caused this error.
     */
    protected void printError(final PrintStream out, final String message, Throwable thrown) {
        // The throwable goes to the debug log with its trace, but the console only gets its
        // toString(), never a stack trace.
        if (LogManager.isDebugEnabled()) {
            LogManager.debug(message, thrown);
        }
        
        println(out, message);
        // A null throwable prints just the message line.
        if (thrown != null) {
            println(out, thrown.toString());
        }
    }
}
