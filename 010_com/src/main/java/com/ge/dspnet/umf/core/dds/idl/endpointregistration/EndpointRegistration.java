/*
 * Holds one registration record made of three strings and a sequence of EndpointProperty entries,
 * with value copy, field-wise equality, hashing and an indented text dump. copy_from assigns the
 * strings and then copies the sequence into this object's own sequence, so source and copy never
 * share it. create returns a fresh empty instance as Object, which
 * EndpointRegistrationSeq.copy_from uses when it needs a new element.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.cdr.CdrHelper;
import com.lornevex.dds.infrastructure.Copyable;

import java.io.Serializable;

/**
 * EndpointRegistration
 * 
 * This class represents a DDS topic from IDL file
 */
public class  EndpointRegistration implements Copyable, Serializable{


        
    public String umfId = ""; 
        

    public String configFileName = ""; 


    public String friendlyName = ""; 

    /**
     * The initial maximum of 100 matches the bound given for matchCriteria in
     * EndpointRegistrationTypeCode.
     */
    public EndpointPropertySeq matchCriteria = new EndpointPropertySeq(100); 



    //**************************************************************************
    // Constructors
    //**************************************************************************

    public EndpointRegistration() {

    }
    
    public EndpointRegistration(EndpointRegistration other) {
        this();
        // copy_from reads matchCriteria on this object, so the field must already hold a sequence
        // before this call.
        copy_from(other);
    }

    public static Object create() {
        EndpointRegistration self;
        self = new  EndpointRegistration();
        return self;
    }

    /**
     * The sequence is emptied in place rather than replaced, so any code holding this sequence
     * keeps seeing this object's criteria.
     */
    public void clear() {

        umfId = "";

        configFileName = "";

        friendlyName = "";


        if(matchCriteria!=null){
            matchCriteria.clear();
        }
    }

    //**************************************************************************
    // tests for equality
    //**************************************************************************
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // Exact class comparison means an instance of a subclass never equals an
        // EndpointRegistration.
        if(getClass() != o.getClass()){
            return false;
        }

        EndpointRegistration otherObj = (EndpointRegistration)o;

        if (!umfId.equals(otherObj.umfId)) {
            return false;
        }
        if (!configFileName.equals(otherObj.configFileName)) {
            return false;
        }
        if (!friendlyName.equals(otherObj.friendlyName)) {
            return false;
        }

        if (!matchCriteria.equals(otherObj.matchCriteria)) {
            return false;
        }
        return true;
    }
    
    /**
     * The sum uses the same four fields as equals, so equal objects hash alike; swapping the
     * values of two string fields gives the same hash.
     */
    public int hashCode() {
        int __result = 0;

        __result += umfId.hashCode(); 

        __result += configFileName.hashCode(); 

        __result += friendlyName.hashCode(); 

        __result += matchCriteria.hashCode(); 

        return __result;
    }

    //**************************************************************************
    // Public Methods
    //**************************************************************************
    public Object copy_from(Object src) {
        // A source of any other type throws ClassCastException here, before any field is changed.
        EndpointRegistration typedSrc = (EndpointRegistration) src;
        EndpointRegistration typedDst = this;

        typedDst.umfId = typedSrc.umfId;

        typedDst.configFileName = typedSrc.configFileName;

        typedDst.friendlyName = typedSrc.friendlyName;

        // The sequence copy reuses this object's existing elements where it can and creates new
        // ones only for extra source entries.
        typedDst.matchCriteria.copy_from(typedSrc.matchCriteria);

        return this;
    }


    public String toString(){
        // Because desc is "" and not null, the output starts with a header line holding only ":".
        return toString("", 0);
    }



    /**
     * With a null desc the header line is skipped; the fields print at indent+1 and each criterion
     * at indent+2, labelled by its index.
     */
    public String toString(String desc, int indent) {
        StringBuffer strBuffer = new StringBuffer();

        if (desc != null) {
            CdrHelper.printIndent(strBuffer, indent);
            strBuffer.append(desc).append(":\n");
        }


        CdrHelper.printIndent(strBuffer, indent+1);
        strBuffer.append("umfId: ").append(umfId).append("\n");

        CdrHelper.printIndent(strBuffer, indent+1);
        strBuffer.append("configFileName: ").append(configFileName).append("\n");

        CdrHelper.printIndent(strBuffer, indent+1);
        strBuffer.append("friendlyName: ").append(friendlyName).append("\n");

        CdrHelper.printIndent(strBuffer, indent+1);
        strBuffer.append("matchCriteria:\n");
        for(int i__ = 0; i__ < matchCriteria.size(); ++i__) {
            strBuffer.append(((EndpointProperty)matchCriteria.get(i__)).toString(Integer.toString(i__), indent+2));
        }


        return strBuffer.toString();

    }

}
