package com.zalnoren.mbs.impl.services.sonos.adapter.items;

import com.zalnoren.mbs.impl.services.sonos.adapter.DCOSpi;
import com.zalnoren.mbs.impl.services.sonos.adapter.DeviceSpi;
import com.zalnoren.mbs.impl.services.sonos.adapter.SonosControl;
import com.zalnoren.mbs.impl.services.sonos.adapter.SonosType;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.adapter.ProtocolAdapterConstants;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistControl;
import com.zalnoren.mbs.services.sonos.da.items.PlaylistInfo;
import com.zalnoren.mbs.services.sonos.da.items.TrackMetaInfo;
import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class responsible to expose DA property and operation from the SONOS system to the external world.
 * The values of the properties will be hold as local values and updated by using polling.
 */
public class PlaylistControlImpl extends DCOSpi implements PlaylistControl {
    /**
     * The names of the properties supported by the device class object.
     */
    private static final String[] PROPERTY_NAMES = new String[]{"sonosFavourites",
            "sonosPlaylists"};

    /**
     * The names of the operations supported by the device class object.
     */
    private static final String[] OPERATION_NAMES = new String[]{"playSonosPlaylist", "renameSonosPlaylist",
            "playAllSonosFavourites", "playSonosFavourite"};

    /**
     * The instance of the sonos driver object.
     */
    private final PlayListsControl driverPlayListControl;
    /**
     * The instance of the logger class.
     */
    private final Logger logger = LoggerFactory.getLogger(PlaylistControl.class);
    /**
     * This set is also the source used by renameSonosPlaylist to reject duplicate names, so it is
     * only as current as the last poll.
     */
    private Set<PlaylistInfo> playlists = new HashSet<PlaylistInfo>();
    private List<TrackMetaInfo> favourites = new ArrayList<TrackMetaInfo>();

    /**
     * Default constructor.
     *
     * @param homeDeviceAdminSpi    the HDM object
     * @param device                the DCO parent
     * @param driverPlayListControl {@link #driverPlayListControl}
     */
    public PlaylistControlImpl(HomeDeviceAdminSpi homeDeviceAdminSpi, DeviceSpi device,
                               PlayListsControl driverPlayListControl) {
        super(homeDeviceAdminSpi, device, SonosControl.PLAYLIST_CONTROL, PROPERTY_NAMES, OPERATION_NAMES,
                getAttributes(device.getSonosType()));
        this.driverPlayListControl = driverPlayListControl;
        // Runs during construction, after the driver control is set, and posts no events.
        this.init();
    }

    /**
     * Sets the default values for the properties without posting events.
     */
    protected void init() {
        this.changeFavourites(false);
        this.changePlaylists(false);
    }

    /**
     * Change the Sonos favourite list and send notification if there is a change and if needed.
     *
     * @param postEvent flag to indicate if a notification event needs to be posted or not.
     */
    private void changeFavourites(boolean postEvent) {

        List<TrackMetaInfo> newFavouriteList = new ArrayList<TrackMetaInfo>();

        try {
            Set<PlayList> driverPlayListSet = this.driverPlayListControl
                    .getPlayLists(PlayListsControl.TypePlayList.FAVORITE);

            // A null or empty result gives an empty favourites list, which replaces the stored one
            // if the stored one is not empty.
            if (driverPlayListSet != null && driverPlayListSet.size() > 0) {
                // only the first favourites list is used.
                List<TrackInfo> driverFavouriteTrackList = driverPlayListSet.iterator().next().getTracks();
                // convert the tracks to track object set

                if (driverFavouriteTrackList != null && driverFavouriteTrackList.size() > 0) {
                    for (TrackInfo driverTrack : driverFavouriteTrackList) {
                        newFavouriteList.add(Util.toTrackMetaInfo(driverTrack));
                    }
                }
            }
            // The comparison depends on element order, so the same favourites returned in another
            // order still count as a change.
            if (!newFavouriteList.equals(this.favourites)) {
                this.favourites = new ArrayList<TrackMetaInfo>(newFavouriteList);
                if (postEvent) {
                    this.deviceClassObjectPropertyChanged(PlaylistControlImpl.PROPERTY_NAMES[0],
                            newFavouriteList);
                }
            }
        } catch (SonosControllerException e) {
            this.logger.error("Could not change Sonos Favourites.", e);
        }
    }

