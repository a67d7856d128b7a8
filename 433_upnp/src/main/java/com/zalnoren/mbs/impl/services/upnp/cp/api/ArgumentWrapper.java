package com.zalnoren.mbs.impl.services.upnp.cp.api;

import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Wraps information about an ActionImpl argument. 
 */
public class ArgumentWrapper{
    /**
     * Returns the name of the argument.
     * @return name
     */
    public String getName(){
        return argumentName;
    }
    
    /**
     * The name, position and related SSV are fixed at construction.
     */
    private final String argumentName;
    private final int pos;
    private final SSV relatedSSV;
    
    /**
     * Constructor.
     * @param argumentName name of the argument
     * @param relatedSSV state variable related to the argument
     * @param pos position of the argument in the action
     */
    public ArgumentWrapper(final String argumentName, final SSV relatedSSV, final int pos){
        // pos is the index within the argument's own direction and is used as an array index in
        // ActionImpl.invoke.
        this.pos = pos;
        this.argumentName = argumentName;
        this.relatedSSV = relatedSSV;
    }

    /**
     * Returns the  UPnP state variable related to this argument.
     * @return Value
     */
    public UPnPStateVariable getRealtedSSV(){
        return relatedSSV;
    }

    /**
     * Returns the position of this argument in the list of arguments of 
     * related action.
     * @return position
     */
    public int getPossition(){
        return pos;
    }
}
