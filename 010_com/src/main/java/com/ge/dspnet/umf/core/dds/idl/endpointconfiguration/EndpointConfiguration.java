/*
 * Holds one endpoint configuration record (an id string, an operation, a file name and the file's
 * bytes) as a data type that can be copied, compared, hashed and printed. The copy constructor
 * goes through copy_from, which copies operation and content into this object's own instances and
 * shares the immutable strings. equals and hashCode walk the same four fields, so objects equal
 * field by field get equal hashes. toString builds an indented text block that nests inside the
 * output of enclosing types.
 */
package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

import com.lornevex.dds.cdr.CdrHelper;
import com.lornevex.dds.infrastructure.ByteSeq;
import com.lornevex.dds.infrastructure.Copyable;

import java.io.Serializable;

public class EndpointConfiguration   implements Copyable, Serializable{

    public String umfId =  ""; /* maximum length = (36) */
    public com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.OperationType operation= OperationType.create();
    public String fileName =  ""; /* maximum length = (255) */
    /**
     * Bounded by MAX_FILE_LEN.VALUE, the same bound as the content member in
     * EndpointConfigurationTypeCode.
     */
    public ByteSeq content=  new ByteSeq(MAX_FILE_LEN.VALUE);

    public EndpointConfiguration() {

    }
    /**
     * Depends on the field initializers having already created operation and content, because
     * copy_from writes into those existing objects instead of allocating new ones.
     */
    public EndpointConfiguration (EndpointConfiguration other) {

        this();
        copy_from(other);
    }

    /**
     * Factory returning Object; EndpointConfigurationSeq calls it to fill empty slots before
     * copying into them.
     */
    public static Object create() {
        EndpointConfiguration self;
        self = new  EndpointConfiguration();
        return self;
    }

    /**
     * Replaces operation with a fresh default but empties content in place, so the same ByteSeq
     * object is kept.
     */
    public void clear() {

        umfId =  "";
        operation = OperationType.create();
        fileName =  "";
        if(content!=null) {
            content.clear();
        }

    }

    @SuppressWarnings("unchecked")
    public  boolean equals(Object o) {

        if(o == null) {
            return false;
        }

        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // EndpointConfiguration.
        if(getClass() != o.getClass()) {
            return false;
        }

        EndpointConfiguration otherObj = (EndpointConfiguration)o;

        if(!umfId.equals(otherObj.umfId)) {
            return false;
        }
        if(!operation.equals(otherObj.operation)) {
            return false;
        }
        if(!fileName.equals(otherObj.fileName)) {
            return false;
        }
        if(!content.equals(otherObj.content)) {
            return false;
        }
        return true;
    }

    public  int hashCode() {
        // Plain sum of field hashes, which wraps on int overflow; it ignores field order, so
        // swapping the umfId and fileName values gives the same hash.
        int __result = 0;
        __result += umfId.hashCode(); 
        __result += operation.hashCode(); 
        __result += fileName.hashCode(); 
        __result += content.hashCode(); 
        return __result;
    }

    /**
     * This is the implementation of the <code>Copyable</code> interface.
     * This method will perform a deep copy of <code>src</code>
     * 
     * @param src The Object which contains the data to be copied.
     * @return Returns <code>this</code>.
     * @exception NullPointerException If <code>src</code> is null.
     * @exception ClassCastException If <code>src</code> is not the 
     * same type as <code>this</code>.
     * @see com.lornevex.dds.infrastructure.Copyable#copy_from(java.lang.Object)
     */
    public Object copy_from(Object src) {

        EndpointConfiguration typedSrc = (EndpointConfiguration) src;
        EndpointConfiguration typedDst = this;

        typedDst.umfId = typedSrc.umfId;
        // The result of operation's copy_from is cast and stored back.
        typedDst.operation = (OperationType) typedDst.operation.copy_from(typedSrc.operation);
        typedDst.fileName = typedSrc.fileName;
        // Bytes go into the existing ByteSeq and the return value is ignored, so content keeps its
        // identity.
        typedDst.content.copy_from(typedSrc.content);

        return this;

    }

    public String toString(){
        return toString("", 0);
    }

    /**
     * A null desc omits the header line; any other value, even an empty one, prints it followed by
     * a colon, and the fields go one indent level deeper.
     */
    public String toString(String desc, int indent) {
        StringBuffer strBuffer = new StringBuffer();    

        if (desc != null) {
            CdrHelper.printIndent(strBuffer, indent);
            strBuffer.append(desc).append(":\n");
        }       

        CdrHelper.printIndent(strBuffer, indent+1);            
        strBuffer.append("umfId: ").append(umfId).append("\n");  

        strBuffer.append(operation.toString("operation ", indent+1));

        CdrHelper.printIndent(strBuffer, indent+1);            
        strBuffer.append("fileName: ").append(fileName).append("\n");  

        CdrHelper.printIndent(strBuffer, indent+1);            
        strBuffer.append("content: "); 
        // Only the byte count is printed, never the bytes themselves.
        strBuffer.append("size="+content.size()); 
        strBuffer.append("\n");           

        return strBuffer.toString();
    }

}
