package com.zalnoren.mbs.impl.services.util.telnet;

/**
 * Ring buffer of past commands; indexForNewCommand is the next write slot and backIndex is the
 * browse cursor.
 */
public class CommandsHistory {

    private int maxNumCommands;
    private int indexForNewCommand;
    private int backIndex;
    private Object[] history; 

    /**
     * Constructor.
     * 
     * @param maxNumCommands
     */
    public CommandsHistory(int maxNumCommands) {

        this.maxNumCommands = maxNumCommands;

        history = new Object[maxNumCommands];
        indexForNewCommand = 0;
        backIndex = 0;
    }
    
    /**
     * Returns the previous command.
     * 
     * @return previous command as byte array, if there is such, or null 
     * otherwise
     */
    public byte[] getPrevCommand() {
    
        if(maxNumCommands == 0) {
            return null;
        }

        // Steps back one slot, wrapping from 0 to the last slot.
        backIndex--;
        if(backIndex == -1){
            backIndex = maxNumCommands-1;
        }

        // An empty slot means older history has run out, so the cursor jumps to the newest
        // command, or stays on slot 0 when nothing was ever written there.
        if(history[backIndex] == null){ // BEGINNING reached...
            backIndex = ( (indexForNewCommand-1) >= 0) ? (indexForNewCommand-1) : indexForNewCommand;
        }

        return (byte[])history[backIndex];
    }
    
    /**
     * Returns the next command.
     * 
     * @return next command as byte array, if there is such, or null if we are
     * at the end of the history
     */
    public byte[] getNextCommand() {

        if(maxNumCommands == 0) {
            return null;
        }

        // Steps forward with wrap-around; e.g. with 16 slots, 15 becomes 0.
        backIndex = (backIndex + 1) % maxNumCommands;
        if(history[backIndex] == null){ //END reached
            backIndex = 0;
        }

        return (byte[])history[backIndex];
    }
    
    /**
     * Add new command to the history
     * 
     * @param newCom command to add as a byte array
     */
    public void addNewCommand(byte[] newCom) {
        if(maxNumCommands == 0 || (newCom == null) || (newCom.length <= 0) ) {
            return;
        }

        history[indexForNewCommand] = newCom;
        // Once full, the oldest entry is overwritten; the cursor resets to just past the newest
        // command.
        indexForNewCommand = (indexForNewCommand+1) % maxNumCommands; 
        backIndex = indexForNewCommand;
    }    
}
