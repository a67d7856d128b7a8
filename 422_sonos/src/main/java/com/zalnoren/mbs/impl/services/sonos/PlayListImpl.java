/*
 * Reads Sonos play lists and renames them through the UPnP ContentDirectory service of the child
 * device stored under device.udn + "_MS", and plays them through the device's play control. The
 * browse helpers send a Browse request with empty sort and filter and zero start and count.
 * Browsed XML goes to Utils parsers that build PlayList objects for the queue, saved lists and the
 * favorites container. playPlayList and playFavorite clear the queue, enqueue tracks and start
 * playback at queue position 0. When a SonosControllerException's cause is a UPnPException with
 * the message "No error description in the fault response.", it becomes a new exception with fixed
 * text; other SonosControllerExceptions are rethrown; other exceptions are rewrapped keeping only
 * their message.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see PlayListsControl
 */
public class PlayListImpl implements PlayListsControl {
    
    /**
     * Owning device; its children map gives the ContentDirectory device and getPlayControl gives
     * the queue operations used when playing.
     */
    private SonosDeviceImpl device;
    private final static Logger LOG = LoggerFactory.getLogger(PlayListImpl.class);
    
    public PlayListImpl(SonosDeviceImpl device) {
        this.device = device;
    }
    
    @Override
    public PlayList getCurrentPlayList() throws SonosControllerException {
        // The queue is read by browsing object id "Q:0". Any parse failure is rethrown keeping
        // only its message, so its original type and stack are not carried along.
        String result = browse("Q:0", "BrowseDirectChildren");
        try {
            return Utils.parseCuttent(result);
        } catch (Exception e) {
            throw new SonosControllerException(e.getMessage());
        }
    }
    
    @Override
    public Set<PlayList> getPlayLists(TypePlayList type) throws SonosControllerException {
        // A type other than SAVED, FAVORITE or QUEUE, including null, matches no branch and
        // returns this empty set.
        Set<PlayList> result = new HashSet<PlayList>();
        
        if (TypePlayList.SAVED.equals(type)) {
            // Two stages: one Browse of the type's own id lists every saved number and name, then
            // each number is browsed on its own for its songs.
            List<Utils.SavedNumberName> numbers = getListNumber(type);
            for (Iterator<Utils.SavedNumberName> it = numbers.iterator(); it.hasNext();) {
                Utils.SavedNumberName number = it.next();
                String index = number.number;
                String name = number.name;
                LOG.debug("[PlayListImpl][getPlayLists]index: " + index, "name: " + name);
                // The child object id is the type's string followed by the list number; the same
                // id is used as the PlayList index.
                String songs = browse(type.toString() + index, "BrowseDirectChildren");
                try {
                    result.add(new PlayList(name, type, index, Utils.parseSaved(songs)));
                } catch (SonosControllerException fiExc) {
                    Throwable t = fiExc.getCause();
                    if (t instanceof UPnPException && 
                            t.getMessage().equals("No error description in the fault response.")) {
                        throw new SonosControllerException("Can't execute browse operation to get play list/lists");
                    } else {
                        throw fiExc;
                    }
                } catch (Exception e) {
                    throw new SonosControllerException(e.getMessage());
                }
            }
        } else if (TypePlayList.FAVORITE.equals(type)) {
            // Favorites live in a single container whose number is looked up first, so this branch
            // adds exactly one PlayList titled "Favorites" or throws.
            String number = getListFavoriteNumber();
            String songs = browse(type.toString() + number, "BrowseDirectChildren");
            try {
                result.add(new PlayList("Favorites", type, number, Utils.parseFavorite(songs)));
            } catch (SonosControllerException fiExc) {
                Throwable t = fiExc.getCause();
                if (t instanceof UPnPException && 
                        t.getMessage().equals("No error description in the fault response.")) {
                    throw new SonosControllerException("Can't execute browse operation to get play list/lists");
                } else {
                    throw fiExc;
                }
            } catch (Exception e) {
                throw new SonosControllerException(e.getMessage());
            }
        } else if (TypePlayList.QUEUE.equals(type)) {
            // QUEUE reuses getCurrentPlayList, so the set holds that one list.
            result.add(getCurrentPlayList());
        }
        return result;
    }
    
