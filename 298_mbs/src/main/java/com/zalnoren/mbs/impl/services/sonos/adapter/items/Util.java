/*
 * Translates between Sonos driver objects (track info, playlists, play modes, play states, groups)
 * and the adapter's item types, and turns driver device ids into display UIDs and back by adding
 * or removing a fixed prefix. All methods are static and keep no state. toPlaylist builds each
 * track through toTrackMetaInfo. toGroupInfo produces a GroupInfo holding driver ids, which
 * toGroupInfoDisplay then rewrites through toDisplayUID.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter.items;

import com.zalnoren.mbs.services.sonos.Group;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.da.items.GroupInfo;
import com.zalnoren.mbs.services.sonos.da.items.PlayControl;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistInfo;
import com.zalnoren.mbs.services.sonos.da.items.TrackMetaInfo;
import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;
import com.zalnoren.mbs.services.sonos.modulus.TrackMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A collection of utility methods for translation between mSpace and external Sonos driver types.
 */
public class Util {

    /**
     * Shared by toDisplayUID and fromDisplayUID, so a change here changes both directions of the
     * id mapping.
     */
    public static final String DISPLAY_UID_PREFIX = "da:device:Sonos:";

    /**
     * Metadata is read without a null check, so a track whose getMetadata returns null ends in a
     * NullPointerException. The duration becomes text through String.valueOf.
     */
    public static TrackMetaInfo toTrackMetaInfo(TrackInfo driverTrackInfo) {
        TrackMetadata currentTrackMetadata = driverTrackInfo.getMetadata();
        return new TrackMetaInfo(driverTrackInfo.getId(),
                currentTrackMetadata.getTitle(),
                currentTrackMetadata.getAlbum(),
                currentTrackMetadata.getCreator(),
                String.valueOf(driverTrackInfo.getDuration()),
                driverTrackInfo.getUri(),
                currentTrackMetadata.getAlbumArtURI());
    }

    /**
     * Each listed driver mode maps to the item mode of the same name. NORMAL, and any driver
     * constant not listed, fall back to NORMAL. A null argument throws NullPointerException at the
     * switch.
     */
    public static PlayControl.Mode toMode(PlayMode driverMode) {
        PlayControl.Mode mode;

        switch (driverMode) {
            case SHUFFLE:
                mode = PlayControl.Mode.SHUFFLE;
                break;
            case SHUFFLE_NOREPEAT:
                mode = PlayControl.Mode.SHUFFLE_NOREPEAT;
                break;
            case REPEAT_ONE:
                mode = PlayControl.Mode.REPEAT_ONE;
                break;
            case REPEAT_ALL:
                mode = PlayControl.Mode.REPEAT_ALL;
                break;
            case NORMAL:
            default:
                mode = PlayControl.Mode.NORMAL;
        }

        return mode;
    }

    /**
     * Inverse of toMode, with the same fallback: unlisted modes become NORMAL, and null throws at
     * the switch.
     */
    public static PlayMode toDriverMode(PlayControl.Mode mode) {
        PlayMode driverMode;

        switch (mode) {
            case SHUFFLE:
                driverMode = PlayMode.SHUFFLE;
                break;
            case SHUFFLE_NOREPEAT:
                driverMode = PlayMode.SHUFFLE_NOREPEAT;
                break;
            case REPEAT_ONE:
                driverMode = PlayMode.REPEAT_ONE;
                break;
            case REPEAT_ALL:
                driverMode = PlayMode.REPEAT_ALL;
                break;
            case NORMAL:
            default:
                driverMode = PlayMode.NORMAL;
        }

        return driverMode;
    }

