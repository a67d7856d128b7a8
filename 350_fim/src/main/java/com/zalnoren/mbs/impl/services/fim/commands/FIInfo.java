/*
 * Holds a functional item together with the number it was given in a console listing. print
 * appends the entry to a caller-supplied cache list, takes its 1-based position as the id, and
 * prints id, UID, name and object classes in fixed columns. Ordering, hashing and equality use the
 * item's UID. An entry whose item was cleared by dispose sorts before all others.
 */
package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.List;

public class FIInfo implements Comparable{

    private static final int UID_COLUMN_SIZE=40;

    private FunctionalItem functionalItem;
    private List<String> objectClasses;

    private int id;

    public FIInfo(int id,FunctionalItem fi){
        this.id=id;
        this.functionalItem=fi;
    }

    public FunctionalItem getFunctionalItem(){
        return functionalItem;
    }

    public void dispose(){
        functionalItem=null;
    }

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id=id;
    }

    /**
     * The id is the list size after adding, so the first entry printed gets 1; it sits in a
     * 4-character column.
     */
    void print(PrintStream out,List cacheFIs){

        cacheFIs.add(this);
        id=cacheFIs.size();

        // Print the Id.
        String temp=String.valueOf(id);
        out.print(temp);
        PCommandsUtils.printSpaces(out,4,temp.length());

        if(functionalItem==null){
            //not registered
            out.print("<unregistered>");
            return; 
        }

        // Print the UID.
        temp=functionalItem.getUID();
        out.print(temp);
        // UIDs of 40 characters or more push the rest onto a new line indented by 4+40=44, so the
        // name still starts in its column.
        if(temp.length()<UID_COLUMN_SIZE)
            PCommandsUtils.printSpaces(out,UID_COLUMN_SIZE,temp.length());
        else{
            out.println();
            PCommandsUtils.printSpaces(out,4+UID_COLUMN_SIZE,0);
        }

        // Print the Name.
        temp=functionalItem.getName();
        // An empty or null name becomes a single space so the column is still padded.
        if(temp==null||temp.length()==0)
            temp=" ";
        out.print(temp);
        // Names under 24 characters are padded to 26; longer ones break the line, and the object
        // classes then start at column 70, i.e. 4+40+26.
        if(temp.length()<24)
            PCommandsUtils.printSpaces(out,26,temp.length());
        else{
            out.println();
            PCommandsUtils.printSpaces(out,70,0);
        }

        // Print the Object Classes.
        FICommandsCommon.printCollection(out,getObjectClasses(),70);
    }

    public int compareTo(Object object){
        if(!(object instanceof FIInfo)||object==this)
            return 0;

        // An entry without an item sorts before any entry that has one; two such entries are equal.
        FunctionalItem otherItem=((FIInfo)object).getFunctionalItem();
        if(functionalItem==null)
            return otherItem==null ? 0:-1;
        if(otherItem==null)
            return 1;

        return functionalItem.getUID().compareToIgnoreCase(otherItem.getUID());
    }

    public int hashCode(){
        return functionalItem==null ? 0:functionalItem.getUID().hashCode();
    }

    public boolean equals(Object obj){
        if(this==obj)
            return true;
        if(obj==null)
            return false;
        if(!(obj instanceof FIInfo))
            return false;
        FIInfo other=(FIInfo)obj;
        if(functionalItem==null){
            if(other.functionalItem!=null)
                return false;
        }else if(other.functionalItem==null||!functionalItem.getUID().equals(other.functionalItem.getUID()))
            return false;
        return true;
    }

    /**
     * Fetched from the item once and kept; the first call needs a non-null item, which print
     * ensures by returning early for unregistered entries.
     */
    List<String> getObjectClasses(){
        if(objectClasses==null){
            List<String> classes=functionalItem.getObjectClass();
            // Caches every object class.
            objectClasses=classes;
        }
        return objectClasses;
    }
}