    @Override
    public PlayList getSavedPlayLists(String id) throws SonosControllerException {
        try {
            // The same object id is browsed twice: BrowseMetadata to read the list's title, then
            // BrowseDirectChildren to read its songs.
            String stringToTakeName = browse(
                    TypePlayList.SAVED.toString() + id, "BrowseMetadata");
            // The pattern's one capture group, the text between "dc:title>" and "</dc:title>",
            // becomes the list name.
            String name = Utils.findOne("dc:title>(.*)</dc:title>", stringToTakeName);
            String songs = browse(TypePlayList.SAVED.toString() + id, "BrowseDirectChildren");
            return new PlayList(name, TypePlayList.SAVED, id, Utils.parseSaved(songs));
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && 
                    t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute browse operation to get play list/lists");
            } else {
                throw fiExc;
            }
        }  catch (Exception e) {
            throw new SonosControllerException(e.getMessage());
        }
    }
    
    /**
     * Returns the number of the favorites container by browsing the children of "FV:" and matching
     * the container titled Favorites.
     */
    private String getListFavoriteNumber() throws SonosControllerException {
        UPnPDevice deviceUpnp = device.children.get(device.udn + "_MS");

        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: "
                    + "urn:upnp-org:serviceId:ContentDirectory");
        }
        String number = "";
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        args.put("SortCriteria", "");
        args.put("ObjectID", "FV:");
        args.put("Filter", "");
        args.put("BrowseFlag", "BrowseDirectChildren");
        // In the UPnP ContentDirectory standard a RequestedCount of 0 asks for all children from
        // StartingIndex 0.
        args.put("RequestedCount", new Integer(0));
        args.put("StartingIndex", new Integer(0));

        // The digits after "FV:" are captured. For example `<container id="FV:2" parentID="FV:"
        // restricted="false"><dc:title>Favorites</dc:title>` yields "2". Attribute order and
        // spacing must match this text exactly.
        String filter = "<container id=\"FV:(\\d+)\" parentID=\"FV:\" restricted=\"false\"><dc:title>Favorites</dc:title>";

        try {
            Dictionary<String, Object> r = Utils.invokeUpnpAction(
                    "urn:upnp-org:serviceId:ContentDirectory", "Browse", args, deviceUpnp);
            String result = (String) r.get("Result");
            LOG.debug("[PlayListImpl][getListFavoriteNumber]getFavorites: " + result);
            number = Utils.findOne(filter, result);
            return number;

        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && 
                    t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute Browse operation");
            } else {
                throw fiExc;
            }
        }
    }
    
    @Override
    public void renamePlayList(TypePlayList type, String id, String name)
            throws SonosControllerException {
        
        // UpdateObject takes both the current and the new tag values, so the current title is read
        // from the object's metadata before the update.
        String result = browse(type.toString() + id, "BrowseMetadata");
        String currentVal = Utils.findOne("<dc:title>(.*)</dc:title>", result);
        UPnPDevice deviceUpnp = device.children.get(device.udn + "_MS");

        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: "
                    + "urn:upnp-org:serviceId:ContentDirectory");
        }
        
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        // The new name is placed verbatim between dc:title tags; the same object id as the browse
        // above is updated.
        args.put("NewTagValue", "<dc:title>" + name + "</dc:title>");
        args.put("ObjectID", type.toString() + id);
        args.put("CurrentTagValue", "<dc:title>" + currentVal + "</dc:title>");
        try {
            Utils.invokeUpnpAction("urn:upnp-org:serviceId:ContentDirectory", "UpdateObject", args, 
                    deviceUpnp);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && 
                    t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute UpdateObject operation");
            } else {
                throw fiExc;
            }
        }
    }
    
    @Override
    public void createPlayList(TypePlayList type, String name) throws SonosControllerException {

    }
    
    @Override
    public void detelePlayList(TypePlayList type) throws SonosControllerException {

    }
    
    @Override
    public void addSongToPlayList(TypePlayList type, String index, TrackInfo song)
            throws SonosControllerException {

    }
    
    @Override
    public void removeSongFromPlayList(TypePlayList type, String indexOfPlayList,
            String indexOfSong) throws SonosControllerException {

    }
    
    @Override
    public void shufflePlayList(TypePlayList type, String index)
            throws SonosControllerException {

    }
    
    /**
     * Shared Browse helper used by the list readers. It returns only the "Result" entry of the
     * response, the DIDL XML text the Utils parsers consume.
     */
    protected String browse(String objId, String browseFlag) throws SonosControllerException {

        UPnPDevice deviceUpnp = device.children.get(device.udn + "_MS");

        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: "
                    + "urn:upnp-org:serviceId:ContentDirectory");
        }

        Dictionary<String, Object> args = new Hashtable<String, Object>();
        args.put("SortCriteria", "");
        args.put("ObjectID", objId);
        args.put("Filter", "");
        args.put("BrowseFlag", browseFlag);
        args.put("RequestedCount", new Integer(0));
        args.put("StartingIndex", new Integer(0));

        try {
            Dictionary<String, Object> r = Utils.invokeUpnpAction(
                    "urn:upnp-org:serviceId:ContentDirectory", "Browse", args, deviceUpnp);

            // The cast assumes "Result" holds a String. A missing entry returns null to the
            // caller.
            String result = (String) r.get("Result");
            return result;
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && 
                    t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute Browse operation");
            } else {
                throw fiExc;
            }
        }
    }
    
    /**
     * Same request as browse, but it returns the whole output dictionary so callers can read
     * entries beyond Result.
     */
    protected Dictionary browseAllResponse(String objId, String browseFlag) 
        throws SonosControllerException {

        UPnPDevice deviceUpnp = device.children.get(device.udn + "_MS");

        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: "
                    + "urn:upnp-org:serviceId:ContentDirectory");
        }

        Dictionary<String, Object> args = new Hashtable<String, Object>();
        args.put("SortCriteria", "");
        args.put("ObjectID", objId);
        args.put("Filter", "");
        args.put("BrowseFlag", browseFlag);
        args.put("RequestedCount", new Integer(0));
        args.put("StartingIndex", new Integer(0));

        try {
            Dictionary r = Utils.invokeUpnpAction("urn:upnp-org:serviceId:ContentDirectory", 
                    "Browse", args, deviceUpnp);
            return r;
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && 
                    t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException("Can't execute Browse operation");
            } else {
                throw fiExc;
            }
        }
    }
    
    /**
     * Browses the type's root id and turns the response into the number-and-name pairs that
     * getPlayLists iterates over.
     */
    private List<Utils.SavedNumberName> getListNumber(TypePlayList type) throws SonosControllerException {

        String typeStr = type.toString();
        UPnPDevice deviceUpnp = device.children.get(device.udn + "_MS");

        if (deviceUpnp == null) {
            throw new SonosControllerException("No UPnP device found with service: "
                    + "urn:upnp-org:serviceId:ContentDirectory");
        }
        Dictionary<String, Object> args = new Hashtable<String, Object>();
        args.put("SortCriteria", "");
        args.put("ObjectID", typeStr);
        args.put("Filter", "");
        args.put("BrowseFlag", "BrowseDirectChildren");
        args.put("RequestedCount", new Integer(0));
        args.put("StartingIndex", new Integer(0));

        try {
            Dictionary<String, Object> r = Utils.invokeUpnpAction(
                    "urn:upnp-org:serviceId:ContentDirectory", "Browse", args, deviceUpnp);
            String result = (String) r.get("Result");
            // parseSaveNumber runs twice on the same result: once to build the debug text, once
            // for the returned list.
            LOG.debug("[PlayListImpl][getListNumber]getListNumber: " + " " + 
                    Arrays.toString(Utils.parseSaveNumber(result).toArray()));
            return Utils.parseSaveNumber(result);
        } catch (SonosControllerException fiExc) {
            Throwable t = fiExc.getCause();
            if (t instanceof UPnPException && 
                    t.getMessage().equals("No error description in the fault response.")) {
                throw new SonosControllerException(
                        "Can't execute play operation: check the content of the queue");
            } else {
                throw fiExc;
            }
        } catch (Exception e) {
            throw new SonosControllerException("Can't execute Browse operation");
        }
    }
    
    @Override
    public void playPlayList(TypePlayList type, String index) throws SonosControllerException {
        // The lists are fetched through the device's play list control for every type. Types other
        // than FAVORITE and SAVED do nothing further.
        Set<PlayList> info = device.getPlayList().getPlayLists(type);
        
        // Favorites: the queue is cleared, every favorite track is enqueued with its own DIDL
        // metadata, and playback starts.
        if (type.equals(TypePlayList.FAVORITE)) {
            device.getPlayControl().clearQueue();

            for (Iterator<PlayList> iterator = info.iterator(); iterator.hasNext();) {
                PlayList playlist = iterator.next();
                List<TrackInfo> tracks = playlist.getTracks();

                for (Iterator<TrackInfo> iterator1 = tracks.iterator(); iterator1.hasNext();) {
                    TrackInfo song = iterator1.next();
                    String metadata = song.getMetadataDLL();
                    try {
                        device.getPlayControl().addToQueueAsNext(song.getUri(), metadata);
                    } catch (SonosControllerException se) {
                        LOG.error("[SONOS][PlayListImpl]" + "[playPlayList]" + "metadata: " + 
                                metadata + " Error: " + se.getMessage());
                    }
                }
                // Starts playback at queue position 0 after the play list's tracks are added; the
                // favorites set holds one list, so this runs once.
                device.getPlayControl().playFromQueue(0);
            }
        } else if (type.equals(TypePlayList.SAVED)) {
            // The saved list is read before anything changes. An empty or unknown list throws
            // here, so the current queue is left intact.
            List<TrackInfo> tracks = getSavedPlayLists(index).getTracks();
            if (tracks.size() <= 0) {
                throw new SonosControllerException("No such play list");
            }
            device.getPlayControl().clearQueue();
            LOG.debug("[SONOS][PlayListImpl]" + "[playPlayList]" + "tracks: " + tracks.size());

            for (Iterator<TrackInfo> iterator = tracks.iterator(); iterator.hasNext();) {
                TrackInfo song = iterator.next();
                
                // DIDL-Lite template whose {…} placeholders are filled per track below; it wraps
                // the track's own metadata in resMD.
                String metadata = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " 
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " 
                + "xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" " 
                + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" 
                + "<item id=\"{id}\" parentID=\"{parenId}\" restricted=\"true\">" 
                + "<dc:title>{title}</dc:title>" 
                + "<upnp:class>object.itemobject.item.sonos-favorite</upnp:class>" 
                + "<dc:creator>{creator}</dc:creator>" 
                + "<r:type>instantPlay</r:type>" 
                + "<r:resMD>{resMD}</r:resMD>" 
                + "<upnp:albumArtURI>{albumArtURI}</upnp:albumArtURI>" 
                + "<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">SA_RINCON65031_</desc>" 
                + "</item>" 
                + "</DIDL-Lite>";
                
                // String.replace swaps every occurrence. A null getter result would make it throw
                // NullPointerException, which the SonosControllerException handler below does not
                // catch, ending the loop.
                metadata = metadata.replace("{title}", song.getMetadata().getTitle());
                // The parent id is the saved type's string plus index, the same object id browsed
                // in getSavedPlayLists.
                metadata = metadata.replace("{parenId}", TypePlayList.SAVED.toString() + index);
                metadata = metadata.replace("{id}", song.getId());
                metadata = metadata.replace("{creator}", song.getMetadata().getCreator());
                // The track's original DIDL metadata is embedded in r:resMD.
                metadata = metadata.replace("{resMD}", song.getMetadataDLL());
                metadata = metadata.replace("{albumArtURI}", song.getMetadata().getAlbumArtURI());
                try {
                    device.getPlayControl().addToQueueAsNext(song.getUri(), metadata);
                } catch (SonosControllerException se) {
                    LOG.error("[SONOS][PlayListImpl]" + "[playPlayList]" + "metadata: " + 
                            metadata + " Error: " + se.getMessage());
                }
            }
            // Playback begins at queue position 0 once every track has been attempted.
            device.getPlayControl().playFromQueue(0);
        }
    }

	@Override
	public void playFavorite(String idOfSong) throws SonosControllerException {
		// getPlayLists for FAVORITE yields a single list, so the outer loop runs once and an id
		// with no match ends in the exception below.
		Set<PlayList> info = device.getPlayList().getPlayLists(TypePlayList.FAVORITE);

		for (Iterator<PlayList> iterator = info.iterator(); iterator.hasNext();) {
			PlayList playlist = iterator.next();
			List<TrackInfo> tracks = playlist.getTracks();

			for (Iterator<TrackInfo> iterator1 = tracks.iterator(); iterator1.hasNext();) {
				TrackInfo song = iterator1.next();
				// Ids are compared with equals on the caller's value, so a null idOfSong throws
				// NullPointerException.
				if (idOfSong.equals(song.getId())) 
				{
					// The queue is cleared only after a matching track is found, so an unknown id
					// leaves the queue unchanged.
					device.getPlayControl().clearQueue();
					String metadata = song.getMetadataDLL();
					try {
						device.getPlayControl().addToQueueAsNext(song.getUri(), metadata);
					} catch (SonosControllerException se) {
						LOG.error("[SONOS][PlayListImpl]" + "[playPlayList]" + "metadata: "
								+ metadata + " Error: " + se.getMessage());
					}
					device.getPlayControl().playFromQueue(0);
					// Returning here stops the search at the first track with this id and skips
					// the exception below.
					return;
				}
			}
			// Reached after every track in the favorites list has been compared without a match.
			throw new SonosControllerException("No such a Favorite: " + idOfSong);
		}
	}
}
