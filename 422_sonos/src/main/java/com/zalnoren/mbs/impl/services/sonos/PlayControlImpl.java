/*
 * Drives playback and the play queue of a Sonos player through the AVTransport service of its
 * media-renderer child device, found on each call in device.children under the key udn + "_MR".
 * Every operation builds an argument table, always with InstanceID 0, hands it to
 * Utils.invokeUpnpAction together with the action name and that device, and returns or converts
 * the result. A failure whose cause is a UPnPException carrying the generic no-description fault
 * message is rethrown with an operation-specific hint; other failures pass through unchanged.
 * Several operations chain actions: playUri and the source switches set a transport URI and then
 * call play, playFromQueue selects the queue, plays, seeks to a track and plays again, and pause
 * consults getPlayState to explain a failure.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.PlayControl;
import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayControlImpl implements PlayControl {

	/**
	 * Owning device whose udn and children map are read on every call rather than cached, so a
	 * renderer child that shows up later is picked up by the next call.
	 */
	private SonosDeviceImpl device;

	private final static Logger LOG = LoggerFactory.getLogger(PlayControlImpl.class);

	/**
	 * No null check is made here; a null device fails with a NullPointerException on the first
	 * operation.
	 */
	public PlayControlImpl(SonosDeviceImpl device) {
		this.device = device;
	}

	@Override
	public void play() throws SonosControllerException {
		// The key is the device UDN with the "_MR" suffix, for example "RINCON_X" becomes
		// "RINCON_X_MR"; a missing child means no AVTransport service can be reached.
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		// AVTransport addresses its single transport as instance 0, which every method in this
		// class passes.
		args.put("InstanceID", new Integer(0));
		// Speed "1" requests normal playback speed.
		args.put("Speed", "1");

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Play", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			// The device reports a generic fault with no description, for instance when the queue
			// is empty, so that exact message is turned into a hint; any other cause or message is
			// rethrown as is.
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute play operation: check the content of the queue");
			}
			throw exc;

		}
	}

	@Override
	public void playUri(String uri, String metadata) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// The caller's uri gets the "x-file-cifs:" prefix, so "server/share/a.mp3" becomes
		// "x-file-cifs:server/share/a.mp3"; a value that already carries a scheme would be
		// prefixed again.
		args.put("CurrentURI", "x-file-cifs:" + uri);
		args.put("CurrentURIMetaData", metadata);

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "SetAVTransportURI", args, deviceUpnp);
			// Setting the URI only selects the source, so play is needed to start it; if play
			// fails, its own reworded exception reaches the catch below and is examined like any
			// other.
			play();

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute playUri operation: check the URI");
			}
			throw exc;

		}
		play();
	}

	/**
	 * Same SetAVTransportURI call as playUri, but the uri is sent without a prefix and playback is
	 * not started; playFromQueue relies on both.
	 */
	public void playUriFalse(String uri, String metadata) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// Passed verbatim, so callers must supply a full URI including its scheme.
		args.put("CurrentURI", uri);
		args.put("CurrentURIMetaData", metadata);

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "SetAVTransportURI", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute playUriFalse operation: check the URI");
			}
			throw exc;

		}
	}

	@Override
	public void playFromQueue(int queueIndex) throws SonosControllerException {
		// Negative indexes are rejected before any network call; zero is allowed and means no seek
		// is done.
		if (queueIndex < 0) {
			throw new IllegalArgumentException("Queue index cannot be < 0.");
		}

		/*
		 * Switch the transport source to the device's queue, then start playback.
		 */
		playUriFalse("x-rincon-queue:" + device.udn + "#0", "");
		// Any failure here propagates with play's own message, before the queue index is
		// considered.
		play();

		// For index 0 playback stays on whatever track the device starts with; for index 5 a Seek
		// with Target "5" in TRACK_NR units follows.
		if (queueIndex > 0) {
			UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

			if (deviceUpnp == null) {
				throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
			}

			Dictionary<String, Object> args = new Hashtable<String, Object>();
			args.put("InstanceID", new Integer(0));
			args.put("Unit", "TRACK_NR");
			// The track number is sent as a decimal string, not as a number.
			args.put("Target", String.valueOf(queueIndex));

			try {
				Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Seek", args, deviceUpnp);
				// Play is issued again after the seek so playback resumes at the chosen track.
				play();

			} catch (SonosControllerException exc) {
				Throwable t = exc.getCause();
				if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
					throw new SonosControllerException("Can't execute playFromQueue operation: check the index of the queue");
				}
				throw exc;

			}
		}
	}

	@Override
	public void pause() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			// Pause faults are not matched on their message; the current state decides how they
			// are reported.
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Pause", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			// A failure while reading the state propagates from getPlayState instead of the
			// original pause error.
			PlayState state = getPlayState();
			// If the device was playing or already paused, the pause failure has some other cause
			// and is rethrown unchanged; in any other state, such as STOPPED, the caller gets the
			// not-playing message.
			if (state == PlayState.PLAYING || state == PlayState.PAUSED_PLAYBACK) {
				throw exc;
			}
			throw new SonosControllerException("Can't execute pause operation: device is not playing");
		}
	}

	@Override
	public PlayState getPlayState() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "GetTransportInfo", args, deviceUpnp);

			// The reported CurrentTransportState string must equal a PlayState constant name; an
			// unknown value makes valueOf throw IllegalArgumentException, and a missing one throws
			// NullPointerException, neither of which the catch below handles.
			return PlayState.valueOf((String) result.get("CurrentTransportState"));
		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute getPlayState operation");
			}
			throw exc;

		}
	}

	@Override
	public void stop() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Stop", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute stop operation");
			}
			throw exc;

		}
	}

	@Override
	public void seek(String time) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// REL_TIME seeks within the current track; the time string is sent unchecked, and a value
		// the device rejects ends in the check-the-time message.
		args.put("Unit", "REL_TIME");
		args.put("Target", time);

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Seek", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute seek operation: check the time");
			}
			throw exc;

		}
	}

	@Override
	public void next() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			// The Next action moves to the following queue entry; at the last track the device
			// answers with the generic fault, which is reworded below.
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Next", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute next operation: check if the current track is last or ring tone is playing");
			}
			throw exc;

		}
	}

	@Override
	public void previous() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			// Mirrors next with the Previous action and the same generic-fault handling.
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "Previous", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute previous operation: check if the current track is last or ring tone is playing");
			}
			throw exc;

		}
	}

	@Override
	public void addToQueueAsNext(String uri, String metadata) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		args.put("EnqueuedURI", uri);
		args.put("EnqueuedURIMetaData", metadata);
		// A desired first track number of 0 is sent together with EnqueueAsNext true, so the
		// position comes from that flag rather than from an explicit track number.
		args.put("DesiredFirstTrackNumberEnqueued", new Integer(0));
		// new Boolean("true") yields TRUE; addToQueueToEnd sends the same action with false.
		args.put("EnqueueAsNext", new Boolean("true"));

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "AddURIToQueue", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute addToQueueAsNext operation");
			}
			throw exc;

		}
	}

	public void addToQueueToEnd(String uri, String metadata) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		args.put("EnqueuedURI", uri);
		args.put("EnqueuedURIMetaData", metadata);
		args.put("DesiredFirstTrackNumberEnqueued", new Integer(0));
		// Only this flag differs from addToQueueAsNext.
		args.put("EnqueueAsNext", new Boolean("false"));

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "AddURIToQueue", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute addToQueueToEnd operation");
			}
			throw exc;

		}
	}

	/**
	 * Sends several URIs in one AddMultipleURIsToQueue call; URIs and URIsMetaData are passed as
	 * single strings exactly as given, so numberURI must agree with how many entries they hold.
	 */
	public void addManyToQueueAsNext(long numberURI, String URIs, String URIsMetaData, String conteinerURI, String conteinerMetaData) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		// Autoboxed to Boolean.TRUE; numberURI below is autoboxed to a Long.
		args.put("EnqueueAsNext", true);
		args.put("InstanceID", new Integer(0));
		args.put("EnqueuedURIsMetaData", URIsMetaData);
		// Unlike the single-URI variants, this call requests first track number 1.
		args.put("DesiredFirstTrackNumberEnqueued", new Integer(1));
		args.put("NumberOfURIs", numberURI);
		args.put("EnqueuedURIs", URIs);
		args.put("ContainerURI", conteinerURI);
		args.put("UpdateID", new Integer(0));
		args.put("ContainerMetaData", conteinerMetaData);

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "AddMultipleURIsToQueue", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute addManyToQueueAsNext operation");
			}
			throw exc;

		}
	}

	public void addManyToQueueToEnd() throws SonosControllerException {

	}

	public void removeFromQueue(int queueIndex) throws SonosControllerException {
		if (queueIndex < 0) {
			throw new IllegalArgumentException("Queue index cannot be < 0.");
		}

		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// Queue entries are addressed by object ID under the "Q:0/" prefix, so index 3 becomes
		// "Q:0/3".
		args.put("ObjectID", "Q:0/" + queueIndex);
		// UpdateID is sent as the string "0".
		args.put("UpdateID", "0");

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "RemoveTrackFromQueue", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute removeFromQueue operation");
			}
			throw exc;
		}
	}

	@Override
	public TrackInfo getCurrentTrackInfo() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "GetPositionInfo", args, deviceUpnp);

			// The first two TrackInfo arguments are always empty strings; the rest come straight
			// from the response, and Track is cast to Number while the others are cast to String,
			// so a differently typed value throws ClassCastException outside the catch.
			return new TrackInfo("", "", (Number) result.get("Track"), (String) result.get("TrackDuration"), (String) result.get("RelTime"), (String) result.get("TrackURI"),
					Utils.parse((String) result.get("TrackMetaData")));
		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute getCurrentTrackInfo operation");
			}
			throw exc;
		}
	}

	@Override
	public PlayMode getPlayMode() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			Dictionary result = Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "GetTransportSettings", args, deviceUpnp);

			// Like getPlayState, a PlayMode value that matches no constant name throws
			// IllegalArgumentException, which is not reworded here.
			return PlayMode.valueOf((String) result.get("PlayMode"));

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute getPlayMode operation");
			}
			throw exc;

		}
	}

	public void setPlayMode(PlayMode playMode) throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// The mode is sent as its toString value; a null playMode throws NullPointerException
		// before the device is contacted.
		args.put("NewPlayMode", playMode.toString());

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "SetPlayMode", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute setPlayMode operation");
			}
			throw exc;

		}
	}

	@Override
	public void clearQueue() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));

		try {
			// RemoveAllTracksFromQueue empties the whole queue in one call; no index is needed.
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "RemoveAllTracksFromQueue", args, deviceUpnp);

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute clearQueue operation");
			}
			throw exc;

		}
	}

	public void switchToLineIn() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// The line-in source is addressed by the device's own UDN, for example
		// "x-rincon-stream:RINCON_X", with empty metadata.
		args.put("CurrentURI", "x-rincon-stream:" + device.udn);
		args.put("CurrentURIMetaData", "");

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "SetAVTransportURI", args, deviceUpnp);
			// As in playUri, the new source only starts after play; a failure in play is examined
			// by the catch below.
			play();

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute switchToLineIn operation");
			}
			throw exc;

		}
	}

	public void switchToTV() throws SonosControllerException {
		UPnPDevice deviceUpnp = device.children.get(device.udn + "_MR");

		if (deviceUpnp == null) {
			throw new SonosControllerException("No UPnP device found with service: urn:upnp-org:serviceId:AVTransport");
		}

		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("InstanceID", new Integer(0));
		// The TV source URI appends ":spdif" to the UDN, for example
		// "x-sonos-htastream:RINCON_X:spdif".
		args.put("CurrentURI", "x-sonos-htastream:" + device.udn + ":spdif");
		args.put("CurrentURIMetaData", "");

		try {
			Utils.invokeUpnpAction("urn:upnp-org:serviceId:AVTransport", "SetAVTransportURI", args, deviceUpnp);
			// Playback starts right after the source switch, and errors are handled the same way
			// as in switchToLineIn.
			play();

		} catch (SonosControllerException exc) {
			Throwable t = exc.getCause();
			if (t instanceof UPnPException && t.getMessage().equals("No error description in the fault response.")) {
				throw new SonosControllerException("Can't execute switchToTV operation");
			}
			throw exc;

		}
	}

}