    /**
     * Change the Sonos Playlists and send notification if there is a change and if needed.
     *
     * @param postEvent flag to indicate if a notification event needs to be posted or not.
     */
    private void changePlaylists(boolean postEvent) {

        Set<PlaylistInfo> newPlaylistSet = new HashSet<PlaylistInfo>();
        try {
            Set<PlayList> driverPlayListSet = this.driverPlayListControl
                    .getPlayLists(PlayListsControl.TypePlayList.SAVED);
            // A null result gives an empty set. On a driver exception, the previous set is kept.
            if (driverPlayListSet != null) {
                for (PlayList driverPlaylist : driverPlayListSet) {
                    newPlaylistSet.add(Util.toPlaylist(driverPlaylist));
                }
            }
            if (!newPlaylistSet.equals(this.playlists)) {
                this.playlists = new HashSet<PlaylistInfo>(newPlaylistSet);
                if (postEvent) {
                    this.deviceClassObjectPropertyChanged(PlaylistControlImpl.PROPERTY_NAMES[1],
                            newPlaylistSet);
                }
            }
        } catch (SonosControllerException e) {
            this.logger.error("Could not change Sonos Playlists.");
        }
    }


    /**
     * Catch the property changed events send by the polling system.
     */
    @Override
    public void propertyChanged(String name, Object value) {
        // Index 0 maps to favourites and index 1 maps to playlists; changing the order of
        // PROPERTY_NAMES changes which refresh runs.
        if (PlaylistControlImpl.PROPERTY_NAMES[0].equals(name)) {
            this.changeFavourites(true);
        } else if (PlaylistControlImpl.PROPERTY_NAMES[1].equals(name)) {
            this.changePlaylists(true);
        }
    }

    /**
     * Function to get the value of the property.
     *
     * @return the property current value.
     */
    public List<TrackMetaInfo> getSonosFavourites() {
        return this.favourites;
    }

    /**
     * Function to get the value of the property.
     *
     * @return the property current value.
     */

    public Set<PlaylistInfo> getSonosPlaylists() {
        return this.playlists;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.sonos.da.items.PlaylistControl#playSonosPlaylist(java.lang.String)
     */

    public void playSonosPlaylist(String playlistId) throws IOException {
        try {
            this.driverPlayListControl.playPlayList(PlayListsControl.TypePlayList.SAVED, playlistId);
        } catch (SonosControllerException e) {
            throw new IOException("Could not play playlist= " + playlistId, e);
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.sonos.da.items.PlaylistControl#renameSonosPlaylist(java.lang.String, java.lang.String)
     */

    public void renameSonosPlaylist(String playlistId, String name) throws IOException {
        try {
            // Double quotes are stripped and the name is trimmed before the duplicate check. For
            // example, ' "Mix" ' becomes 'Mix'.
            String escapedName = name.replaceAll("\"", "").trim();
            // reject a name already used by one of the known playlists
            for (PlaylistInfo playlistInfo : this.playlists) {
                if (playlistInfo.getName().equals(escapedName)) {
                    // This IOException is thrown directly and is not wrapped by the catch below,
                    // which only handles SonosControllerException.
                    throw new IOException("Name '" + name + "' already exists!");
                }
            }
            this.driverPlayListControl.renamePlayList(PlayListsControl.TypePlayList.SAVED, playlistId,
                    escapedName);
        } catch (SonosControllerException e) {
            throw new IOException("Could not rename playlist= " + playlistId, e);
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.sonos.da.items.PlaylistControl#playAllSonosFavourites()
     */

    public void playAllSonosFavourites() throws IOException {
        try {
            // The FAVORITE type with an empty id is the call used to play all favourites.
            this.driverPlayListControl.playPlayList(PlayListsControl.TypePlayList.FAVORITE, "");
        } catch (SonosControllerException e) {
            throw new IOException("Could not play all favourites.", e);
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.sonos.da.items.PlaylistControl#playSonosFavourite(java.lang.String)
     */

    public void playSonosFavourite(String favouriteId) throws IOException {
        try {
            this.driverPlayListControl.playFavorite(favouriteId);
        } catch (SonosControllerException e) {
            throw new IOException("Could not play Sonos favourite= " + favouriteId, e);
        }
    }

    /**
     * Get the attributes depended on the type of the Sonos system.
     *
     * @param type the type of the sonos system
     * @return the attributes to report and used in registration of the current class representative.
     */
    private static Map<String, Object> getAttributes(SonosType type) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Types other than single player and group player get no "da.operates" attribute.
        switch (type) {
            case SINGLE_PLAYER:
                attributes.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_SINGLE
                        .getName());
                break;
            case GROUP_PLAYER:
                attributes.put("da.operates", ProtocolAdapterConstants.AttributeValue.OPERATES_MUSIC_GROUP
                        .getName());
                break;
            default:
                break;
        }
        return attributes;
    }
}
