/*
 * Adapts the native bjeclient process to the media player lifecycle. doRealize builds an
 * AixClientImpl and initializes it with the locator, and doPrefetch launches the process with the
 * video window handle. doDeallocate and doClose shut the process down and release every control.
 * Controls are created lazily in doGetControl and cached per instance, while their Class objects
 * are cached in static fields shared by all instances. The player registers itself as the
 * wrapper's event sender, so a "closed" event from the process resets the state and tears
 * everything down before the event is passed on. Media time, duration and external data sources
 * are not supported.
 */
package com.zalnoren.mbs.impl.services.media.players.aix;

import com.zalnoren.mbs.impl.services.media.players.aix.control.AixClientCommands;
import com.zalnoren.mbs.impl.services.media.players.aix.control.AixSoudPressure;
import com.zalnoren.mbs.impl.services.media.players.aix.control.AixVideoControl;
import com.zalnoren.mbs.impl.services.media.players.common.MGUIVideoControl;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

/**
 * Media namespace implementation of the Aix player, driving the bjeclient
 * native process.
 */
public class PlayerImpl extends AbstractPlayer implements MonolithicPlayer {

  /**
   * Read once when the class loads; when the property is unset, doGetControl returns null for
   * every VolumeControl request.
   */
  public static String MIXER_CHANNEL = System.getProperty("mmedia.aixplayer.volume.channel");

  /**
   * System property for the player executable
   */
  public static final String AIX_PLAYER_PATH = "mmedia.aixplayer.path";

  private AixClientImpl player;

  private MGUIVideoControl videoControl;

  private VolumeControl volumeControl;

  private AixClientCommands aixCommands;

  private AixSoudPressure aixPressure;

  /**
   * Executable launched for the client; falls back to the plain name bjeclient when the property
   * is unset.
   */
  private final String aixPlayerPath = System.getProperty(AIX_PLAYER_PATH, "bjeclient");

  protected void doRealize() throws MediaException {
    // Debug and console output are set from system properties on each realize, before the wrapper
    // is built with this same log.
    PlayerImpl.this.log().setDebug(Boolean.getBoolean("mmedia.aixplayer.debug"));
    PlayerImpl.this.log().setPrintOnConsole(
    Boolean.getBoolean("mmedia.aixplayer.console"));  
    
    String initcmd = System.getProperty("mmedia.aixplayer.initcmd");
    player = new AixClientImpl(aixPlayerPath,  log(), initcmd);
    // Any failure from init is logged and rethrown as a MediaException that carries only the
    // original exception text.
    try {
      player.init(super.locator);     
    } catch (Exception e) {
      log().error("[AixPlayer] Error during init", e);
      throw new MediaException(e.toString());
    }
  }

  protected boolean doPrefetch() throws MediaException {
    // The process is launched at prefetch, so a video control obtained before this point decides
    // the window handle handed to it.
    startProcess();
    return true;
  }

  protected void doDeallocate() {
    try {
      if (player != null) {
        // Clearing the event sender before quit keeps a "closed" event raised during shutdown from
        // re-entering sendEvent and deallocating a second time.
        player.eventSender = null;
        // quit can throw when the process cannot be destroyed; the finally block below still hides
        // and disposes the video control.
        player.quit();       
        player = null;
      }
      if (aixCommands != null) {
        aixCommands.destroy();
        aixCommands = null;
      }
      if (volumeControl != null) {
        volumeControl = null;
      }
      // The sound pressure control is destroyed like the command control, so a new one is built
      // against the next wrapper.
      if (aixPressure != null ) {
        aixPressure.destroy();
        aixPressure = null;
      }
    } finally {
      if (videoControl != null) {
        videoControl.setVisible(false);
        videoControl.dispose();
        videoControl = null;
      }
    }    
  }

  protected void doClose() {
    // After a deallocate both fields are null, so closing an already deallocated player does
    // nothing.
    if (player != null || videoControl != null) {
      doDeallocate();
    }   
  }

  protected void doStart() throws MediaException {       
    // Start only checks that the wrapper reports running (state 3 or 4 with a live process); no
    // command is sent to the native side.
    if (player == null || !player.isRunning()) {
        throw new MediaException("Native player not running!");
     } 
  }
  
  protected void doStop() throws MediaException {    
    // Stop performs the same running check as start and likewise sends nothing to the process.
    if (player == null || !player.isRunning()) {
        throw new MediaException("Native player not running!");
    }
  }

  /**
   * Shared by every instance and resolved on first use; a missing class surfaces as
   * NoClassDefFoundError from classForName.
   */
  static Class guiControlClass, videoControlClass, volumeControlClass, advancedCommandsControlClass, soundPressureControlClass;

