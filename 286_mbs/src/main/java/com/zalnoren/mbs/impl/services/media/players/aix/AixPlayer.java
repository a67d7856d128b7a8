package com.zalnoren.mbs.impl.services.media.players.aix;

import java.io.IOException;

/**
 * States advance in order: INITIAL, INITIALIZED (init), LAUNCHED, RUNNING (start), and then PAUSED
 * or CLOSED.
 */
public interface AixPlayer {
    int STATE_INITIAL       = 0;
    int STATE_INITIALIZED   = 1;
    int STATE_LAUNCHED      = 2;
    int STATE_RUNNING       = 3;
    int STATE_PAUSED        = 4;
    int STATE_CLOSED        = 5;

    /**
     * Returns this player's actual state.
     * @return the AixMediaPlayer's state to return
     */
    int getState();

    /**
     * Initializes the player with the given locator.
     * @param locator player arguments / resource locator
     * @throws IOException if an internal process error occurs
     */
    void init(String locator) throws IOException;
    
    /**
     * Toggles pause
     */
    void pause();

    /**
     * Returns true if player playback is currently paused.
     * @return true if paused
     */
    boolean isPaused();

    /**
     * Fully release resources. After calling this method we close streams and
     * destroy process. Release native resources/memory held by any internal
     * handles.
     */
    void quit();

    /**
     * Returns true if player is currently alive. Use it to perform test and
     * start the player if necessary before calling isPaused or pause
     */
    boolean isRunning();


    /**
     * Send dummy command to the player
     */
    String ping();

    /**
     * Turn on/off image rendering to player window
     */
    boolean setVideoOutout(boolean b);

    /**
     *
     * @param in_command Command to send. CR is appended
     * @param echo_prefix prefix text to be echoed back
     * @param block If true - method will block and return command response.
     * @return Command response If the method was blocking and response is not empty
     * - null otherwise
     */
    public String sendCommand(String in_command, String echo_prefix, 
              boolean block);
    
    /**
     * Returns the volume level of the playback.
     * @return -1 if monitoring is disabled or no value is obtained
     */
    int getPlaybackLevel();

}
