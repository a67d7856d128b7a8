/*
 * Prints a camera's video or image URL. The URL is either direct, from the camera's VideoControl
 * or StillImageControl, or a proxy URL built by CamerasManager.getProxyURL. Both handlers have the
 * same shape: the second argument picks the path, arguments from index 2 on are read as key=value
 * parameters, and caught failures are written to the writer rather than thrown. On the proxy path
 * they differ only in the type number passed to getProxyURL: 1 for video, 2 for image.
 */
package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.Map;

/**
 * Commands for executing operations related to urls.
 *
 */
public class CamerasURLCommandSet implements CommandSet {
    
    private CamerasManager cameraMan;
    
    /**
     * Each entry pairs the long and short command name with help text; executeCommand tests the
     * same names.
     */
    private final CommandInfo[] infos = new CommandInfo[] {
            new CommandInfo(new String[] { "get-video-url", "gvu" },
                    "Prints the camera video URL - direct or proxy. "
                            + "The video format has to be specified.",
                    new String[] {
                            "<id>",
                            "Identifier of the camera.",
                            "<proxy>",
                            "True for a proxy url or false for direct url.",
                            "<key=value>",
                            "A space separated list of key=value: Keys may include: video.format, "
                                    + "width, height, quality (value must be in range [0,10]), bitrate (value must be an integer), fps(value must be an integer), protocol,"
                                    + " as well as any driver specific properties. Use list <id> -v "
                                    + "to see the supported formats, resolutions and protocols for a camera."
                                    + " Example: 'getVideoURL 1 false format=mjpeg width=800 height=600 quality=5'." }),
            new CommandInfo(new String[] { "get-image-url", "giu" }, "Prints the camera image URL - direct or proxy. "
                    + "The image format has to be specified. ",
                    new String[] { "<id>", "Identifier of the camera.",
                            "<proxy>", "True for a proxy url or false for direct url.",
                            "<key=value>", "A space separated list of key=value: " +
                                    "Keys may include: image.format, width, height, as well as any driver specific properties. Use list <id> -i " +
                            		"to see the supported formats and resolutions" +
                            		"Example: 'getImageURL 1 false format=jpeg width=800 height=600'."}) };

    public CamerasURLCommandSet(final CamerasManager aCameraMan) {
        super();
        this.cameraMan = aCameraMan;
    }

    /**
     * @return infos
     */
    public CommandInfo[] getCommandsInfo() {
        return this.infos;
    }

    /**
     * Matching is exact and case-sensitive on either name; any other command is ignored without
     * output.
     */
    public void executeCommand(final String command, final String[] params, final PrintStream aWriter) {
        if ("get-video-url".equals(command) || "gvu".equals(command)) {
            getVideoURL(params, aWriter);
        } else if ("get-image-url".equals(command) || "giu".equals(command)) {
            getImageURL(params, aWriter);
        }
    }

    /**
     * @param params The parameters
     * @param aWriter The stream to write to.
     */
    private void getImageURL(final String[] params, final PrintStream aWriter) {
        // The camera id and the proxy flag are required; key=value parameters are optional.
        if (params == null || params.length < 2) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }
        // Boolean.valueOf is true only for true in any letter case, so a value such as yes or 1
        // selects the direct URL instead of the proxy.
        boolean proxy = Boolean.valueOf(params[1]).booleanValue();
        if (proxy) {
            int type = 2;
            // Parameters are parsed before the camera id; a null map or an unparsable id ends the
            // command here with nothing more printed by this method.
            Map props = CamerasCommandsUtil.getCommandParameters(params, 2, aWriter);
            if (props == null) {
                return;
            }
            long id = -1;
            try {
                id = CamerasCommandsUtil.parseCameraId(params[0], aWriter);
            } catch (NumberFormatException nfe) {
                return;
            }
            try {
                // The manager builds the proxy URL from the numeric camera id and the parameters,
                // without first checking that the camera has a StillImageControl.
                aWriter.println(this.cameraMan.getProxyURL(type, id, props));
            } catch (IllegalArgumentException e) {
                aWriter.print("Exception occured: ");
                aWriter.println(e);
            } catch (CameraException e) {
                aWriter.print("Exception occured: ");
                aWriter.println(e);
            }
            
        } else {
            // The direct path needs the camera to supply a StillImageControl; the control is
            // looked up before the parameters are parsed, the reverse of the proxy path's order.
            StillImageControl image = (StillImageControl) CamerasCommandsUtil
            .getControl(this.cameraMan, StillImageControl.class, params, aWriter);
            if (image == null) {
                return;
            }
            Map paramz = CamerasCommandsUtil.getCommandParameters(params, 2,
                    aWriter);
            if (paramz != null) {
                try {
                    aWriter.println(image.getImageURL(paramz));
                } catch (CameraException e) {
                    aWriter.print("Exception occured: ");
                    aWriter.println(e);
                }
            }
        }
    }

    private void getVideoURL(final String[] params, final PrintStream aWriter) {
        if (params == null || params.length < 2) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }
        // Same flag rule as getImageURL: only true, in any letter case, picks the proxy.
        boolean proxy = Boolean.valueOf(params[1]).booleanValue();
        if (proxy) {
            // Follows getImageURL's proxy path step for step, passing type 1 instead of 2 to
            // getProxyURL.
            int type = 1;
            Map props = CamerasCommandsUtil.getCommandParameters(params, 2, aWriter);
            if (props == null) {
                return;
            }
            long id = -1;
            try {
                id = CamerasCommandsUtil.parseCameraId(params[0], aWriter);
            } catch (NumberFormatException nfe) {
                return;
            }
            try {
                aWriter.println(this.cameraMan.getProxyURL(type, id, props));
            } catch (IllegalArgumentException e) {
                aWriter.print("Exception occured: ");
                aWriter.println(e);
            } catch (CameraException e) {
                aWriter.print("Exception occured: ");
                aWriter.println(e);
            }
            
        } else {
            // The direct path asks the camera's VideoControl for the URL and passes the parsed
            // key=value map unchanged.
            VideoControl video = (VideoControl) CamerasCommandsUtil.getControl(
                    this.cameraMan, VideoControl.class, params,
                    aWriter);
            if (video == null) {
                return;
            }
            Map paramz = CamerasCommandsUtil.getCommandParameters(params, 2,
                    aWriter);
            if (paramz != null) {
                try {
                    aWriter.println(video.getVideoURL(paramz));
                } catch (CameraException e) {
                    aWriter.print("Exception occured: ");
                    aWriter.println(e);
                }
            }
        }
    }
}
