/*
 * Keeps just a role's name and type, read once at construction; properties are not carried, so
 * getProperties returns null.
 */
package com.zalnoren.mbs.impl.services.remote.useradmin;

import java.util.Dictionary;

import org.osgi.service.useradmin.Role;

public class MyMember implements Role {
    private String name;
    private int type;
    
    public MyMember(Role role) {
        this.name = role.getName();
        this.type = role.getType();
    }
    
    public String getName(){
        return name;
    }
    
    public Dictionary getProperties(){
        return null;
    }
    
    public int getType(){
        return type;
    }
    
}
