/*
 * Static helpers that call actions on a UPnP device and turn the XML text it returns, or sends in
 * events, into Java objects. Volume and tone events and transport events become small holder
 * objects, DIDL-Lite browse results become TrackInfo lists or a queue PlayList, and zone-group
 * topology becomes a coordinator-to-members map. Two extraction styles exist side by side: regex
 * lookups through findOne, which return "" when nothing matches, and kxml2 DOM trees built from an
 * XmlPullParser with namespace processing off, so prefixed tags such as dc:title are matched by
 * their literal names. parseAVTEvent joins the two, trying a DOM parse of embedded metadata first
 * and falling back to regex when that throws. Every DOM-based method builds its own parser, and
 * nothing is kept between calls.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;
import com.zalnoren.mbs.services.sonos.modulus.TrackMetadata;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {

    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    /**
     * Looks up the service by id on the device, then the action by id on that service, and invokes
     * the action with the caller's argument dictionary, returning the action's output dictionary.
     * A missing service or action becomes a SonosControllerException naming the id. Any exception
     * thrown by invoke is rethrown as a SonosControllerException that carries only its message.
     */
    public static Dictionary invokeUpnpAction(final String serviceId, final String actionId, final Dictionary args, final UPnPDevice device) throws SonosControllerException {

        final UPnPService service = device.getService(serviceId);
        if (service != null) {
            final UPnPAction action = service.getAction(actionId);
            if (action != null) {
                LOG.debug("[SONOS] Invoke to device action { }  with args: {}",actionId,args);
                try {
                    return action.invoke(args);
                } catch (Exception e) {
                    throw new SonosControllerException(e.getMessage());
                }
            } else {
                throw new SonosControllerException("Service: " + serviceId + " does not have action: "
                        + actionId);
            }
        }else throw new SonosControllerException("Service: " + serviceId + " not found");
    }

    /**
     * Returns capture group 1 of the first match, or "" when nothing matches, so the regex must
     * contain at least one group. The callers' patterns use greedy .* and . does not cross line
     * breaks: findOne("<a>(.*)</a>", "<a>x</a><a>y</a>") yields "x</a><a>y", while the same two
     * tags on separate lines yield "x".
     */
    public static String findOne(String regex, String content) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        boolean haveResult = matcher.find();
        if (!haveResult) {
            return "";
        }
        return matcher.group(1);
    }

    /**
     * Collects group 1 of every non-overlapping match in document order. The returned list is
     * unmodifiable and is empty when nothing matches.
     */
    public static List<String> findAll(String regex, String content) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        List<String> r = new ArrayList<String>();

        while (matcher.find()) {
            r.add(matcher.group(1));
        }

        return Collections.unmodifiableList(r);
    }
    /**
     * Builds TrackMetadata from one DIDL item by regex, in constructor order: title; creator,
     * taken from dc:creator or from r:description when dc:creator is empty; album artist; album;
     * album-art URI. Any tag that is absent contributes "".
     */
    public static TrackMetadata parse(String metadata) {
        return new TrackMetadata(findOne("<dc:title>(.*)</dc:title>",metadata),!findOne(
                "<dc:creator>(.*)</dc:creator>",metadata).isEmpty()?findOne(
                        "<dc:creator>(.*)</dc:creator>",metadata)
                        :findOne(
                                "<r:description>(.*)</r:description>",metadata),findOne(
                                        "<r:albumArtist>(.*)</r:albumArtist>",metadata),
                                        findOne(
                                                "<upnp:album>(.*)</upnp:album>",metadata),
                                                findOne(
                                                        "<upnp:albumArtURI>(.*)</upnp:albumArtURI>",
                                                        metadata));
    }

    /**
     * Splits a browse result on "</item>" and keeps only the pieces that still contain "<item",
     * which drops the remainder after the last item. Each kept piece is parsed by regex. For
     * "<x><item>A</item><item>B</item></x>" the pieces are "<x><item>A", "<item>B" and "</x>",
     * which gives two tracks.
     */
    public static List<TrackMetadata> getSongs(String result) {
        List<TrackMetadata> result1 = new ArrayList<TrackMetadata>();
        String[] items = result.split("</item>");
        for (String item : items) {
            if (item.contains("<item")) {
                result1.add(parse(item));
            }
        }
        return result1;
    }

    /**
     * Filled by parseRCSEvent. Each field stays null unless the matching child element was present
     * in the event.
     */
    static class RCSParsedObject {
        String volume = null;
        String mute = null;
        String bass = null;
        String loudness = null;
        String treble = null;
    }

    /**
     * Filled by parseAVTEvent and its metadata helpers. Fields the event did not supply stay null.
     */
    static class AVTParsedObject {
        PlayState state = null;
        PlayMode mode = null;
        String duration = null;
        String uri = null;
        String trackNumber = null;
        String tracks = null;
        String title = null;
        String album = null;
        String artist = null;
        String albumArtURI = null;
        String id = null;
    }


    static class BrowseManyParsedObject {
        List<String> titles = null;
    }

    /**
     * Parses an event body whose root is Event with an InstanceID child, and reads the val
     * attribute of each setting child. Volume, Mute and Loudness count only for the Master
     * channel. Bass and Treble are taken whatever their channel attribute. Returns the holder with
     * any setting that was not seen left null.
     */
    public static RCSParsedObject parseRCSEvent (String data) throws Exception {
        RCSParsedObject res = new RCSParsedObject();
        // These locals start as "" rather than null so that the early-exit test below can call
        // equals on all five before any of them is found.
        String volume="";
        String mute="";
        String treble="";
        String loudness="";
        String bass="";
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        // Namespace processing is off, so element names keep their prefix and are compared as
        // literal strings.
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        // kxml's getElement by name throws when the element is absent, so a body without
        // Event/InstanceID fails here and the exception reaches the caller.
        Element el = node.getElement("","Event").getElement("", "InstanceID");
        for (int i = 0; i < el.getChildCount(); i++){
            Element child = el.getElement(i);
            if (child.getName().equals("Volume") && child.getAttributeValue("", "channel").equals("Master")) {
                volume = child.getAttributeValue("", "val");
                res.volume = volume;
            }
            else if (child.getName().equals("Mute") && child.getAttributeValue("", "channel").equals("Master")) {
                mute = child.getAttributeValue("", "val");
                res.mute = mute;
            }
            else if (child.getName().equals("Bass")) {
                bass = child.getAttributeValue("", "val");
                res.bass = bass;
            }
            else if (child.getName().equals("Treble")) {
                treble = child.getAttributeValue("", "val");
                res.treble = treble;
            }
            else if (child.getName().equals("Loudness") && child.getAttributeValue("", "channel").equals("Master")) {
                loudness = child.getAttributeValue("", "val");
                res.loudness = loudness;
            }
            // Stops scanning once all five settings have a value. Before that point a repeated
            // element overwrites the earlier value; after it, later elements are not read.
            if (!volume.equals("") && !mute.equals("") && !bass.equals("") && !treble.equals("") && !loudness.equals("")) {
                break;
            }
        }
        return res;
    }

    /**
     * Parses a transport event body (the children of Event/InstanceID) into an AVTParsedObject by
     * reading each child's val attribute by element name. The two metadata elements hold an
     * escaped DIDL-Lite document as their value, which is parsed as XML and, if that throws, by
     * regex instead. Children are handled in document order, and the metadata cases below depend
     * on that order.
     */
    public static AVTParsedObject parseAVTEvent (String data) throws Exception {
        AVTParsedObject res = new AVTParsedObject();
        String state = null;
        String mode = null;
        String duration = null;
        String uri = null;
        String trackNumber = null;
        String tracks = null;
        String metadata = null;
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        Element el = node.getElement("","Event").getElement("", "InstanceID");

        for (int i = 0; i < el.getChildCount(); i++){
            Element child = el.getElement(i);
            String name = child.getName();
            if (name.equals("TransportState")) {
                state = child.getAttributeValue("", "val");
                // valueOf needs the exact constant name, so an unknown state string throws
                // IllegalArgumentException and aborts the whole parse. The play mode below behaves
                // the same way.
                res.state = PlayState.valueOf(state);
            }
            else if (name.equals("CurrentPlayMode")) {
                mode = child.getAttributeValue("", "val");
                res.mode = PlayMode.valueOf(mode);
            }
            else if (name.equals("NumberOfTracks")) {
                tracks = child.getAttributeValue("", "val");
                res.tracks = tracks;
            }
            else if (name.equals("CurrentTrack")) {
                trackNumber = child.getAttributeValue("", "val");
                res.trackNumber = trackNumber;
            }
            else if (name.equals("CurrentTrackURI")) {
                uri = child.getAttributeValue("", "val");
                res.uri = uri;
            }
            else if (name.equals("CurrentTrackDuration")) {
                duration = child.getAttributeValue("", "val");
                res.duration = duration;
            }
            else if (name.equals("CurrentTrackMetaData")) {
                metadata = child.getAttributeValue("", "val");
                // Empty or NOT_IMPLEMENTED metadata is skipped, which leaves title, artist, album
                // and art URI as they were.
                if (metadata.equals("") || metadata.equals("NOT_IMPLEMENTED")) {
                    continue;
                }
                try {
                    // The title is read from the metadata unless a CurrentTrackDuration of exactly
                    // "0:00:00" appeared earlier in this event. If the duration element comes
                    // later, duration is still null here and the title is read. r:streamContent
                    // sets the title in either case.
                    parseMetadata(metadata,res,duration == null || !duration.equals("0:00:00"));
                } catch (Exception e) {
                    // The regex fallback overwrites title, artist, album and art URI, and sets ""
                    // for any tag it does not find.
                    parseMetadataRegEx(metadata, res);
                }
            }
            else if (name.equals("r:EnqueuedTransportURIMetaData")) {
                metadata = child.getAttributeValue("", "val");
                if (metadata.equals("") || metadata.equals("NOT_IMPLEMENTED")) {
                    continue;
                }
                try {
                    // Enqueued metadata supplies the title only when no earlier child gave a
                    // non-empty one, so a current-track title parsed first is kept.
                    parseMetadata(metadata,res,res.title == null || res.title.equals(""));
                } catch (Exception e) {
                    parseMetadataRegEx(metadata, res);
                }
            }
        }

        return res;
    }

    /**
     * Fills the four display fields by regex and is used when the metadata fails to parse as XML.
     * Each field becomes "" when its tag is missing.
     */
    public static void parseMetadataRegEx(String metadata, AVTParsedObject res) {
        res.title = findOne("<dc:title>(.*)</dc:title>",metadata);
        res.artist = findOne("<dc:creator>(.*)</dc:creator>",metadata);
        res.album = findOne("<upnp:album>(.*)</upnp:album>",metadata);
        res.albumArtURI =  findOne("<upnp:albumArtURI>(.*)</upnp:albumArtURI>",metadata);

    }

    /**
     * Parses a DIDL-Lite string and copies fields from the children of its item element into res,
     * overwriting only the fields whose element is present. readTitle gates dc:title alone.
     * r:streamContent always sets the title, and when both occur the later one in document order
     * wins.
     */
    private static void parseMetadata(String data, AVTParsedObject res, boolean readTitle) throws Exception {
        String title = null;
        String album = null;
        String artist = null;
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        Element el = node.getElement("","DIDL-Lite").getElement("", "item");
        for (int i = 0; el != null && i < el.getChildCount(); i++){
            Element child = el.getElement(i);
            String name = child.getName();

            if (name.equals("r:streamContent")) {
                title = child.getText(0);
                res.title = title;
            }
            else if (name.equals("dc:title") && readTitle) {
                title = child.getText(0);
                res.title = title;
            }
            else if (name.equals("dc:creator")) {
                artist = child.getText(0);
                res.artist = artist;
            }
            else if (name.equals("upnp:album")) {
                album = child.getText(0);
                res.album = album;
            }
            else if (name.equals("upnp:albumArtURI")) {
                // Every child node is appended, so a URI whose text the parser delivers in several
                // pieces is joined into one string. The result is stored only if non-empty, so an
                // empty element keeps any earlier value.
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < child.getChildCount(); j++) {
                    sb.append(child.getChild(j));
                }
                if (sb.length() > 0) {
                    res.albumArtURI = sb.toString();
                }
            }
        }
    }

    /**
     * Parses a DIDL-Lite favourites listing into one TrackInfo per item child of the root;
     * container and other children are skipped. For each item it reads the id attribute, dc:title,
     * r:ordinal as the queue index, res as the URI, the art URI, r:description as the creator and
     * r:resMD as raw metadata. Duration, position, album artist and album stay "".
     */
    public static List<TrackInfo> parseFavorite(String data) throws Exception {

        int queueIndex = -1;
        String duration = "";
        String position = "";
        String uri = "";
        String title = "";
        String creator = "";
        String albumArtist = "";
        String album = "";
        String albumArtURI = "";
        String id = "";
        String metadata = "";
        String value = null;
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        Element didl = null;
        try {
            // The catch passes on the same exception, so a missing DIDL-Lite root still reaches
            // the caller unchanged.
            didl = node.getElement("","DIDL-Lite");
        } catch (Exception e) {
            throw  e;
        }
        List<TrackInfo> items = new ArrayList<TrackInfo>();
        // getElement(k) yields null for children that are not elements, such as whitespace text,
        // hence the null test.
        for (int k=0; k < didl.getChildCount();k++){
            Element el = didl.getElement(k);
            if (el != null && el.getName().equals("item")) {
                // All per-item fields are reset here so that a value from the previous item never
                // carries over into one that lacks that child.
                queueIndex = -1;
                duration = "";
                position = "";
                uri = "";
                title = "";
                creator = "";
                albumArtist = "";
                album = "";
                albumArtURI = "";
                id = "";
                metadata = "";
                value = null;
                for (int i = 0;i < el.getAttributeCount();i++) {
                    if (el.getAttributeName(i).equals("id")) {
                        id = el.getAttributeValue(i);
                        break;
                    }
                }

                for (int i = 0; i < el.getChildCount(); i++){
                    Element child = el.getElement(i);
                    if (child.getName().equals("dc:title")) {
                        value = child.getText(0);
                        title  = value;
                    }
                    else if (child.getName().equals("r:ordinal")) {
                        value = child.getText(0);
                        // Integer.valueOf throws NumberFormatException on non-numeric ordinal
                        // text. Items without r:ordinal keep -1.
                        queueIndex = Integer.valueOf(value);
                    }
                    else if (child.getName().equals("res")) {
                        value = child.getText(0);
                        uri  = value;
                    }
                    else if (child.getName().equals("upnp:albumArtURI")) {
                        value = child.getText(0);
                        albumArtURI  = value;
                    }
                    else if (child.getName().equals("r:description")) {
                        value = child.getText(0);
                        creator  = value;
                    } else if(child.getName().equals("r:resMD")){
                        // The nested metadata is kept as raw text by joining every child of
                        // r:resMD. An empty element yields "".
                        if(child.getChildCount() > 0) {
                            final StringBuffer buf = new StringBuffer();
                            for (int j = 0; j < child.getChildCount(); j++) {
                                buf.append((String) child.getChild(j));
                            }
                            value = buf.toString();
                        } else {
                            value = "";
                        }
                        metadata = value;
                    }
                }
                // The TrackInfo arguments are metadata, id, queue index, duration, position and
                // uri, then TrackMetadata(title, creator, albumArtist, album, albumArtURI), in the
                // same order the other parsers use.
                items.add(new TrackInfo(metadata,id,queueIndex,duration,position,uri,new TrackMetadata(title,creator,albumArtist,album,albumArtURI)));
            }
        }
        return items;
    }

    /**
     * Cuts the ZoneGroups block out of a larger response. Each child group's Coordinator attribute
     * is mapped to the UUID attributes of that group's child elements, in document order.
     */
    public static Map<String,List<String>> parseIntitGroup(String data) throws Exception {
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        final XmlPullParser xpp;
        xpp = factory.newPullParser();
        // 13 is the length of "</ZoneGroups>", so the substring ends just after the closing tag.
        // If the opening tag is absent, indexOf returns -1 and substring throws.
        final String subData = data.substring(data.indexOf("<ZoneGroups>"), data.indexOf("</ZoneGroups>") + 13);
        xpp.setInput(new ByteArrayInputStream(subData.getBytes()), "UTF-8");
        final Node node = new Node();
        node.parse(xpp);
        Element zoneGroups = null;
        try {
            zoneGroups = node.getElement("", "ZoneGroups");
        } catch (Exception e) {
            throw e;
        }
        final Map<String,List<String>> items = new HashMap<String,List<String>>();
        for (int k = 0; k < zoneGroups.getChildCount(); k++) {
            // A group without a Coordinator attribute is stored under "", and HashMap.put replaces
            // any earlier group with the same key, so only the last of such groups is kept.
            String cordinatorId = "";
            final List<String> zonePlayerUIDInGroup = new ArrayList<String>();
            final Element el = zoneGroups.getElement(k);

            for (int i = 0; i < el.getAttributeCount(); i++) {
                if (el.getAttributeName(i).equals("Coordinator")) {
                    cordinatorId = el.getAttributeValue(i);
                    break;
                }
            }

            for (int i = 0; i < el.getChildCount(); i++){
                final Element child = el.getElement(i);
                // Children without a UUID attribute add nothing to the list. The first UUID
                // attribute found is the one used.
                for (int x = 0; x < child.getAttributeCount(); x++) {
                    if (child.getAttributeName(x).equals("UUID")) {
                        zonePlayerUIDInGroup.add(child.getAttributeValue(x));
                        break;
                    }
                }
            }

            items.put(cordinatorId, zonePlayerUIDInGroup);
        }
        return items;
    }

    /**
     * Parses a DIDL-Lite listing of saved items into one TrackInfo per item child. The URI comes
     * from the res text and the duration from its duration attribute, and dc:creator fills both
     * creator and album artist. The queue index stays -1, position stays "" and the metadata
     * argument is "".
     */
    public static List<TrackInfo> parseSaved(final String data) throws Exception {

        int queueIndex = -1;
        String duration = "";
        String position = "";
        String uri = "";
        String title = "";
        String creator = "";
        String albumArtist = "";
        String album = "";
        String albumArtURI = "";
        String id = "";
        String value = null;
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
       
        Node node = new Node();
        node.parse(xpp);
        Element didl = null;
        try {
            didl = node.getElement("","DIDL-Lite");
        } catch (Exception e) {
            throw  e;
        }
        List<TrackInfo> items = new ArrayList<TrackInfo>();
        for (int k=0; k < didl.getChildCount();k++){
            Element el = didl.getElement(k);

            if (el != null && el.getName().equals("item")) {
                queueIndex = -1;
                duration = "";
                position = "";
                uri = "";
                title = "";
                creator = "";
                albumArtist = "";
                album = "";
                albumArtURI = "";
                id = "";
                value = null;
                for (int i = 0;i < el.getAttributeCount();i++) {
                    if (el.getAttributeName(i).equals("id")) {
                        id = el.getAttributeValue(i);
                        break;
                    }
                }

                for (int i = 0; i < el.getChildCount(); i++){
                    final Element child = el.getElement(i);
                    if (child.getName().equals("res")) {
                        value = child.getText(0);
                        uri  = value;
                        // getAttributeValue returns null when the attribute is missing, so
                        // duration can be null for such items.
                        value = child.getAttributeValue("", "duration");
                        duration  = value;
                    }
                    else if (child.getName().equals("upnp:albumArtURI")) {
                        value = child.getText(0);
                        albumArtURI  = value;
                    }
                    else if (child.getName().equals("dc:title")) {
                        value = child.getText(0);
                        title  = value;
                    }
                    else if (child.getName().equals("dc:creator")) {
                        value = child.getText(0);
                        creator  = value;
                        albumArtist = value;
                    }
                    else if (child.getName().equals("upnp:album")) {
                        value = child.getText(0);
                        album  = value;
                    }
                }

                items.add(new TrackInfo("",id,queueIndex,duration,position,uri,new TrackMetadata(title,creator,albumArtist,album,albumArtURI)));
            }
        }
        return items;
    }

    public static void getSavedPlist (String result) {

    }

    //Browse for Saved
    public static ArrayList<SavedNumberName> parseSaveNumber(String data) throws Exception {

        // Collects one SavedNumberName per container child of the DIDL-Lite root, pairing the part
        // of its id after the first ':' with its dc:title. Item children are ignored.
        final ArrayList<SavedNumberName> alabala = new ArrayList<SavedNumberName>();

        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        Element didl = null;
        try {
            didl = node.getElement("","DIDL-Lite");
        } catch (Exception e) {
            throw  e;
        }

        for (int k=0; k < didl.getChildCount();k++){
            final Element el = didl.getElement(k);

            if (el != null && el.getName().equals("container")) {
                SavedNumberName entry = new SavedNumberName();

                for (int i = 0;i < el.getAttributeCount();i++) {
                    if (el.getAttributeName(i).equals("id")) {
                        // An id such as "AB:7" gives the number "7". An id with no ':' makes
                        // indexOf return -1, so the whole id is kept. A container without an id
                        // attribute leaves number null.
                        entry.number = el.getAttributeValue(i).substring(el.getAttributeValue(i).indexOf(":")+1);
                        break;
                    }
                }

                for (int i = 0; i < el.getChildCount(); i++){
                    Element child = el.getElement(i);
                    if (child.getName().equals("dc:title")) {
                        // If several dc:title children occur the last one is kept; with none, name
                        // stays null.
                        entry.name  = child.getText(0);
                    }
                }

                alabala.add(entry);
            }

        }

        return alabala;
    }

    /**
     * Pairs a container's title with the id suffix taken in parseSaveNumber. Both stay null when
     * the source lacks them.
     */
    static class SavedNumberName {
        String name = null;
        String number = null;

    }



    //Browse for current
    public static PlayList parseCuttent(String data) throws Exception {

        // Parses the current queue listing into a PlayList named "current" of type QUEUE, with one
        // TrackInfo per item child of the DIDL-Lite root. Fields are read as in parseSaved, except
        // that the queue index comes from the item id.
        int queueIndex = -1;
        String duration = "";
        String position = "";
        String uri = "";
        String title = "";
        String creator = "";
        String albumArtist = "";
        String album = "";
        String albumArtURI = "";
        String value = null;
        String id = "";
        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        Element didl = null;
        try {
            didl = node.getElement("","DIDL-Lite");
        } catch (Exception e) {
            throw  e;
        }
        List<TrackInfo> items = new ArrayList<TrackInfo>();
        for (int k=0; k < didl.getChildCount();k++){
            final Element el = didl.getElement(k);

            if (el != null && el.getName().equals("item")) {
                queueIndex = -1;
                duration = "";
                position = "";
                uri = "";
                title = "";
                creator = "";
                albumArtist = "";
                album = "";
                albumArtURI = "";
                value = null;
                id = "";
                for (int i = 0;i < el.getAttributeCount();i++) {
                    if (el.getAttributeName(i).equals("id")) {
                        id = el.getAttributeValue(i);
                        break;
                    }
                }
                // The index is the text after the first '/', so an id "x/12" gives 12. With no
                // '/', indexOf gives -1 and the whole id is parsed. A missing id ("") or
                // non-numeric text throws NumberFormatException.
                queueIndex = Integer.valueOf(id.substring(id.indexOf('/')+1));
                for (int i = 0; i < el.getChildCount(); i++){
                    Element child = el.getElement(i);
                    if (child.getName().equals("res")) {
                        value = child.getText(0);
                        uri  = value;
                        value = child.getAttributeValue("", "duration");
                        duration  = value;
                    }
                    else if (child.getName().equals("upnp:albumArtURI")) {
                        value = child.getText(0);
                        albumArtURI  = value;
                    }
                    else if (child.getName().equals("dc:title")) {
                        value = child.getText(0);
                        title  = value;
                    }
                    else if (child.getName().equals("dc:creator")) {
                        value = child.getText(0);
                        creator  = value;
                        albumArtist = value;
                    }
                    else if (child.getName().equals("upnp:album")) {
                        value = child.getText(0);
                        album  = value;
                    }
                }

                items.add(new TrackInfo("",id,queueIndex,duration,position,uri,new TrackMetadata(title,creator,albumArtist,album,albumArtURI)));
            }
        }
        // Name, type and id of the PlayList are fixed values; only the item list depends on the
        // input.
        return new PlayList("current", PlayListsControl.TypePlayList.QUEUE, "0",items);
    }

    public static void getFavoritePlist (String result) {

    }

    /**
     * Converts an H:MM:SS string to total seconds: "1:02:03" gives 1*3600 + 2*60 + 3 = 3723. A
     * string with fewer than two colons, such as "1:02", or with its first colon at position 0,
     * gives 0. Non-numeric fields throw NumberFormatException.
     */
    static int parseDuration(String duration) {
        int first = duration.indexOf(':');
        int second = duration.indexOf(':',first + 1);

        if (first > 0 && second > 0) {
            int res = Integer.parseInt(duration.substring(0, first)) * 3600;
            res += Integer.parseInt(duration.substring(first + 1,second)) * 60;
            res += Integer.parseInt(duration.substring(second + 1));

            return res;
        } else {
            return 0;
        }
    }


    /**
     * Returns the text of the first res child found while scanning container children of the
     * DIDL-Lite root in order, or null when no container has one. Item children are not searched.
     */
    public static String getConteinerUri(final String metadataConteiner) throws Exception {

        XmlPullParserFactory factory;
        factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp;
        xpp = factory.newPullParser();
        xpp.setInput(new ByteArrayInputStream(metadataConteiner.getBytes()), "UTF-8");
        Node node = new Node();
        node.parse(xpp);
        Element didl = null;
        try {
            didl = node.getElement("","DIDL-Lite");
        } catch (Exception e) {
            throw  e;
        }
        for (int k=0; k < didl.getChildCount();k++){
            final Element el = didl.getElement(k);
            if (el != null && el.getName().equals("container")) {
                for (int i = 0; i < el.getChildCount(); i++){
                    final Element child = el.getElement(i);
                    if (child.getName().equals("res")) {
                        return child.getText(0);
                    }
                }
            }

        }

        return null;
    }

    /**
     * Rejoins a text split on "</item>". The first piece gets "</item></DIDL-Lite>" appended. Each
     * middle piece is prefixed with ", " plus a DIDL-Lite opening tag and gets the same ending,
     * which gives a comma-separated run of single-item documents. The final piece, the text after
     * the last "</item>", is not appended. "<D><item>A</item><item>B</item></D>" becomes
     * "<D><item>A</item></DIDL-Lite>, <DIDL-Lite ...><item>B</item></DIDL-Lite>".
     */
    public static String getSongsMetaData(final String text) {
        String metadataSongs ="";
        final String pregiks =", <DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";
        final String end ="</item></DIDL-Lite>";
        final String[] allAtems = text.split("</item>");
        // split drops trailing empty strings, so an input that is exactly "</item>" yields no
        // pieces and the method returns "".
        if(allAtems.length >0) {
            metadataSongs = allAtems[0] + end;
            for (int k = 1; k < allAtems.length - 1; k++) {
                metadataSongs = metadataSongs + pregiks + allAtems[k] + end;
            }
        }
        LOG.debug("!!!!!!!!!!!!!!\n\n!!!!!!!!!!! metadataSongs: \n"+metadataSongs+"\n\n\n\n");
        return metadataSongs;
    }

}
