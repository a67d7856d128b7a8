/*
 * Holds one camera's settings under its pid, filled from a configuration Dictionary keyed by the
 * CONFIG_PROPERTY_* names. A new instance has an empty ip and controller id and type "ip".
 * setConfigProperties then overwrites these from the dictionary, and the setters can replace the
 * credentials afterwards. toString leaves out the credentials.
 */
package com.zalnoren.mbs.impl.services.cameras;

import java.util.Dictionary;

public class CameraConfiguration {
    
    public static final String CONFIG_PROPERTY_IP = "ip"; //NOI18N
    public static final String CONFIG_PROPERTY_USER = "user"; //NOI18N
    public static final String CONFIG_PROPERTY_PASSWORD = "password"; //NOI18N
    public static final String CONFIG_PROPERTY_CONTROLLER_ID = "controller.id"; //NOI18N
    public static final String CONFIG_PROPERTY_DRVER = "driver"; //NOI18N
    public static final String CONFIG_PROPERTY_TYPE = "type"; //NOI18N
    public static final String CONFIG_PROPERTY_MODEL = "model"; //NOI18N
    public static final String CONFIG_PROPERTY_VENDOR = "vendor"; //NOI18N
    
    // default camera type
    public static final String TYPE_IP = "ip"; //NOI18N
    
    private String pid;
    
    private String ip;
    
    private String controllerID;
    
    private String driver;
    
    /**
     * Set at construction and kept whenever the properties carry no "type" entry.
     */
    private String type = TYPE_IP;
    
    private String userName;
    
    private String password;

    private String model;

    private String vendor;

    public CameraConfiguration(String pid) {
        this.pid = pid;
        
        setDefaultProperties();
    }
    
    /**
     * driver, model, vendor, userName and password stay null until setConfigProperties runs.
     */
    private void setDefaultProperties() {
        this.ip = "";
        this.controllerID = "";
    }
    
    public void setConfigProperties(Dictionary properties) {
        String ip = ((String) properties.get(CONFIG_PROPERTY_IP)).trim();
        if (ip.endsWith("/")) { //NOI18N
            ip = ip.substring(0, ip.length() - 1);
        }

        this.ip = ip;
        this.controllerID = ((String) properties.get(CONFIG_PROPERTY_CONTROLLER_ID)).trim();
        this.driver = ((String) properties.get(CONFIG_PROPERTY_DRVER)).trim();
        // When an optional key is absent, the earlier value is kept rather than reset.
        if (properties.get(CONFIG_PROPERTY_TYPE) != null) {
            this.type = ((String) properties.get(CONFIG_PROPERTY_TYPE)).trim();
        }
        if (properties.get(CONFIG_PROPERTY_MODEL) != null) {
            this.model = ((String) properties.get(CONFIG_PROPERTY_MODEL)).trim();
        }
        if (properties.get(CONFIG_PROPERTY_VENDOR) != null) {
            this.vendor = ((String) properties.get(CONFIG_PROPERTY_VENDOR)).trim();
        }
        // Credentials are not trimmed, and an absent entry resets them to "".
        String temp = (String) properties.get(CONFIG_PROPERTY_USER);
        if (temp != null) {
            userName = temp;
        } else {
            userName = ""; //NOI18N
        }
        
        temp = (String) properties.get(CONFIG_PROPERTY_PASSWORD);
        if (temp != null) {
            password = temp;
        } else {
            password = ""; //NOI18N
        }
    }

    public String getPid() {
        return pid;
    }

    public String getIp() {
        return ip;
    }

    public String getControllerID() {
        return controllerID;
    }
    
    public String getDriver() {
        return driver;
    }
    
    public String getType() {
        return type;
    }
    
    public String getModel() {
        return model;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getPassword() {
        return password;
    }
    
    /**
     * A later setConfigProperties call overwrites values set here.
     */
    public void setUserName(String user) {
        userName = user;
    }
    
    public void setPassword(String pass) {
        password = pass;
    }

    public String getVendor() {
        return vendor;
    }
    
    @Override
    public String toString() {
        return "(FPID=" + pid + "; IP=" + ip + "; controller.id=" + controllerID + "; driver=" + driver + ")"; //NOI18N
    }
}
