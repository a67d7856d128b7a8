/*
 * Exposes a command group named "sonos" that drives speakers through one shared SonosManagerImpl.
 * A host reads the command list and help text from getCommandsInfo, getGroupName and
 * getGroupHelpMessage, then calls executeCommand with a command word, its parameters and an output
 * stream. executeCommand matches the word against each command's names and hands off to one
 * private handler. Most handlers first require a device udn in params[0]. They then either pass a
 * numeric request code to handleRequestSync or fetch the device with getDevice and call its
 * control objects directly. A handler catches any failure inside itself and prints it as a stack
 * trace.
 */
package com.zalnoren.mbs.impl.services.sonos;

import com.zalnoren.mbs.services.sonos.PlayListsControl;
import com.zalnoren.mbs.services.sonos.SonosDevice;
import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds no state apart from the manager, so one instance can serve every command of the group.
 */
public class SocoCommandsImpl implements PluggableCommands {

	/**
	 * Name and help text handed back by getGroupName and getGroupHelpMessage.
	 */
	private static final String GROUP_NAME = "sonos";
	private static final String GROUP_MSG 	 = "Commands for the sonos controller service.";

	/**
	 * Each array lists a command's names, with the long name at index 0 and an optional short
	 * alias at index 1. executeCommand tests only the indices it is written to test, so adding an
	 * alias here also needs a matching test there.
	 */
	private static final String [] LIST_ROOMS	 	= {"listRooms","ls"};
	private static final String [] PLAY    			= {"play"};
	private static final String [] PAUSE     		= {"pause"};
	private static final String [] STOP     			= {"stop"};
	private static final String [] NEXT     			= {"next"};
	private static final String [] PREVIOUS     	= {"previous"};
	private static final String [] VOLUME    	 	  = {"volume"};
	private static final String [] MUTE    	    	= {"mute"};
	private static final String [] BASS			  	  = {"bass"};
	private static final String [] LOUDNESS 	  	= {"loudness"};
	private static final String [] TREBLE     		= {"treble"};	
	private static final String [] GET_TRACK_INGFO=	{"getTrackInfo","gti"};
	private static final String [] GET_GROUP_INGFO=	{"getGroupInfo","ggi"};
	private static final String [] GET_SAVED_PLAYLIST=	{"getSavedPlaylist","gsp"};
	private static final String [] GET_FAVORITE_PLAYLIST=	{"getFavoritesPlaylist","gfp"};
	private static final String [] DEVICE_NAME=	{"deviceName","dn"};
	private static final String [] GET_CURRENT_PLAYLIST=	{"getCurrentPlaylist", "gcp"};
	private static final String [] PLAY_URI=	{"playUri"};
	private static final String [] PLAY_FROM_QUEUE=	{"playFromQueue", "pfq"};
	private static final String [] PLAY_STATE=	{"playStatus", "ps"};
	private static final String [] SEEK=	{"seek"};
	private static final String [] PLAY_MODE=	{"playMode", "pm"};
	private static final String [] CLEAR_QUEUE=	{"clearQueue"};
	private static final String [] PLAY_PLAYLIST=	{"playPlaylist", "pp"};
	private static final String [] RENAME_PLAYLIST=	{"renamePlaylist", "rp"};
	private static final String [] CREATE_GROUP=	{"createGroup"};
	/**
	 * Matching ignores case, so these upper-case names are accepted in any case, for example
	 * "adddevicetogroup".
	 */
	private static final String [] ADD_DEVICE_TO_GROUP=	{"ADDDEVICETOGROUP"};
	private static final String [] REMOVE_DEVICE_FROM_GROUP=	{"REMOVEDEVICETOGROUP"};
	private static final String [] DESTROY_GROUP=	{"DESTROYGROUP"};
	private static final String [] LIST_GROUP=	{"listGROUP"};
	
	/**
	 * Set once by the constructor and shared by every handler. Each handler uses it only inside
	 * its try block, so a null manager shows up as a printed stack trace rather than an exception
	 * escaping executeCommand.
	 */
	private SonosManagerImpl sonosManager= null;

