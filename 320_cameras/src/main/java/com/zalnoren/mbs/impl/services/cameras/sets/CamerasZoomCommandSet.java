/*
 * Implements a single zoom command that moves a camera's zoom in or out by a number of steps
 * through its ZoomControl, reporting the outcome or any CameraException on the writer.
 */
package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * Provides commands for zooming a camera.
 *
 */
public class CamerasZoomCommandSet implements CommandSet {
    
    private CamerasManager cameraMan;

    private CommandInfo[] infos = new CommandInfo[] {
            new CommandInfo(
                    new String[] { "zoom" },
                    "Zoom in or zoom out a camera.",
                    new String[] { "<id>", "Identifier of the camera.", "<in/out>", "Whether to zoom in or zoom out.",
                    "<steps>", "Parameter to configure the camera's zoom operation " +
                    		"- its value must be a non negative integer number. " +
                    		"If the given steps are 0 then default camera settings will be used." })
    };
    
    public CamerasZoomCommandSet(final CamerasManager aCameraMan) {
        super();
        cameraMan = aCameraMan;
    }
    
    public CommandInfo[] getCommandsInfo() {
        return infos;
    }

    public void executeCommand(final String command, final String[] params, final PrintStream aWriter) {
        if ("zoom".equals(command)) {
            zoom(params, aWriter);
        }
    }
    
    /**
     * Zooms in/out a camera.
     * @param params The command parameters
     */
    private void zoom(final String[] params, final PrintStream aWriter) {
        // Exactly three arguments are required: camera id, direction and steps.
        if (params == null || params.length < 3) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }
        if (params.length > 3) {
            aWriter.println("Too many parameters passed.");
            return;
        }
        int steps = 0;
        try {
            // Steps are parsed before the control is looked up, so bad input fails without
            // touching the camera; negative numbers parse and are passed on unchanged.
            steps = Integer.valueOf(params[2]).intValue();
        } catch (NumberFormatException nfe) {
            aWriter.print("Failed to parse parameter: ");
            aWriter.println(params[2]);
            return;
        }
        // The control is fetched before the direction is checked, so zoom 1 sideways 2 on a camera
        // without a ZoomControl ends here rather than at the invalid parameter message.
        ZoomControl zoom = (ZoomControl)CamerasCommandsUtil.getControl
            (this.cameraMan, ZoomControl.class, params, aWriter);
        if (zoom == null) {
            return;
        }
        try {
            // Direction matching is exact and case-sensitive; anything other than in or out is
            // reported and no zoom is done.
            if ("in".equals(params[1])) {
                zoom.zoomIn(steps);
                aWriter.print("Camera zoomed in with ");
                // Any value of 0 or below prints default amount of, so zoom 1 in 0 prints Camera
                // zoomed in with default amount of steps., while zoom 1 in 5 prints Camera zoomed
                // in with 5 steps.
                aWriter.print(steps > 0 ? Integer.toString(steps) : "default amount of");
                aWriter.println(" steps.");
            } else if ("out".equals(params[1])) {
                zoom.zoomOut(steps);
                aWriter.print("Camera zoomed out with ");
                aWriter.print(steps > 0 ? Integer.toString(steps) : "default amount of");
                aWriter.println(" steps.");
            } else {
                aWriter.print("Invalid paramater: ");
                aWriter.println(params[1]);
            }
        } catch (CameraException ce) {
            aWriter.print("Exception occured: ");
            aWriter.println(ce);
        }
    }

}
