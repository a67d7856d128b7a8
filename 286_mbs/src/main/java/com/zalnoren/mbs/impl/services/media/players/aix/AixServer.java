package com.zalnoren.mbs.impl.services.media.players.aix;

/**
 * Server side of the player. It adds handling of the privacy shutter switch, snapshots and video
 * broadcast control.
 */
public interface AixServer extends AixPlayer {
  
    /**
     * The first byte of this file gives the switch position. A missing file counts as the shutter
     * being closed.
     */
    String SHUTTER_SWITCH = "/sys/class/video4linux/video0/switch";

    /**
     * Returns true if privacy switch is open - value is read from the sys file
     */
    boolean getShuterFlag();

    /**
     * Snapshot current scene to image in file that is accessible for MediaServer
     * @param filename
     */
    boolean snapshot(String filename);

    /**
     * Switch on/off bcast-to-player (normal player display)
     * @param b
     */
    boolean setVideoOutout(boolean b);

    /**
     * Switch on/off multicast
     * @param b
     */
    boolean setVideoBroadcast(boolean b);
    
}