	public SocoCommandsImpl(SonosManagerImpl sonosManager){
		this.sonosManager = sonosManager;
	}
	
	/**
	 * Builds the help metadata in a fixed-size array of 29 slots. Each parameter array holds name
	 * and description pairs, and a name starting with "[opt]" marks an argument the handler treats
	 * as optional. A null parameter array means the command takes no arguments.
	 */
	public CommandInfo[] getCommandsInfo() {
		CommandInfo[] info = new CommandInfo[29];
		info[0] = new CommandInfo(LIST_ROOMS, "Lists IPs of all rooms.", null);
		info[1] = new CommandInfo(PLAY, "Start playing.",new String[]{"udn", "udn of device"});
		info[2] = new CommandInfo(PAUSE, "Pause.",new String[]{"udn", "udn of device"});
		info[3] = new CommandInfo(STOP, "Stop playing.",new String[]{"udn", "udn of device"});
		info[4] = new CommandInfo(PREVIOUS, "Previous track.",new String[]{"udn", "udn of device"});
		info[5] = new CommandInfo(NEXT, "Next track.",new String[]{"udn", "udn of device"});
		
		info[6] = new CommandInfo(VOLUME, "Set or get volume.",new String[]{"udn", "udn of device", "[opt]volume", "volume to set"});
		info[7] = new CommandInfo(MUTE, "Set or get mute.",new String[]{"udn", "udn of device", "[opt]mute", "mute status to set"});
		info[8] = new CommandInfo(BASS, "Set or get bass.",new String[]{"udn", "udn of device", "[opt]bass", "bass status to set"});
		info[9] = new CommandInfo(LOUDNESS, "Set or get loudness.",new String[]{"udn", "udn of device", "[opt]loudness", "loudness status to set"});
		info[10] = new CommandInfo(TREBLE, "Set or get treble.",new String[]{"udn", "udn of device", "[opt]treble", "treble status to set"});
		
		info[11] = new CommandInfo(GET_TRACK_INGFO, "get current track info.", new String[]{"udn", "udn of device"});
		
		info[11] = new CommandInfo(GET_GROUP_INGFO, "Get group info.",new String[]{"udn", "udn of device"});
		
		info[12] = new CommandInfo(GET_SAVED_PLAYLIST, "Get saved playlists", new String[]{"udn", "udn of device"});
		info[13] = new CommandInfo(GET_FAVORITE_PLAYLIST, "Get favotite playlist",new String[]{"udn", "udn of device"});
		info[14] = new CommandInfo(DEVICE_NAME, "Set or get device name",new String[]{"udn", "udn of device", "[opt]name", "name of the device to set"});
		info[15] = new CommandInfo(GET_CURRENT_PLAYLIST, "Get current playlist of the device",new String[]{"udn", "udn of device"});
		info[16] = new CommandInfo(PLAY_URI, "Set uri to play",new String[]{"udn", "udn of device", "uri", "uri to play"});
		info[17] = new CommandInfo(PLAY_FROM_QUEUE, "Set song from current playlist to play",new String[]{"udn", "udn of device", "index", "index of song"});
		info[18] = new CommandInfo(PLAY_STATE, "Get play state", new String[]{"udn", "udn of device"});
		info[19] = new CommandInfo(SEEK, "Seek current song to given time", new String[]{"udn", "udn of device", "time", "time format - HH:MM:SS"});
		info[20] = new CommandInfo(PLAY_MODE, "Get play mode ", new String[]{"udn", "udn of device"});
		info[21] = new CommandInfo(CLEAR_QUEUE, "Clean current queue ", new String[]{"udn", "udn of device"});
		// The handler passes the type argument to TypePlayList.valueOf, so it has to match an enum
		// constant name exactly.
		info[22] = new CommandInfo(PLAY_PLAYLIST, "Play given playList ", new String[]{"udn", "udn of device", "play list type","'SQ:' for saved 'FV:' for favorite", "index", "index of playlist"});
		info[23] = new CommandInfo(RENAME_PLAYLIST, "Rename given playList ", new String[]{"udn", "udn of device", "play list type","'SQ:' for saved 'FV:' for favorite", "index", "index of playlist", "name", "name of playlist you want to set"});
		// For the group commands the whole parameter array, udn included, is forwarded to the
		// manager. How the later udns are read is left to handleRequestSync.
		info[24] = new CommandInfo(CREATE_GROUP, "greate group ", new String[]{"udn", "udn of cordinator", "udn`s", "deviceUDN"});
		info[25] = new CommandInfo(ADD_DEVICE_TO_GROUP, "add devices to group ", new String[]{"udn", "udn of cordinator", "udn`s", "deviceUDN"});
		info[26] = new CommandInfo(REMOVE_DEVICE_FROM_GROUP, "remove devices of  group ", new String[]{"udn", "udn of cordinator", "udn`s", "deviceUDN"});
		info[27] = new CommandInfo(DESTROY_GROUP, "destoy group ", new String[]{"udn", "udn of cordinator"});
		info[28] = new CommandInfo(LIST_GROUP, "list group ", null);
		return info;
	}

