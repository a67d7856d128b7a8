/*
 * Drives an audio device in one of two ways, chosen per call by the device adapter name. For
 * "Sonos" devices, commands go to the PlayControl or PlaylistControl object of the Sonos group
 * that holds this device, or to the device's own object if it is in no group. The group is looked
 * up again on every call. For other devices, each command becomes an on/off switch on a prefixed
 * sub-item, handled by the on/off base class, and volume goes to a Dimmer. Incoming device events
 * update the cached volume, track texts and boolean states and fire property changes. When a Sonos
 * device comes online, its whole state is pulled once from PlayControl.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.Dimmer;
import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.functional.Audio;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.sonos.da.items.GroupInfo;
import com.zalnoren.mbs.services.sonos.da.items.GroupManagerControl;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistControl;
import com.zalnoren.mbs.services.sonos.da.items.TrackMetaInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// -prop:onoff=isOn -> AbstractOnOffDeviceImpl
public class AudioImpl extends AbstractOnOffDeviceImpl implements Audio {

    /**
     * Sub-item prefixes. getIsOnProperty maps five of them to boolean properties, and
     * updateStringStatus uses artist, song and playlist to route "text" events.
     */
    static final String PREFIX_ONOFF = "onoff";
    static final String PREFIX_SOURCE = "source";
    static final String PREFIX_PLAYPAUSE = "playpause";
    static final String PREFIX_TRACK = "track";
    static final String PREFIX_MUTE = "mute";
    static final String PREFIX_REPEAT = "repeat";
    static final String PREFIX_SHUFFLE = "shuffle";
    static final String PREFIX_VOLUME = "volume";
    static final String PREFIX_ARTIST = "artist";
    static final String PREFIX_PLAYLIST = "playlist";
    static final String PREFIX_SONG = "song";

    /**
     * Upper bound for the favorite index check in playFavorite; the lower bound there is 0.
     */
    private static final int FAVORITE_MAX_INDEX = 5;

    /**
     * Persisted capability flag set in initializeDeviceFields: false for Sonos, true otherwise.
     * switchOn and switchOff do nothing while it is false.
     */
    @PropertyOption(name = "isOnOffSupported", isPersistable = true)
    private boolean isOnOffSupported;

    /**
     * Persisted capability flag, true only for Sonos devices. It gates playFavorite.
     */
    @PropertyOption(name = "isFavoriteSupported", isPersistable = true)
    private boolean isFavoriteSupported;

    /**
     * Cached volume, null until a "level" or "volume" event arrives or the online refresh runs.
     * incrementOrDecrementVolume refuses to work while it is null.
     */
    @PropertyReset("volume")
    private Integer volume;

    /**
     * Filled from "text" events with the artist prefix and from currentTrack events.
     */
    @PropertyReset("artistName")
    private String artistName;

    /**
     * Filled from "text" events with the song prefix and from currentTrack events.
     */
    @PropertyReset("songTitle")
    private String songTitle;

    /**
     * Filled only from "text" events with the playlist prefix; track changes never touch it.
     */
    @PropertyReset("playlistTitle")
    private String playlistTitle;

    protected AudioImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
        // "isOn" is the default boolean property, and the onoff prefix is the sub-item that
        // carries it.
        super(uid, properties, factory, "isOn", PREFIX_ONOFF);
    }

    @Override
    protected void initializeDeviceFields() {
        // The base class fields are set up first; the capability flags below depend on the device
        // adapter.
        super.initializeDeviceFields();
        if (isSonosDevice()) {
            // Sonos devices get no power switch, so isOn is forced to true once and
            // switchOn/switchOff are disabled by the flag below.
            updateBooleanState(true, "isOn");
            setIsOnOffSupported(false);
            setIsFavoriteSupported(true);
        } else {
            setIsOnOffSupported(true);
            setIsFavoriteSupported(false);
        }
    }

    // ##########################################################################
    // #################### IsOnOffSupported field #################################
    // ##########################################################################
    private void setIsOnOffSupported(boolean isOnOffSupported) {
        logInfo("setIsOnOffSupported({})", isOnOffSupported);
        boolean oldValue = this.isOnOffSupported;
        this.isOnOffSupported = isOnOffSupported;
        // Fires with the new value first and the old value second, the same order the other update
        // helpers use.
        propertyChanged("isOnOffSupported", this.isOnOffSupported, oldValue);
    }

    public boolean getIsOnOffSupported() {
        logDebug("getIsOnOffSupported : {}", isOnOffSupported);
        return isOnOffSupported;
    }

    // ##########################################################################
    // #################### IsFavoriteSupported field #################################
    // ##########################################################################
    private void setIsFavoriteSupported(boolean isFavoriteSupported) {
        logInfo("setIsFavoriteSupported({})", isFavoriteSupported);
        boolean oldValue = this.isFavoriteSupported;
        this.isFavoriteSupported = isFavoriteSupported;
        propertyChanged("isFavoriteSupported", this.isFavoriteSupported, oldValue);
    }

    public boolean getIsFavoriteSupported() {
        logDebug("getIsFavoriteSupported : {}", isFavoriteSupported);
        return isFavoriteSupported;
    }

    // ##########################################################################
    // ####################### Play Favorite #################################
    // ##########################################################################
    /**
     * @param favoriteIndex to play, expressed as an int between 0 (first
     *                      favorite) and 5 (last favorite)
     */
    public void playFavorite(int favoriteIndex) {
        logInfo("playFavorite({})", favoriteIndex);
        // The index range check runs before the capability checks, so it applies whatever the
        // device type.
        checkInRange(favoriteIndex, 0, FAVORITE_MAX_INDEX);
        if (getIsFavoriteSupported()) {
            if (isSonosDevice()) {
                // Goes through the group's PlaylistControl when the device belongs to a group.
                withPlaylistControl(plc -> playSonosFavorite(plc, favoriteIndex));
            } else {
                logDebug("This is not a SONOS device [deviceAdapter={}], so " + "playFavorite({}) operation is not yet implemented.", deviceAdapter, favoriteIndex);
            }
        } else {
            logDebug("This device does not support playFavorite({}) operation.", favoriteIndex);
        }
    }

    private void playSonosFavorite(PlaylistControl playlistControl, int favoriteIndex) {
        List<TrackMetaInfo> sonosFavourites = playlistControl.getSonosFavourites();
        // A missing favorites list, or one too short for the index, skips playback without any
        // log. For example, with 3 favorites, index 4 does nothing.
        if (sonosFavourites != null && sonosFavourites.size() > favoriteIndex) {
            String favoriteId = sonosFavourites.get(favoriteIndex).getId();
            try {
                // Unlike the PlayControl commands, a failure here is only logged as a warning and
                // is not rethrown.
                playlistControl.playSonosFavourite(favoriteId);
            } catch (IOException e) {
                logWarn("Impossible to play favorite [{}]", favoriteId, e);
            }
        }
    }

    // ##########################################################################
    // ####################### Volume #################################
    // ##########################################################################
    public Integer getVolume() {
        logDebug("getVolume : {}", volume);
        return volume;
    }

    public void setVolume(int percentage) {
        logInfo("setVolume({})", percentage);
        checkInRange(percentage, "volume");
        if (isSonosDevice()) {
            withPlayControl(playControl -> {
                try {
                    playControl.setVolume(percentage);
                } catch (IOException e) {
                    // Wrapped in the unchecked IllegalStateException.
                    // updateTrackInfoFromSonosDcoStatus catches this same type around
                    // withPlayControl.
                    throw new IllegalStateException("Impossible to set volume to : " + percentage, e);
                }
            });
        } else {
            // For other devices, volume is the level of the Dimmer sub-object "volume". The
            // percentage is cast to a byte, so 75 becomes level 75.
            withDeviceClassObject(Dimmer.class, "volume", dimmer -> dimmer.setLevel((byte) percentage));
        }
    }

    // ##########################################################################
    // ####################### isMute / mute #################################
    // ##########################################################################
    public Boolean getIsMute() {
        // Backed by the "isMute" boolean state. Sonos "mute" events update it, and so does the
        // mute switch, through getIsOnProperty.
        Boolean isMute = getBooleanState("isMute");
        logInfo("isMute : {}", isMute);
        return isMute;
    }

    public void setMute(boolean mute) {
        logInfo("setMute({})", mute);
        if (isSonosDevice()) {
            withPlayControl(playControl -> {
                try {
                    playControl.setMute(mute);
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to set mute to : " + mute, e);
                }
            });
        } else {
            if (mute) {
                // For other devices, mute is a switch on the mute sub-item, which getIsOnProperty
                // maps to "isMute".
                switchOn(PREFIX_MUTE);
            } else {
                switchOff(PREFIX_MUTE);
            }
        }
    }

    // ##########################################################################
    // ####################### isPlaying  #################################
    // ##########################################################################
    public Boolean getIsPlaying() {
        Boolean isPlaying = getBooleanState("isPlaying");
        logInfo("isPlaying : {}", isPlaying);
        return isPlaying;
    }

    // ##########################################################################
    // ####################### play/pause #################################
    // ##########################################################################
    public void play() {
        logInfo("play()");
        if (isSonosDevice()) {
            withPlayControl(playControl -> {
                try {
                    playControl.play();
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to start playing", e);
                }
            });
        } else {
            // Play and pause share one playpause switch: on means play, off means pause. That
            // switch maps to "isPlaying".
            switchOn(PREFIX_PLAYPAUSE);
        }
    }

    public void pause() {
        logInfo("pause()");
        if (isSonosDevice()) {
            withPlayControl(playControl -> {
                try {
                    playControl.pause();
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to pause", e);
                }
            });
        } else {
            switchOff(PREFIX_PLAYPAUSE);
        }
    }

    // ##########################################################################
    // ####################### nextTrack/previousTrack #################################
    // ##########################################################################
    public void nextTrack() {
        logInfo("nextTrack()");
        if (isSonosDevice()) {
            withPlayControl(playControl -> {
                try {
                    playControl.next();
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to go to next track", e);
                }
            });
        } else {
            // Next and previous share one track switch: on means next track, off means previous
            // track.
            switchOn(PREFIX_TRACK);
        }
    }

    public void previousTrack() {
        logInfo("previousTrack()");
        if (isSonosDevice()) {
            withPlayControl(playControl -> {
                try {
                    playControl.previous();
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to go to previous track", e);
                }
            });
        } else {
            switchOff(PREFIX_TRACK);
        }
    }

    // ##########################################################################
    // ####################### isShuffleActive/shuffle #################################
    // ##########################################################################

    public Boolean getIsShuffleActive() {
        Boolean isShuffleActive = getBooleanState("isShuffleActive");
        logInfo("isShuffleActive : {}", isShuffleActive);
        return isShuffleActive;
    }

    public void setShuffleActive(boolean active) {
        logInfo("setShuffleActive({})", active);
        if (isSonosDevice()) {
            // Sonos keeps shuffle and repeat as one play mode, so the requested shuffle is
            // combined with the cached repeat state. For example, shuffle true with repeat true
            // gives SHUFFLE.
            PlayControl.Mode mode = getModeToSetWhen(active, getIsRepeatActive());
            withPlayControl(playControl -> {
                try {
                    playControl.setMode(mode);
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to set mode to : " + mode, e);
                }
            });
        } else {
            if (active) {
                switchOn(PREFIX_SHUFFLE);
            } else {
                switchOff(PREFIX_SHUFFLE);
            }
        }
    }

    // ##########################################################################
    // ####################### isRepeatActive/repeat #################################
    // ##########################################################################

    public Boolean getIsRepeatActive() {
        Boolean isRepeatActive = getBooleanState("isRepeatActive");
        logInfo("isRepeatActive : {}", isRepeatActive);
        return isRepeatActive;
    }

    public void setRepeatActive(boolean active) {
        logInfo("setRepeatActive({})", active);
        if (isSonosDevice()) {
            // Combined with the cached shuffle state. For example, repeat false with shuffle true
            // gives SHUFFLE_NOREPEAT.
            PlayControl.Mode mode = getModeToSetWhen(getIsShuffleActive(), active);
            withPlayControl(playControl -> {
                try {
                    playControl.setMode(mode);
                } catch (IOException e) {
                    throw new IllegalStateException("Impossible to set mode to : " + mode, e);
                }
            });
        } else {
            if (active) {
                switchOn(PREFIX_REPEAT);
            } else {
                switchOff(PREFIX_REPEAT);
            }
        }
    }

    // ###################### Artist Name ############################
    public String getArtistName() {
        logDebug("getArtistName : {}", artistName);
        return artistName;
    }

    // ###################### Song Title ############################
    public String getSongTitle() {
        logDebug("getSongTitle : {}", songTitle);
        return songTitle;
    }

    // ###################### playlistTitle Title ############################
    public String getPlaylistTitle() {
        logDebug("getPlaylistTitle : {}", playlistTitle);
        return playlistTitle;
    }

    // ##########################################################################
    // ############ Sources #####################################################
    // ##########################################################################

    @Override
    public void nextSource() {
        logInfo("nextSource()");
        if (isSonosDevice()) {
            // Sonos devices have no source sub-item, so both source commands throw.
            throw new IllegalStateException("Impossible to call nextSource/previousSource for Sonos devices");
        } else {
            // Sources are stepped on one switch: on means next source, off means previous source.
            switchOn(PREFIX_SOURCE);
        }
    }

    @Override
    public void previousSource() {
        logInfo("previousSource()");
        if (isSonosDevice()) {
            throw new IllegalStateException("Impossible to call nextSource/previousSource for Sonos devices");
        } else {
            switchOff(PREFIX_SOURCE);
        }
    }

    // ##########################################################################
    // ###################### Device Events management #########################
    // ##########################################################################

    @Override
    protected String createDeviceEventFilterString() {
        if (isSonosDevice()) {
            // The Sonos filter ORs three conditions: this device's DCO, the DCO of every Sonos
            // group, and this device's DA status. Because the group pattern matches all groups,
            // handleDeviceEvent filters again.
            Set<String> conditions = new HashSet<>();
            conditions.add(getDeviceDCOLdapFilter(getDeviceUid()));
            conditions.add(getGroupDeviceDCOLdapFilter());
            conditions.add(getDAStatusLdapFilter(getDeviceUid()));
            return LdapFilterUtils.stringWithOperatorOr(conditions);
        } else {
            return super.createDeviceEventFilterString();
        }
    }

    private static String getGroupDeviceDCOLdapFilter() {
        // The wildcard matches the group device uid of every Sonos group, not only the group this
        // device belongs to.
        return LdapFilterUtils.stringEqual("device.uid", "da:device:Sonos:*:Group");
    }

    @Override
    public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
        // Drops events from devices other than this one or its current group. This is needed
        // because the Sonos filter lets through events from every group.
        if (acceptDeviceEvent(deviceUid)) {
            handleDeviceEventInternal(property, itemUid, deviceUid, prefix, newValue, oldValue);
        }
    }

    private boolean acceptDeviceEvent(String itemUid) {
        // Compares against the event's deviceUid. getGroupUid queries the GroupManagerControl
        // services again for each event.
        return itemUid.equals(getDeviceUid()) || itemUid.equals(getGroupUid());
    }

    private void handleDeviceEventInternal(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {
        // Dispatch is by property name; only "text" events also depend on the prefix.
        switch (property) {
            case "level":
            case "volume":
                // "level" (dimmer) and "volume" (Sonos) both feed the one cached volume field.
                updateVolumeStatus((Number) newValue);
                break;
            case "text":
                // The prefix decides which title field changes; any prefix other than artist, song
                // or playlist throws.
                updateStringStatus((String) newValue, prefix);
                break;
            case "currentTrack":
                updateCurrentTrackInfo((TrackMetaInfo) newValue);
                break;
            case "mode":
                updateShuffleAndRepeatStatusBasedOnMode((PlayControl.Mode) newValue);
                break;
            case "mute":
                updateBooleanState((Boolean) newValue, "isMute");
                break;
            case "position":
            case "queue": // position/queue events are ignored
                break;
            default:
                // "state" is handled here only when the value is a PlayControl.State. Any other
                // state value, and any other property, goes to the base class handler.
                if ("state".equals(property) && newValue instanceof PlayControl.State) {
                    updatePlayStatusBasedOnState((PlayControl.State) newValue);
                } else {
                    super.handleDeviceEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
                }
                break;
        }
    }

    @Override
    public void switchOn() {
        logInfo("switchOn()");
        // Sonos devices have this flag set to false, so the call returns without doing anything.
        if (getIsOnOffSupported()) {
            super.switchOn();
        }
    }

    @Override
    public void switchOff() {
        logInfo("switchOff()");
        if (getIsOnOffSupported()) {
            super.switchOff();
        }
    }

    @Override
    public void incrementOrDecrementVolume(int deltaVolumePercentage) {
        logInfo("incrementOrDecrementVolume({})", deltaVolumePercentage);
        // The delta is limited to -100..100 before it is applied.
        checkInRange(deltaVolumePercentage, -100, 100);
        // A relative change needs a known starting volume, which comes from events or the online
        // refresh.
        if (volume == null) {
            throw new IllegalStateException("Audio volume status is not known");
        }
        int valueToApply = volume + deltaVolumePercentage;

        // The result is clamped to 0..100. For example, 90 + 25 = 115 becomes 100, and 10 - 30 =
        // -20 becomes 0.
        setVolume(Math.min(Math.max(0, valueToApply), 100));
    }

    private void updateShuffleAndRepeatStatusBasedOnMode(PlayControl.Mode mode) {
        // A null mode leaves both flags unchanged.
        if (mode != null) {
            switch (mode) {
                case NORMAL:
                    updateBooleanState(false, "isRepeatActive");
                    updateBooleanState(false, "isShuffleActive");
                    break;
                case REPEAT_ALL:
                // REPEAT_ONE is reported as repeat active, but setRepeatActive only ever sends
                // REPEAT_ALL.
                case REPEAT_ONE:
                    updateBooleanState(true, "isRepeatActive");
                    updateBooleanState(false, "isShuffleActive");
                    break;
                // SHUFFLE means shuffle with repeat. This is the reverse of what getModeToSetWhen
                // produces for shuffle and repeat both true.
                case SHUFFLE:
                    updateBooleanState(true, "isRepeatActive");
                    updateBooleanState(true, "isShuffleActive");
                    break;
                case SHUFFLE_NOREPEAT:
                    updateBooleanState(false, "isRepeatActive");
                    updateBooleanState(true, "isShuffleActive");
                    break;
                default:
                    throw new IllegalStateException("Should never happen : unknown mode [" + mode + "]");

            }
        }
    }

    private void updatePlayStatusBasedOnState(PlayControl.State state) {
        if (state != null) {
            switch (state) {
                case PLAYING:
                    updateBooleanState(true, "isPlaying");
                    break;
                case PAUSED:
                case STOPPED:
                    updateBooleanState(false, "isPlaying");
                    break;
                // Transitional and unknown states leave "isPlaying" unchanged.
                case TRANSITIONING:
                case UNKNOWN:
                    // nothing
                    break;
                default:
                    throw new IllegalStateException("Should never happen : unknown state [" + state + "]");
            }
        }
    }

    private void updateStringStatus(String newValue, String prefix) {
        switch (prefix) {
            case PREFIX_ARTIST:
                updateArtistName(newValue);
                break;
            case PREFIX_SONG:
                updateSongTitle(newValue);
                break;
            case PREFIX_PLAYLIST:
                updatePlaylistTitle(newValue);
                break;
            default:
                throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
        }
    }

    private void updateArtistName(String newValue) {
        // Each title update stores the new value and then fires it with the previous one.
        String oldValue = artistName;
        artistName = newValue;
        fireUpdatedValue("artistName", artistName, oldValue);
    }

    private void updateSongTitle(String newValue) {
        String oldValue = songTitle;
        songTitle = newValue;
        fireUpdatedValue("songTitle", songTitle, oldValue);
    }

    private void updatePlaylistTitle(String newValue) {
        String oldValue = playlistTitle;
        playlistTitle = newValue;
        fireUpdatedValue("playlistTitle", playlistTitle, oldValue);
    }

    private void updateVolumeStatus(Number newValue) {
        logInfo("updateVolumeStatus : {}", newValue);
        Integer oldValue = volume;
        // The number is converted with intValue, so a fractional value such as 42.7 becomes 42.
        volume = newValue.intValue();
        fireUpdatedValue("volume", volume, oldValue);
    }

    private void updateCurrentTrackInfo(TrackMetaInfo currentTrack) {
        // A null track is ignored. The playlist title is never changed by a track change.
        if (currentTrack != null) {
            updateArtistName(currentTrack.getArtist());
            updateSongTitle(currentTrack.getTitle());
        }
    }

    @Override
    protected String getIsOnProperty(String prefix) {
        // A null prefix is rejected before the switch runs.
        if (prefix == null) {
            throw new IllegalArgumentException("Unknown prefix : [" + prefix + "]");
        } else {
            String property;
            switch (prefix) {
                // Maps switch prefixes to boolean properties. Source, track and unknown prefixes
                // are resolved by the base class.
                case PREFIX_ONOFF:
                    property = "isOn";
                    break;
                case PREFIX_MUTE:
                    property = "isMute";
                    break;
                case PREFIX_REPEAT:
                    property = "isRepeatActive";
                    break;
                case PREFIX_SHUFFLE:
                    property = "isShuffleActive";
                    break;
                case PREFIX_PLAYPAUSE:
                    property = "isPlaying";
                    break;
                default:
                    property = super.getIsOnProperty(prefix);
                    break;
            }
            return property;
        }
    }

    private boolean isSonosDevice() {
        // The literal comes first in the comparison, so a null adapter counts as not Sonos.
        return "Sonos".equals(getDeviceAdapter());
    }

    private boolean withPlayControl(FIUtils.WithServiceClosure<PlayControl> withServiceClosure) {
        return withGroupControl(PlayControl.class, withServiceClosure);
    }

    private boolean withPlaylistControl(FIUtils.WithServiceClosure<PlaylistControl> withServiceClosure) {
        return withGroupControl(PlaylistControl.class, withServiceClosure);
    }

    private <T> boolean withGroupControl(Class<T> clazz, FIUtils.WithServiceClosure<T> withServiceClosure) {
        // If the device is in a group, commands go to the group's control object; otherwise they
        // go to the device's own object.
        String groupUid = getGroupUid();
        if (groupUid != null) {
            return withZalnorenDeviceClassGroupObject(clazz, groupUid, withServiceClosure);
        } else {
            return withZalnorenDeviceClassObject(clazz, withServiceClosure);
        }
    }

    private String getGroupUid() {
        // A StringBuilder collects the result from inside the lambda. The uid of every group
        // listing this device is appended, and an empty builder means no group, returned as null.
        final StringBuilder groupUidBuilder = new StringBuilder();
        FIUtils.forEachServiceByClass(GroupManagerControl.class, getBundleContext(), gmc -> {
            for (GroupInfo groupInfo : gmc.getGroups()) {
                if (groupInfo.getDeviceUIDList().contains(getDeviceUid())) {
                    groupUidBuilder.append(groupInfo.getGroupUID());
                }
            }
        });
        return groupUidBuilder.length() == 0 ? null : groupUidBuilder.toString();
    }

    /**
     * Truth table: repeat with shuffle gives SHUFFLE, repeat alone gives REPEAT_ALL, shuffle alone
     * gives SHUFFLE_NOREPEAT, and neither gives NORMAL.
     */
    private PlayControl.Mode getModeToSetWhen(boolean isShuffleActive, boolean isRepeatActive) {
        PlayControl.Mode mode;
        if (isRepeatActive) {
            if (isShuffleActive) {
                mode = PlayControl.Mode.SHUFFLE;
            } else {
                mode = PlayControl.Mode.REPEAT_ALL;
            }
        } else {
            if (isShuffleActive) {
                mode = PlayControl.Mode.SHUFFLE_NOREPEAT;
            } else {
                mode = PlayControl.Mode.NORMAL;
            }
        }
        return mode;
    }

    @Override
    protected void afterDeviceStatusUpdate(DeviceStatusEnum oldValue, DeviceStatusEnum newValue) {
        if (isSonosDevice()) {
            // Runs on any change whose new status is ONLINE, whatever the old status was.
            if (DeviceStatusEnum.ONLINE.equals(newValue)) {
                updateTrackInfoFromSonosDcoStatus();
            }
        }
    }

    private void updateTrackInfoFromSonosDcoStatus() {
        try {
            // Pulls the track, play state, mode, mute and volume in that order, firing an update
            // for each.
            withPlayControl(playControl -> {
                updateCurrentTrackInfo(playControl.getCurrentTrack());
                updatePlayStatusBasedOnState(playControl.getState());
                updateShuffleAndRepeatStatusBasedOnMode(playControl.getMode());
                updateBooleanState(playControl.isMute(), "isMute");
                updateVolumeStatus(playControl.getVolume());
            });
        } catch (IllegalStateException e) {
            logWarn("Impossible to update title properties from Play Control since Play Control DCO couldn't be found.", e);
        }
    }

    @Override
    public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
        // Each upgrade step targets one version. Version 2 recalculates the dpt info only for
        // Sonos devices, and other versions go to the base class.
        switch (toVersion) {
            case 1: // Nothing to do in first version !
                break;
            case 2: // v2 : recalculate dpt infos for sonos devices
            if ("Sonos".equals(getDeviceAdapter())) {
                recalculateDptTypeInfoForIoT();
            }
            break;
            default:
                super.upgradeVersion(toVersion);
                break;
        }
    }

}
