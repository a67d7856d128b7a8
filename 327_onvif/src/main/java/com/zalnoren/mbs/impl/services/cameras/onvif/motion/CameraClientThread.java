/*
 * Reads ONVIF event notifications that a camera pushes over one accepted socket, on a dedicated
 * thread per connection. start stores the socket and IP and launches run; run skips the HTTP
 * headers, passes each SOAP envelope line to OnvifMotionParser with the subscription address the
 * server holds for this IP, and forwards each motion value to that camera's
 * MotionDetectionHandler. stop is called externally or by run itself at stream end, and closes the
 * socket.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif.motion;

import com.zalnoren.mbs.impl.services.cameras.onvif.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

/**
 * The handler for notifications for a particular camera
 *
 */
public class CameraClientThread implements Runnable {

    
    /**
     * Notifications server
     */
    private OnvifNotificationsServer onvifNotificationsServer;
    
    /**
     * Camera Thread
     */
    private Thread thread;
    
    /** 
     * Is thread running
     */
    private boolean running;
    
    /**
     * Socket to the camera
     */
    private Socket clientSocket;
    
    /**
     * Camera's IP
     */
    private String cameraIP;

    /**
     * Constructor
     * 
     * @param onvifNotificationsServer
     */
    public CameraClientThread(OnvifNotificationsServer onvifNotificationsServer) {
        this.onvifNotificationsServer = onvifNotificationsServer;
    }
    
    /**
     * Read on every call through Boolean.getBoolean, so setting the system property at runtime
     * takes effect on the next event.
     */
    protected static boolean isPrintMotionOn() {
        return Boolean.getBoolean("onvif.motion.print");
    }
    
    private static void print(String msg) {
        System.out.println("[ONVIF Motion] " + msg);
    }

    /**
     * Start Camera thread
     * 
     * @param clientSocket
     * @param cameraIP
     */
    public void start(Socket clientSocket, String cameraIP) {
        // Set before the thread starts so the loop condition in run is true on its first check.
        running = true;
        
        this.clientSocket = clientSocket;
        this.cameraIP = cameraIP;
        
        thread = new Thread(this, "Camera connection " + cameraIP);
        thread.start();
    }
    
    /**
     * Stop thread
     */
    public void stop() {
        // start must have run first, because thread is used without a null check.
        running = false;
        
        thread.interrupt();
        
        try {
            if (clientSocket != null) {
                // Closing the socket unblocks a pending readLine in run. Nulling it makes a second
                // stop, such as the one run makes on exit, skip the close.
                clientSocket.close();
                clientSocket = null;
            }
        } catch (IOException e) {
            Logger.error("Error closing camera client socket", e);
        }
    }
    
    public void run() {
        if (Logger.isDebugOn()) {
            Logger.debug("Waiting for camera events");
        }
        
        BufferedReader in = null;
        
        try {
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            String inputLine;
            
            // The first empty line ends the HTTP headers, and only lines after it are checked for
            // a SOAP envelope.
            boolean reachedHTTPBody = false; 

            // running is only checked between lines, so a blocked read ends through the socket
            // close in stop, not through the flag.
            while (running && (inputLine = in.readLine()) != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("RECEIVED: " + inputLine);
                }
                
                if (!reachedHTTPBody && inputLine.length() == 0) {
                    // the xml payload should smth like
                    //    <soapenv:Envelope xmlns:soapenv="http://www.w3.org/2003/05/soap-envelope" xmlns:wsa5="http://www.w3.org/2005/08/addressing" xmlns:wsnt="http://docs.oasis-open.org/wsn/b-2" xmlns:tns1="http://www.pellatec.org/ver10/topics" xmlns:tns0="http://www.axis.com/2009/event/topics">
                    reachedHTTPBody = true;
                    
                } else if (reachedHTTPBody && inputLine.indexOf(":Envelope xmlns:") != -1) {
                    // The whole envelope must sit on this one line. Notifications whose
                    // subscription address differs from the one registered for this IP are dropped
                    // by the parser.
                    ArrayList<String> motionEvents = OnvifMotionParser.filterMotionEvents(inputLine, 
                            onvifNotificationsServer.getSubscriptionAddress(cameraIP));
                    
                    if (Logger.isDebugOn()) {
                        Logger.debug(new Date() + " - motionEvents: " + motionEvents);
                    }
                    
                    // A message with no motion notification skips the handler lookup.
                    if (motionEvents.size() == 0) {
                        continue;
                    }
                    
                    MotionDetectionHandler motionHandler = onvifNotificationsServer.getMotionHandler(cameraIP);
                    if (motionHandler != null) {
                        for (String motion : motionEvents) {
                            // For example, Value="1" or "true" gives true, while "0", "false" or
                            // any other text gives false, which is reported as motion stopped.
                            boolean hasMotion = motion.equals("true") || motion.equals("1");
                            
                            if (isPrintMotionOn()) {
                                print(new Date() + " - camera: " + cameraIP + " - motion: " + hasMotion);
                            }
                            
                            motionHandler.handleMotionState(hasMotion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // When stop closed the socket, the resulting exception is expected and is not logged.
            if (running) {
                Logger.error("Error with notifications from camera " + cameraIP, e);
            }
        } 
        
        if (Logger.isDebugOn()) {
            Logger.debug("Closing Camera connection");
        }
        
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("Error closing camera stream", e);
        }
        // Ends the connection after the stream closes or fails, so the socket is always released
        // when run returns.
        stop();
        
        if (Logger.isDebugOn()) {
            Logger.debug("Camera connection closed");
        }
    }
}
