package com.zalnoren.mbs.impl.services.util.telnet;

/**
 * Interface containing the character code of the keys and terminator at the end
 * of any command supported by the telnet.
 */
public interface TelnetCommands {

    /**
     * Control byte codes used by the line editor.
     */
    byte CR = 13;
    byte LF = 10;
    byte BS = 8;
    byte DEL = 127;

    /**
     * Telnet protocol command bytes used for option negotiation.
     */
    byte IAC = (byte)0xFF; //Interpret as Command
    byte DO = (byte)0xFD;
    byte DONT = (byte)0xFE;
    byte WILL = (byte)0xFB;
    byte WONT = (byte)0xFC;
    byte GA = (byte)0xF9;
    byte ECHO = (byte)0x01;
    byte ESC = 27;
    byte LINEMODE = 34;

    /**
     * Final bytes of the ESC [ x arrow-key sequences.
     */
    byte UP = 65;
    byte DOWN = 66;
    byte LEFT = 68;
    byte RIGHT = 67;

    /**The escape sequence of the left arrow key*/
    byte[] LEFT_ARROW = new byte[]{ESC, '[', 'D'};

    /**The escape sequence of the right arrow key*/
    byte[] RIGHT_ARROW = new byte[]{ESC, '[', 'C'};
}
