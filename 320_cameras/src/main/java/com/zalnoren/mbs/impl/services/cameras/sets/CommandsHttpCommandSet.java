/*
 * Provides an httpget command that passes a URI and optional key=value pairs to a camera's
 * BasicHttpControl, then prints the response text or the CameraException raised.
 */
package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.control.BasicHttpControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class CommandsHttpCommandSet implements CommandSet {
    
    private CamerasManager cameraMan;

    private CommandInfo[] infos = new CommandInfo[] {
            new CommandInfo(
                    new String[] { "httpget" },
                    "Send http get request.",
                    new String[] { "<id>", "Identifier of the camera.",
                            "<uri>", "Uri.",
                    "<params>", "Params in format key=value." })
    };
    
    public CommandsHttpCommandSet(final CamerasManager aCameraMan) {
        super();
        cameraMan = aCameraMan;
    }
    
    public CommandInfo[] getCommandsInfo() {
        return infos;
    }

    public void executeCommand(final String command, final String[] params, final PrintStream aWriter) {
        if ("httpget".equals(command)) {
            httpget(params, aWriter);
        }
    }
    

    private void httpget(String[] params, PrintStream aWriter) {
        // The camera id and URI are required; arguments from index 2 on are optional parameters.
        if (params == null || params.length < 2) {
            aWriter.println("Not enough parameters passed to execute the command.");
            return;
        }
        String uri = params[1];
        Map props = null;
        if (params.length > 2) {
            props = new HashMap();
            // Each argument is split at its first '=': a=b=c gives key a and value b=c, while =x,
            // a= and arguments with no '=' are skipped silently. With only two arguments, props
            // stays null.
            for (int i = 2; i < params.length; i++) {
                String param = params[i];
                int index = param.indexOf("=");
                if (index > 0 && index + 1 < param.length()) {
                    String key = param.substring(0, index);
                    String value = param.substring(index + 1, param.length());
                    props.put(key, value);
                }
            }
        }

        BasicHttpControl httpCtr = (BasicHttpControl)CamerasCommandsUtil.getControl
        (this.cameraMan, BasicHttpControl.class, params, aWriter);
        // A null control prints a message here and ends the command before any request is sent.
        if (httpCtr == null) {
            aWriter.println("BasicHttpControl is not supported.");
            return;
        }
        try {
            // The response is printed as returned, with one println.
            String response = httpCtr.sendGetRequest(uri, props);
            aWriter.println(response);
        } catch (CameraException ce) {
            aWriter.print("Exception occured: ");
            aWriter.println(ce);
        }
    }
    
}