	/**
	 * Tests the branches in order and runs only the first match, comparing with equalsIgnoreCase.
	 * For example, "GTI" reaches handleTrackInfo. A word that matches nothing produces no output
	 * at all. A null cmd throws NullPointerException out of this method, because the test calls a
	 * method on cmd before any handler runs.
	 */
	public void executeCommand(String cmd, String[] params, PrintStream out) {
		if(cmd.equalsIgnoreCase(LIST_ROOMS[0])|| cmd.equalsIgnoreCase(LIST_ROOMS[1])) {
			// This header is printed before handleListRooms runs, so it appears even when listing
			// the devices fails.
			out.println("list device");
			handleListRooms(out);
		} else if(cmd.equalsIgnoreCase(PLAY[0])){
			handlePlay(params, out);
		} else if(cmd.equalsIgnoreCase(PAUSE[0])){
			handlePause(params, out);
		} else if(cmd.equalsIgnoreCase(STOP[0])){
			handleStop(params, out);
		} else if(cmd.equalsIgnoreCase(VOLUME[0])){
			handleVolume(params, out);
		} else if(cmd.equalsIgnoreCase(LOUDNESS[0])){
			handleLoudness(params, out);
		}  else if(cmd.equalsIgnoreCase(TREBLE[0])){
			handleTreble(params, out);
		} else if(cmd.equalsIgnoreCase(MUTE[0])){
			handleMute(params, out);
		} else if(cmd.equalsIgnoreCase(BASS[0])){
			handleBass(params, out);
		} else if(cmd.equalsIgnoreCase(NEXT[0])){
			handleNext(params, out);
		} else if(cmd.equalsIgnoreCase(PREVIOUS[0])){
			handlePrevious(params, out);
		} else if(cmd.equalsIgnoreCase(GET_TRACK_INGFO[0])|| cmd.equalsIgnoreCase(GET_TRACK_INGFO[1])){
			handleTrackInfo(params, out);
		} else if(cmd.equalsIgnoreCase(GET_GROUP_INGFO[0])|| cmd.equalsIgnoreCase(GET_GROUP_INGFO[1])){
			handleGroupInfo(params, out);
		} else if(cmd.equalsIgnoreCase(GET_SAVED_PLAYLIST[0])|| cmd.equalsIgnoreCase(GET_SAVED_PLAYLIST[1])){
			handleSavedPlayList(params, out);
		} else if(cmd.equalsIgnoreCase(GET_FAVORITE_PLAYLIST[0])|| cmd.equalsIgnoreCase(GET_FAVORITE_PLAYLIST[1])){
			handleFavoritePlayList(params, out);
		} else if(cmd.equalsIgnoreCase(DEVICE_NAME[0])|| cmd.equalsIgnoreCase(DEVICE_NAME[1])){
			handleDeviceName(params, out);
		} else if(cmd.equalsIgnoreCase(GET_CURRENT_PLAYLIST[0])|| cmd.equalsIgnoreCase(GET_CURRENT_PLAYLIST[1])){
			handleCurrentPlayList(params, out);
		} else if(cmd.equalsIgnoreCase(PLAY_URI[0])){
			handlePlayUri(params, out);
		} else if(cmd.equalsIgnoreCase(PLAY_FROM_QUEUE[0])|| cmd.equalsIgnoreCase(PLAY_FROM_QUEUE[1])){
			handlePlayFromQueue(params, out);
		} else if(cmd.equalsIgnoreCase(PLAY_STATE[0])|| cmd.equalsIgnoreCase(PLAY_STATE[1])){
			handlePlayState(params, out);
		} else if(cmd.equalsIgnoreCase(SEEK[0])){
			handleSeek(params, out);
		} else if(cmd.equalsIgnoreCase(PLAY_MODE[0])|| cmd.equalsIgnoreCase(PLAY_MODE[1])){
			handlePlayMode(params, out);
		} else if(cmd.equalsIgnoreCase(CLEAR_QUEUE[0])){
			handleCleanQueue(params,  out);
		} else if(cmd.equalsIgnoreCase(PLAY_PLAYLIST[0])|| cmd.equalsIgnoreCase(PLAY_PLAYLIST[1])){
			handlePlayPlayList(params,  out);
		} else if(cmd.equalsIgnoreCase(RENAME_PLAYLIST[0])|| cmd.equalsIgnoreCase(RENAME_PLAYLIST[1])){
			handleRenamePlayList(params,  out);
		} else if(cmd.equalsIgnoreCase(CREATE_GROUP[0])){
			handleCreateGroup(params,  out);
		} else if(cmd.equalsIgnoreCase(ADD_DEVICE_TO_GROUP[0])){
			handleAddDeviceGroup(params,  out);
		} else if(cmd.equalsIgnoreCase(REMOVE_DEVICE_FROM_GROUP[0])){
			handleRemoveDeviceGroup(params,  out);
		} else if(cmd.equalsIgnoreCase(DESTROY_GROUP[0])){
			handleDestoyGroup(params,  out);
		} else if(cmd.equalsIgnoreCase(LIST_GROUP[0])){
			handleListGroup(params,  out);
		}
	}
	
