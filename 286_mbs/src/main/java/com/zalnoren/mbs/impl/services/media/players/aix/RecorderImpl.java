/*
 * Drives the native bjeserver process through the media player lifecycle, in the same way as the
 * client player. Realize creates an AixServerImpl for the locator, prefetch launches it with the
 * video window handle, and deallocate or close quits it and drops the controls. Unlike the client,
 * start and stop also manage pause and video visibility: start resumes a paused server and shows
 * the video, while stop hides the video. Video, volume and command controls are built lazily and
 * cached; a "closed" event from the wrapper tears the recorder down before it is forwarded.
 */
package com.zalnoren.mbs.impl.services.media.players.aix;

import com.zalnoren.mbs.impl.services.media.players.aix.control.AixServerCommands;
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
 * Media namespace implementation of the Aix server, driving the bjeserver
 * native process.
 */
public class RecorderImpl extends AbstractPlayer implements MonolithicPlayer {

    /**
     * Fixed at class load; a null value disables VolumeControl for all recorder instances.
     */
    public static String MIXER_CHANNEL = System.getProperty("mmedia.aixserver.volume.channel");

    /**
     * System property for the player executable
     */
    public static final String AIX_PLAYER_PATH = "mmedia.aixserver.path";

    private AixServerImpl player;

    private MGUIVideoControl videoControl;

    private VolumeControl volumeControl;

    private AixServerCommands aixCommands;

    /**
     * Executable for the server side; the name bjeserver is used when the property is absent.
     */
    private final String aixServerPath = System.getProperty(AIX_PLAYER_PATH, "bjeserver");

    protected void doRealize() throws MediaException {
      // Logging switches come from the server-specific properties and are applied before the
      // wrapper receives this log.
      RecorderImpl.this.log().setDebug(Boolean.getBoolean("mmedia.aixserver.debug"));
      RecorderImpl.this.log().setPrintOnConsole(
      Boolean.getBoolean("mmedia.aixserver.console"));  
      
      String initcmd = System.getProperty("mmedia.aixserver.initcmd");
      // The optional init command from the property is handed to the wrapper unchanged and may be
      // null.
      player = new AixServerImpl(aixServerPath,  log(), initcmd);
      try {
        // An init error is logged and rethrown as a MediaException built from the original
        // exception text.
        player.init(super.locator);     
      } catch (Exception e) {
        log().error("[AixPlayer] Error during init", e);
        throw new MediaException(e.toString());
      }
    }

    protected boolean doPrefetch() throws MediaException {
      // Launching at prefetch lets a video control requested earlier supply its window handle to
      // the process.
      startProcess();
      return true;
    }

    protected void doDeallocate() {
      try {
        if (player != null) {
          // Dropping the sender before quit keeps a "closed" event fired during shutdown from
          // calling sendEvent, and so doDeallocate, again.
          player.eventSender = null;
          // Even if quit throws because the process could not be destroyed, the finally block
          // hides and disposes the video output.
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
      } finally {
        if (videoControl != null) {
          videoControl.setVisible(false);
          videoControl.dispose();
          videoControl = null;
        }
      }
    }

    protected void doClose() {
      // Both fields are null after a deallocate, so a later close is a no-op.
      if (player != null || videoControl != null) {
        doDeallocate();
      }
    }
    
    protected void doStart() throws MediaException {
      // The server must be in a running state with a live process; otherwise start fails.
      if (player == null || !player.isRunning()) {
        throw new MediaException("Native player not running!");
      }
      // pause toggles between states 3 and 4, so calling it while paused resumes the server; when
      // it is not paused, start changes nothing.
      if (player.isPaused()) {     
        if (videoControl != null) {
          // Make AixVideoOutput visible
          videoControl.setVisible(true);
        }
        player.pause();
      }
    }

    protected void doStop() throws MediaException {
      if (player == null || !player.isRunning()) {
        throw new MediaException("Native player not running!");
      }
      // Stop hides the video output only while the server is not paused; it does not call pause,
      // so the server stays in its running state.
      if (!player.isPaused() && videoControl != null) {
        // Hide AixVideoOutput
        videoControl.setVisible(false);
      }    
    }
    
    /**
     * Class objects are cached statically and resolved on first use, as in the client player.
     */
    static Class guiControlClass, videoControlClass, volumeControlClass, advancedCommandsControlClass;

    protected synchronized Control doGetControl(String type) {
      if (guiControlClass == null) {
        guiControlClass = classForName("javax.microedition.media.control.GUIControl");
      }
      if (videoControlClass == null) {
        videoControlClass = classForName("javax.microedition.media.control.VideoControl");
      }
      if (guiControlClass.getName().equals(type) || videoControlClass.getName().equals(type)) {
        if (videoControl == null) {
          // The recorder passes true where the client player passes false; the control is shared
          // by GUIControl and VideoControl requests.
          videoControl = new AixVideoControl(player, true);
        }
        return videoControl;
      } else if (volumeControlClass == null) {
        volumeControlClass = classForName("javax.microedition.media.control.VolumeControl");
      }

      if (volumeControlClass.getName().equals(type)) {
        // Without a configured mixer channel, volume control is not offered.
        if (RecorderImpl.MIXER_CHANNEL == null) {
          return null;
        }
        if (volumeControl == null) {
          // A mixer failure is logged and null is returned; since the field stays null, the next
          // request retries.
          try {
            volumeControl = MixerFactory.getVolumeControl(RecorderImpl.MIXER_CHANNEL);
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
          // Built once against the wrapper current at first request and destroyed in doDeallocate.
          aixCommands = new AixServerCommands(player, log());
        }
        return aixCommands;
      } else {
        // Any other control type is unsupported.
        return null;
      }
    }

    /*
     * Implicit interfaces imlementation
     */

    protected long doGetDuration() {
      // No timing comes from the native server, so duration and media time are always unknown.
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
      // -1 means no video control; a control whose handle is 0 has not been shown and causes the
      // launch to be refused.
      int handle = -1;
      if (videoControl != null) {
        handle = videoControl.getHandle();
        if (handle == 0) {
          throw new MediaException("Please SHOW the video control, before realize");
        }
      }
      try {
        // The recorder receives the wrapper's events through its own sendEvent override.
        player.setEventSender(this);
        player.start(handle);
      } catch (Throwable t) {
        log().error("Failed to launch native player!" + t.getMessage()
            + ". Disposing NComponent " + videoControl, t);
        // A failed launch disposes the video control and clears it, so the next request creates a
        // new one.
        if (videoControl != null) {
          log().warning("createProcess failed, disposing NComponent : " + videoControl, null);
          videoControl.dispose();
          videoControl = null;
        }
        throw new MediaException(t.getMessage());
      }
    }

    public void sendEvent(String evt, Object data) {
      // State is set to 0 before teardown, so a second "closed" event is only forwarded; doClose
      // finds nothing left after doDeallocate.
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
        // Wrapping the checked exception in an Error lets doGetControl fail without declaring
        // checked exceptions.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
  }
