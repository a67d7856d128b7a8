/*
 * Flattened, persistable form of a policy element that names its function by type and uid instead
 * of holding the function object, so it can be written to the DB and resolved again later.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @internal
 */
class PolicyElementStorable implements Externalizable {
  
  String functionType;
  String functionId;
  boolean accessDecision;
  boolean mutable;
  boolean memberMutable;
  
  /**
   * Copies the function's type and uid plus the three flags.
   */
  static PolicyElementStorable from(PolicyElement e) {
    PolicyElementStorable ret = new PolicyElementStorable();
    ret.functionType = e.getFunction().getType();
    ret.functionId = e.getFunction().getUID();
    ret.accessDecision = e.getAccessDecision();
    ret.mutable = e.isMutable();
    ret.memberMutable = e.isMemberMutable();
    return ret;
  }
  
  /**
   * A null list yields an empty list, never null.
   */
  static List<PolicyElementStorable> from(List<PolicyElement> list) {
    List<PolicyElementStorable> ret = new ArrayList<PolicyElementStorable>();
    if(null != list) {
      for (PolicyElement e : list) {
        ret.add(from(e));
      }
    }
    
    return ret;
  }
  
  /**
   * Writes the three flags, then the two strings; readObject must read in exactly this order or
   * the fields are misassigned.
   */
  public void writeObject(OutputStream os) throws Exception {
    PDataStream.writeBoolean(accessDecision, os);
    PDataStream.writeBoolean(mutable, os);
    PDataStream.writeBoolean(memberMutable, os);
    PDataStream.writeUTF(functionType, os);
    PDataStream.writeUTF(functionId, os);
  }
  
  public void readObject( InputStream is ) throws Exception {
    accessDecision = PDataStream.readBoolean( is );
    mutable = PDataStream.readBoolean(is);
    memberMutable = PDataStream.readBoolean(is);
    functionType = PDataStream.readUTF( is );
    functionId = PDataStream.readUTF( is );
  }
}