	public String getGroupHelpMessage() {
		return GROUP_MSG;
	}

	public String getGroupName() {
		return GROUP_NAME;
	}
	
	/**
	 * Ignores params. It prints the number of groups and then, for each map key, the key as the
	 * coordinator and its device set through Set.toString. Map iteration order decides the order
	 * of the output.
	 */
	private void handleListGroup(String[] params, PrintStream out) {
		try {
			HashMap<String, GroupImpl> devices = this.sonosManager.getGroups();
			out.println("Groups counter: " + devices.size());
			for(String  device : devices.keySet() ){
				out.println("Cordinator: " +device);
				Set<SonosDevice> devicesInGroup = devices.get(device).getDevices();
				out.println("\t\t"+ devicesInGroup);
			}
		} catch (Exception e){
			e.printStackTrace(out);
		}
	}

	/**
	 * Passes the full parameter array under a fixed request code. Failures go through
	 * printStackTrace() to standard error, not to out. Nothing is printed to out on success.
	 */
	private void handleDestoyGroup(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 25, params);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as the other group handlers: check the udn, then forward all parameters with a
	 * fixed request code.
	 */
	private void handleRemoveDeviceGroup(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 26, params);
			out.println("play");
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private void handleAddDeviceGroup(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 27, params);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The coordinator udn in params[0] picks the target device, and the whole array goes along as
	 * arguments.
	 */
	private void handleCreateGroup(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 24, params);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The first line prints the device count under the same "Device: " prefix as each device id
	 * that follows. An empty set prints just "Device: 0".
	 */
	private void handleListRooms(PrintStream out) {
		try {
			Set<SonosDevice> devices = this.sonosManager.getAllDevices();
			out.println("Device: " + devices.size());
			for(SonosDevice  device : devices ){
				out.println("Device: " +device.getDeviceId());
			}
		} catch (Exception e){
			e.printStackTrace(out);
		}
	}