    public static PlaylistInfo toPlaylist(PlayList driverPlaylist) {
        // transform tracks
        List<TrackMetaInfo> trackMetaInfoList = new ArrayList<TrackMetaInfo>();
        List<TrackInfo> driverTrackList = driverPlaylist.getTracks();
        // A playlist with no track list yields a PlaylistInfo with an empty list instead of
        // failing. Otherwise the tracks keep the driver's order.
        if (driverTrackList != null) {
            for (TrackInfo driverTrackInfo : driverTrackList) {
                trackMetaInfoList.add(toTrackMetaInfo(driverTrackInfo));
            }
        }

        // transform play list
        return new PlaylistInfo(driverPlaylist.getId(),
                driverPlaylist.getName(),
                trackMetaInfoList);
    }

    public static PlayControl.State toState(PlayState driverState) {
        PlayControl.State state;

        // Only the four listed driver states have a counterpart. Every other driver state becomes
        // UNKNOWN.
        switch (driverState) {
            case PLAYING:
                state = PlayControl.State.PLAYING;
                break;
            // The driver's PAUSED_PLAYBACK is the only state whose name differs from its item
            // state, PAUSED.
            case PAUSED_PLAYBACK:
                state = PlayControl.State.PAUSED;
                break;
            case STOPPED:
                state = PlayControl.State.STOPPED;
                break;
            case TRANSITIONING:
                state = PlayControl.State.TRANSITIONING;
                break;
            default:
                state = PlayControl.State.UNKNOWN;
        }

        return state;
    }

    /**
     * Creates a GroupInfo from the given Group, holding the device ids of the coordinator and of its devices.
     *
     * @param driverGroup group of Sonos device(s).
     * @return the group info with driver device ids.
     */
    public static GroupInfo toGroupInfo(Group driverGroup) {
        Set<SonosDevice> driverDeviceList = driverGroup.getDevices();
        Set<String> driverDeviceUIDList = new HashSet<String>();
        for (SonosDevice driverDevice : driverDeviceList) {
            // Null entries in the driver set are skipped. The HashSet also collapses devices that
            // report the same id.
            if (driverDevice != null) {
                driverDeviceUIDList.add(driverDevice.getDeviceId());
            }
        }

        // The coordinator id is read separately from the device set, so a null coordinator throws
        // here.
        return new GroupInfo(driverGroup.getCordinator().getDeviceId(), driverDeviceUIDList);
    }

    /**
     * Creates a GroupInfo with display UIDs from the given GroupInfo holding driver device ids.
     *
     * @param driverGroup group info with driver device ids.
     * @return the group info with display UIDs.
     */
    public static GroupInfo toGroupInfoDisplay(GroupInfo driverGroup) {
        String coordinatorUIDDisplay = toDisplayUID(driverGroup.getCoordinatorDeviceUID());

        Set<String> deviceUIDListDisplay = new HashSet<String>();
        Set<String> deviceUIDList = driverGroup.getDeviceUIDList();
        // Each id gets the prefix; for example "abc" becomes "da:device:Sonos:abc". The
        // coordinator is converted the same way.
        for (String deviceUID : deviceUIDList) {
            deviceUIDListDisplay.add(toDisplayUID(deviceUID));
        }

        return new GroupInfo(coordinatorUIDDisplay, deviceUIDListDisplay);
    }

    public static String toDisplayUID(String driverDeviceUID) {
        return DISPLAY_UID_PREFIX + driverDeviceUID;
    }

    public static String fromDisplayUID(String displayDeviceUID) {
        String driverDeviceUID = displayDeviceUID;
        // Removes the prefix only when it is present, so a raw driver id passes through unchanged.
        // For example, "da:device:Sonos:abc" gives "abc", and "abc" stays "abc".
        if (displayDeviceUID.startsWith(DISPLAY_UID_PREFIX)) {
            driverDeviceUID = displayDeviceUID.substring(DISPLAY_UID_PREFIX.length());
        }
        return driverDeviceUID;
    }

    /**
     * Builds a group UID by appending ":Group" to the coordinator UID, for example "x" becomes
     * "x:Group".
     */
    static String toGroupUID(String coordinatorUID) {
        return coordinatorUID + ":Group";
    }
}
