/*
 * Mirrors a Sonos player's playback state for the home device admin and forwards playback commands
 * to the driver. Cached fields are filled silently by init and later updated through
 * propertyChanged, which routes each driver property name to a change method that converts the
 * driver value with Util, compares it with the cache and posts a property event only when it
 * differs. Commands such as play or setMode call the driver directly and wrap
 * SonosControllerException in IOException, leaving the cache to follow when the driver reports the
 * change.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter.items;

import com.zalnoren.mbs.impl.services.sonos.adapter.DCOSpi;
import com.zalnoren.mbs.impl.services.sonos.adapter.DeviceSpi;
import com.zalnoren.mbs.impl.services.sonos.adapter.SonosControl;
import com.zalnoren.mbs.impl.services.sonos.adapter.SonosType;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.adapter.ProtocolAdapterConstants;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;
import com.zalnoren.mbs.services.sonos.da.items.TrackMetaInfo;
import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePlayControlImpl extends DCOSpi implements PlayControl {

  /**
   * Property and operation names handed to DCOSpi; propertyChanged handles every one of these
   * property names except position, which changePosition posts instead.
   */
  private static final String[] PROPERTY_NAMES = new String[] { "queue", "mode", "state",
     "volume", "mute", "currentTrack", "position" };

  private static final String[] OPERATION_NAMES = new String[] { "play", "pause", "stop", "playRingtone", "next", "previous", "clearQueue" };

  private final static Map<String,Object> ATTRIBUTES = new HashMap<String, Object>();
  
  static {
    ATTRIBUTES.put("da.operates",ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_SINGLE.getName());
  }
  
  protected final Logger logger = LoggerFactory.getLogger(PlayControl.class);
  protected final com.zalnoren.mbs.services.sonos.PlayControl driverPlayControl;
  protected final PlayListsControl driverPlayListControl;
  /**
   * Cache defaults until init or an event updates them: mode and position start null, and a null
   * position means getPosition must ask the driver.
   */
  protected int volume = 0;
  protected boolean mute = false;
  protected List<TrackMetaInfo> queue = new ArrayList<TrackMetaInfo>();
  protected TrackMetaInfo trackMetaInfo;
  protected PlayControl.State state = PlayControl.State.UNKNOWN;
  protected PlayControl.Mode mode;
  protected String position;

  BasePlayControlImpl(HomeDeviceAdminSpi homeDeviceAdminSpi, DeviceSpi device, com.zalnoren.mbs.services.sonos.PlayControl driverPlayControl, PlayListsControl driverPlayListControl) {
    // The da.operates attribute is chosen from the owning device's type by getAttributes.
    super(homeDeviceAdminSpi, device, SonosControl.PLAY_CONTROL, PROPERTY_NAMES, OPERATION_NAMES, getAttributes(device.getSonosType()));
    this.driverPlayControl = driverPlayControl;
    this.driverPlayListControl = driverPlayListControl;
  }
  
  protected void init() {
    // Loads the cache without posting events. The calls run in order and the first
    // SonosControllerException skips the rest: if getPlayState fails, the current track is already
    // set but state keeps its old value and mode stays null; changeQueue catches its own errors.
    try {
      changeCurrentTrack(this.driverPlayControl.getCurrentTrackInfo(), false);
      changeState(this.driverPlayControl.getPlayState(), false);
      changeMode(this.driverPlayControl.getPlayMode(), false);
      changeQueue(false);
    } catch (final SonosControllerException e) {
      this.logger.warn("Could not initialize values.", e);
    }
  }
  
  @Override
  public final void propertyChanged(String name, Object value) {
    // Values of an unexpected type are ignored silently. A new state or track also invalidates the
    // cached position and posts a fresh one; a queue event ignores the value and re-reads the
    // queue from the driver.
    if ("state".equals(name)) {
      if (value instanceof PlayState) {
        changeState((PlayState) value, true);
        changePosition();
      }
    } else if ("currentTrack".equals(name)) {
      if (value instanceof TrackInfo) {
        changeCurrentTrack((TrackInfo) value, true);
        changePosition();
      }
    } else if ("queue".equals(name)) {
      changeQueue(true);
    } else if ("volume".equals(name)) {
      if (value instanceof Integer) {
        changeVolume((Integer) value, true);
      }
    } else if ("mute".equals(name)) {
      if (value instanceof Boolean) {
        changeMute((Boolean) value, true);
      }
    } else if ("mode".equals(name)) {
      if (value instanceof PlayMode) {
        changeMode((PlayMode) value, true);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#getState()
   */
  @Override
  public final State getState() {
    return this.state;
  }

  protected void changeState(final PlayState driverState, final boolean postEvent) {
    final PlayControl.State newState = Util.toState(driverState);
    // Compares the converted enum, so distinct driver values that map to the same State post
    // nothing.
    if (this.state != newState) {
      this.state = newState;
      if (postEvent) {
        deviceClassObjectPropertyChanged("state", this.state);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#getMode()
   */
  @Override
  public final Mode getMode() {
    return this.mode;
  }

  protected void changeMode(final PlayMode driverMode, final boolean postEvent) {
    final PlayControl.Mode newMode = Util.toMode(driverMode);
    if (this.mode != newMode) {
      this.mode = newMode;
      if (postEvent) {
        deviceClassObjectPropertyChanged("mode", this.mode);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#setMode(com.zalnoren.mbs
   * .services .sonos.da.items.PlayControl.Mode)
   */
  @Override
  public final void setMode(final Mode mode) throws IOException {
    // Skips the driver when the cached mode already equals the request. The cache itself is not
    // changed here; it changes only when changeMode runs, for instance on a later mode event.
    if (this.mode != mode) {
      final PlayMode driverMode = Util.toDriverMode(mode);
      try {
        this.driverPlayControl.setPlayMode(driverMode);
      } catch (final SonosControllerException e) {
        throw new IOException("Could not change PlayMode.", e);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#getVolume()
   */
  @Override
  public final int getVolume() {
    return this.volume;
  }

  protected void changeVolume(final int volume, final boolean postEvent) {
    // Posts the volume boxed as an Integer, and only when it differs from the cache, so a repeated
    // value of 30 after 30 posts nothing.
    if (this.volume != volume) {
      this.volume = volume;
      if (postEvent) {
        deviceClassObjectPropertyChanged("volume", this.volume);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.sonos.da.items.PlayControl#isMute()
   */
  @Override
  public final boolean isMute() {
    return this.mute;
  }

  protected void changeMute(final boolean mute, final boolean postEvent) {
    if (this.mute != mute) {
      this.mute = mute;
      if (postEvent) {
        deviceClassObjectPropertyChanged("mute", this.mute);
      }
    }
  }

  @Override
  public final TrackMetaInfo getCurrentTrack() {
    return this.trackMetaInfo;
  }

  protected void changeCurrentTrack(final TrackInfo trackInfo, final boolean postEvent) {
    final TrackMetaInfo newTrackMetaInfo = Util.toTrackMetaInfo(trackInfo);
    // Calls equals on the new value, so by the equals contract the first track is always stored,
    // because comparing against the initial null cache returns false.
    if (!newTrackMetaInfo.equals(this.trackMetaInfo)) {
      this.trackMetaInfo = newTrackMetaInfo;
      if (postEvent) {
        deviceClassObjectPropertyChanged("currentTrack", this.trackMetaInfo);
      }
    }
  }

  @Override
  public final String getPosition() throws IOException {
    // Queries the driver when nothing is cached or while playing, since the position then keeps
    // moving; when paused or stopped with a cached value it returns that value without a driver
    // call. A driver failure becomes an IOException and leaves the previous cache in place.
    if ( this.position == null || this.state == State.PLAYING) {
      try {
        this.position = this.driverPlayControl.getCurrentTrackInfo().getPosition();
      } catch (SonosControllerException e) {
        throw new IOException(e);    
      }
    } else {
      logger.debug("getPosition returning cached value=" + this.position+"; state= "+this.state);
      
    }
    return this.position;
  }

  @Override
  public final void play() throws IOException {
    try {
      this.driverPlayControl.play();
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'play'.", e);
    }
  }

  @Override
  public final void pause() throws IOException {
    try {
      this.driverPlayControl.pause();
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'pause'.", e);
    }
  }

  @Override
  public final void stop() throws IOException {
    try {
      this.driverPlayControl.stop();
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'stop'.", e);
    }
  }

  @Override
  public final List<TrackMetaInfo> getQueue() {
    return this.queue;
  }
  
  protected void changePosition(){
    // Clearing the cache first forces getPosition to read the driver even when not playing. The
    // position event is posted even if the value is unchanged, and a failure is only logged, so no
    // event goes out.
    this.position = null;
    try {
      deviceClassObjectPropertyChanged("position", getPosition());
    } catch (IOException e) {
      this.logger.error("Could not change position", e);
    }
  }

  protected void changeQueue(final boolean postEvent) {
    try {
      // Only the first element the set's iterator returns is used as the queue. A null or empty
      // set, or a null track list, leaves the cached queue as it was.
      final Set<PlayList> playLists = this.driverPlayListControl.getPlayLists(PlayListsControl.TypePlayList.QUEUE);

      if (playLists != null && playLists.size() > 0) {
        final List<TrackInfo> driverQueueTracks = playLists.iterator().next().getTracks();

        final List<TrackMetaInfo> newQueue = new ArrayList<TrackMetaInfo>();
        if (driverQueueTracks != null) {
          for (final TrackInfo driverTrack : driverQueueTracks) {
            newQueue.add(Util.toTrackMetaInfo(driverTrack));
          }

          if (!newQueue.equals(this.queue)) {
            // The cache keeps its own copy while the event carries newQueue; getQueue returns the
            // cached list itself.
            this.queue = new ArrayList<TrackMetaInfo>(newQueue);
            if (postEvent) {
              deviceClassObjectPropertyChanged("queue", newQueue);
            }
          }
        }
      }
    } catch (final SonosControllerException e) {
      this.logger.error("Could not change current queue", e);
    }
  }

  @Override
  public final void next() throws IOException {
    try {
      this.driverPlayControl.next();
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'next'.", e);
    }
  }

  @Override
  public final void previous() throws IOException {
    try {
      this.driverPlayControl.previous();
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'previous'.", e);
    }
  }

  @Override
  public final void playRingtone(final String ringtoneURL) throws IOException {
    try {
      this.driverPlayControl.playUri(ringtoneURL, "");
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'playRingtone'.", e);
    }
  }

  @Override
  public final void clearQueue() throws IOException {
    try {
      this.driverPlayControl.clearQueue();
    } catch (final SonosControllerException e) {
      throw new IOException("Could not perform 'clearQueue'.", e);
    }
  }
  
  private static Map<String, Object> getAttributes(SonosType type){
    Map<String, Object> attributes = new HashMap<String, Object>();
    
    // Chooses da.operates from the device type: SINGLE_PLAYER gives the single value, GROUP_PLAYER
    // the group value, and GROUP_MANAGER or any other type leaves the map empty. A null type makes
    // the switch throw NullPointerException.
    switch (type) {
      case SINGLE_PLAYER:
        attributes.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_SINGLE.getName());
        break;
      case GROUP_PLAYER:
        attributes.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_GROUP.getName());        
        break;
      case GROUP_MANAGER:
      default:
        break;
      }
            
    return attributes;
  }
  
}