  protected synchronized Control doGetControl(String type) {
    if (guiControlClass == null) {
      guiControlClass = classForName("javax.microedition.media.control.GUIControl");
    }
    if (videoControlClass == null) {
      videoControlClass = classForName("javax.microedition.media.control.VideoControl");
    }
    // GUIControl and VideoControl requests share one AixVideoControl, created on first request and
    // bound to the current wrapper.
    if (guiControlClass.getName().equals(type) || videoControlClass.getName().equals(type)) {
      if (videoControl == null) {
        videoControl = new AixVideoControl(player, false);
      }
      return videoControl;
    } else if (volumeControlClass == null) {
      volumeControlClass = classForName("javax.microedition.media.control.VolumeControl");
    }

    if (volumeControlClass.getName().equals(type)) {
      if (PlayerImpl.MIXER_CHANNEL == null) {
        return null;
      }
      if (volumeControl == null) {
        // If the mixer cannot be created, the warning is logged and null is returned; the field
        // stays null, so the next request tries again.
        try {
          volumeControl = MixerFactory.getVolumeControl(PlayerImpl.MIXER_CHANNEL);
        } catch (Throwable t) {
          log().warning("Mixer is not available for the current platform", t);
        }
      }
      return volumeControl;
    } else if (advancedCommandsControlClass == null) {
      advancedCommandsControlClass = classForName("com.zalnoren.mbs.services.media.control.AdvancedCommandsControl");
    }

    if (advancedCommandsControlClass.getName().equals(type)) {
      if (aixCommands == null) {
        // The command control is bound to the wrapper present at first request; doDeallocate
        // destroys it and clears the field.
        aixCommands = new AixClientCommands(player, log());
      }
      return aixCommands;
    } else {
    	if(soundPressureControlClass == null) {
    		soundPressureControlClass = classForName("com.zalnoren.mbs.services.media.control.SoundPressureControl");
    	}
    	
    	if (soundPressureControlClass.getName().equals(type)) {
    		// The pressure object is made once and reused for later requests.
    		if (aixPressure == null) {
    			aixPressure = new AixSoudPressure(player);
    		}
    		return aixPressure;
    	}
    	
      // Any other control type yields null.
      return null;
    }
  }

  /*
   * Implicit interfaces imlementation
   */

  protected long doGetDuration() {
    // The native process reports no timing, so duration and media time are always unknown.
    return TIME_UNKNOWN;
  }

  /**
   * Always returns TIME_UNKNOWN
   * @return long
   */
  protected long doGetMediaTime() {
    return TIME_UNKNOWN;
  }

  /**
   * Not supported, always throws MediaException
   * @param now long
   * @throws MediaException always throws MediaException
   * @return long
   */
  protected long doSetMediaTime(long now) throws MediaException {
    throw new MediaException("This method is not supported by the player");
  }

  /**
   * Not supported, always throws MediaException
   * @param source DataSource
   * @throws MediaException always throws MediaException
   */
  public void setSource(DataSource source) throws MediaException {
    throw new MediaException("This method is not supported by the player");
  }

  /**
   * Not supported, always throws MediaException
   * @param stream InputStream
   * @param type String
   * @throws MediaException always throws MediaException
   */
  public void setSource(InputStream stream, String type) throws MediaException {
    throw new MediaException("This method is not supported by the player");
  }

  /*
   * Internal Helper methods
   */

  private final void startProcess() throws MediaException {
    // -1 is passed when no video control exists; a handle of 0 means the control was created but
    // not shown yet, which is refused.
    int handle = -1;
    if (videoControl != null) {
      handle = videoControl.getHandle();
      if (handle == 0) {
        throw new MediaException("Please SHOW the video control, before realize");
      }
    }
    try {
      // Registering this player as event sender routes the wrapper's events through the sendEvent
      // override below.
      player.setEventSender(this);
      player.start(handle);
    } catch (Throwable t) {
      log().error("Failed to launch native player!" + t.getMessage()
          + ". Disposing NComponent " + videoControl, t);
      // On a failed launch the video control is disposed and cleared, so a later request builds a
      // fresh one.
      if (videoControl != null) {
        log().warning("createProcess failed, disposing NComponent : " + videoControl, null);
        videoControl.dispose();
        videoControl = null;
      }
      throw new MediaException(t.getMessage());
    }
  }

  public void sendEvent(String evt, Object data) {
    // A "closed" event in any state but 0 sets state 0 first, so a repeated "closed" is only
    // forwarded. doDeallocate then quits the wrapper and frees the controls, and doClose finds
    // nothing left.
    if (super.state != 0 && ("closed".equals(evt))) {
      super.state = 0;
      doDeallocate();
      doClose();
    }
    super.sendEvent(evt, data);
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turning the checked exception into an Error lets doGetControl, which declares no checked
      // exceptions, fail when a control interface class is absent.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