	/**
	 * No arguments go with the request code. The confirmation prints only if handleRequestSync
	 * returns without throwing, so a failure prints only a stack trace on standard error.
	 */
	private void handlePlay(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 1, null);
			out.println("play");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void handlePause(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 2, null);
			out.println("pause");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void handleStop(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 3, null);
			out.println("stop");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void handleNext(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 4, null);
			out.println("next");
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private void handlePrevious(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			this.sonosManager.handleRequestSync(params[0], 5, null);
			out.println("previous");
		} catch(Exception e){
			e.printStackTrace();
		}	
	}

	/**
	 * Works in two modes, chosen by the parameter count. With a second parameter, it parses the
	 * value and sends it as the request argument, so "volume X 30" sets 30. Without one, it reads
	 * the level straight from the device's rendering control and prints something like "Volume:
	 * 25". A non-numeric value such as "loud" throws NumberFormatException before any request is
	 * sent.
	 */
	private void handleVolume(String[] params, PrintStream out) {
		try{
			checkParamsUdn(params);
			if(params.length > 1){
				this.sonosManager.handleRequestSync(params[0], 7, new Object[]{new Integer(params[1])});
				out.println("volume");
			} else {
				SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
				int volume = device.getRendingControl().getVolume();
				out.println("Volume: " + volume);
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs three parameters: udn, the playlist type as an enum constant name, and the playlist
	 * index as an unparsed string. checkParamsUdn checks only the first, so a short array fails
	 * here with ArrayIndexOutOfBoundsException, which is printed to out.
	 */
	private void handlePlayPlayList(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			device.getPlayList().playPlayList(PlayListsControl.TypePlayList.valueOf(params[1]), params[2]);
			out.println("play playlist: ");
			out.flush();
		} catch(Exception e){
			e.printStackTrace(out);
		}
	}

	/**
	 * Follows the same set-or-get pattern as volume. The integer is parsed before the request, and
	 * with no value the current bass is read from the rendering control.
	 */
	private void handleBass(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			if(params.length > 1){
				this.sonosManager.handleRequestSync(params[0], 9, new Object[]{new Integer(params[1])});
				out.println("bass");
			} else {
				SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
				int bass = device.getRendingControl().getBass();
				out.println("Bass: " + bass);
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Follows the set-or-get pattern with an integer value. The label printed in get mode stands
	 * as written.
	 */
	private void handleTreble(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			if(params.length > 1){
				this.sonosManager.handleRequestSync(params[0], 10, new Object[]{new Integer(params[1])});
				out.println("treble");
			} else {
				SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
				int treble = device.getRendingControl().getTreble();
				out.println("Btreble: " + treble);
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * new Boolean(String) gives true only for "true", in any case. Any other text, such as "yes"
	 * or "1", sets mute to false instead of failing.
	 */
	private void handleMute(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			if(params.length > 1){
				this.sonosManager.handleRequestSync(params[0], 8, new Object[]{new Boolean(params[1])});
				out.println("mute");
			} else {
				SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
				boolean mute = device.getRendingControl().isMuted();
				out.println("Mute: " + mute);
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the boolean the same way as mute: only "true" in any case turns loudness on. With no
	 * value it reports isLoudnessActivated.
	 */
	private void handleLoudness(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			if(params.length > 1){
				this.sonosManager.handleRequestSync(params[0], 11, new Object[]{new Boolean(params[1])});
				out.println("loudness");
			} else {
				SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
				boolean loudness = device.getRendingControl().isLoudnessActivated();
				out.println("LoudnessActivated: " + loudness);
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The printed text comes from the toString of the track info object, so its format is set by
	 * that class.
	 */
	private void handleTrackInfo(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			out.println("TrackInfo: " +device.getPlayControl().getCurrentTrackInfo());
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Prints whatever getGroupInfo returns, through string concatenation. A null result prints
	 * "GroupInfo: null".
	 */
	private void handleGroupInfo(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			out.println("GroupInfo: " +device.getGroupInfo());
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}

	/**
	 * Prints each saved playlist as its name followed by its tracks through Arrays.toString, with
	 * a blank line after each. An empty set prints nothing.
	 */
	private void handleSavedPlayList(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			Set<PlayList> playLists = device.getPlayList().getPlayLists(PlayListsControl.TypePlayList.SAVED);
			for(PlayList name  : playLists){
				out.println(name.getName() + " : " +Arrays.toString(name.getTracks().toArray()));
				out.println();
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Differs from the saved listing only in the FAVORITE type and a leading blank line, so an
	 * empty set still prints one empty line.
	 */
	private void handleFavoritePlayList(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			Set<PlayList> playLists = device.getPlayList().getPlayLists(PlayListsControl.TypePlayList.FAVORITE);
			out.println();
			for(PlayList name  : playLists){
				out.println(name.getName() + " : " +Arrays.toString(name.getTracks().toArray()));
				out.println();
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Calls the play control directly rather than going through handleRequestSync, so this action
	 * runs without a request code.
	 */
	private void handleCleanQueue(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			device.getPlayControl().clearQueue();
			out.println("clearQueue");
			out.flush();
		} catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Prints the enum constant name. A null play mode throws NullPointerException at name(), which
	 * is caught and printed to out.
	 */
	private void handlePlayMode(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			PlayMode playmode = device.getPlayControl().getPlayMode();
			out.println("PlayMode: " +playmode.name());
			out.println();
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * The time string in params[1] goes to seek unparsed. The HH:MM:SS format named in the help
	 * text is not checked here. With no time given, the array access throws and the trace goes to
	 * out.
	 */
	private void handleSeek(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			device.getPlayControl().seek(params[1]);
			out.println("Seek to " + params[1]);
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Reads the state from the device's play control and prints its enum name, followed by a blank
	 * line.
	 */
	private void handlePlayState(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			PlayState playState = device.getPlayControl().getPlayState();
			out.println("PlayState: " +playState.name());
			out.println();
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * The index is parsed with new Integer, so "3" plays queue position 3 as playFromQueue reads
	 * it. Text such as "three" fails with NumberFormatException, printed to out.
	 */
	private void handlePlayFromQueue(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			device.getPlayControl().playFromQueue(new Integer(params[1]));
			out.println("set play lsit to play sond number: " +params[1]);
			out.println();
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}

	/**
	 * The URI is forwarded as given, together with an empty string as the second argument to
	 * playUri.
	 */
	private void handlePlayUri(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			device.getPlayControl().playUri(params[1], "");
			out.println("set play lsit to play uri: " +params[1]);
			out.println();
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Reads the QUEUE playlists and flattens them, printing every track of every playlist on its
	 * own line after a tab and dash. Playlist names are not printed.
	 */
	private void handleCurrentPlayList(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			Set<PlayList> current = device.getPlayList().getPlayLists(PlayListsControl.TypePlayList.QUEUE);
			for(PlayList play  : current){
				for(TrackInfo track : play.getTracks()){
					out.println("\t- "+track );
				}
			}
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * With a second parameter it calls setDeviceName with that name and two empty strings.
	 * Otherwise it prints the current name. Both paths end with a blank line.
	 */
	private void handleDeviceName(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			if(params.length > 1){
				device.setDeviceName(params[1], "", "");
				out.println("Set device name");
			} else {
				out.println("name: " + device.getDeviceName());
			}
			out.println();
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}
	
	/**
	 * Needs four parameters: udn, the playlist type as an enum constant name, the playlist index
	 * as a string, and the new name. The confirmation echoes params[3] only after renamePlayList
	 * returns.
	 */
	private void handleRenamePlayList(String[] params, PrintStream out){
		try{
			checkParamsUdn(params);
			SonosDeviceImpl device = this.sonosManager.getDevice(params[0]);
			device.getPlayList().renamePlayList(PlayListsControl.TypePlayList.valueOf(params[1]), params[2], params[3]);
			out.println("reanem play list to: " +params[3]);
			out.println();
			out.flush();
		}catch(Exception e){
			e.printStackTrace(out);
		}
	}

	/**
	 * Guarantees only that params is non-null and has at least one element. It does not check what
	 * params[0] contains, and it never checks for the later parameters that many handlers index.
	 * For example, "seek X" passes this check and then fails at params[1].
	 */
	private void checkParamsUdn(String[] params) throws Exception{
		if(params == null || params.length < 1){
			throw new Exception("Udn missing");
		}
	}
}
