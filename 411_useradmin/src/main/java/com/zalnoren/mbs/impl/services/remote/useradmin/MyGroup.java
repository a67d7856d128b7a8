/*
 * Copies a UserAdmin Group into a plain Role object whose fields are filled once in the
 * constructor, so later changes to the group's name, type or members do not show up. Members and
 * required members become MyMember objects that keep only name and type.
 */
package com.zalnoren.mbs.impl.services.remote.useradmin;

import java.util.Dictionary;

import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;

public class MyGroup implements Role {
    private String name;
    private Dictionary properties;
    private int type;
    private Dictionary credentials;
    
    private MyMember[] bmembers;
    private MyMember[] rmembers;
    
    public MyGroup(Group group) {
        this.name = group.getName();
        this.properties = group.getProperties();
        this.type = group.getType();
        this.credentials = group.getCredentials();
        
        // A null member array leaves bmembers null, and an empty array yields an empty array.
        Role[] bmem = group.getMembers();
        if (bmem != null) {
            this.bmembers = new MyMember[bmem.length];
            for (int i = 0; i < bmem.length; i++) {
                bmembers[i] = new MyMember(bmem[i]);
            }
        }
        
        Role[] rmem = group.getRequiredMembers();
        if (rmem != null) {
            this.rmembers = new MyMember[rmem.length];
            for (int i = 0; i < rmem.length; i++) {
                rmembers[i] = new MyMember(rmem[i]);
            }
        }
    }
    
    public String getName(){
        return name;
    }
    
    public Dictionary getProperties(){
        return properties;
    }
    
    public int getType(){
        return type;
    }
    
    public Dictionary getCredentials(){
        return credentials;
    }
    
    /**
     * Returns MyMember rather than Role; the class implements Role, not Group, so this is not a
     * Group interface method.
     */
    public MyMember[] getMembers() {
        return bmembers;
    }
    
    public MyMember[] getRequiredMembers() {
        return rmembers;
    }
}
