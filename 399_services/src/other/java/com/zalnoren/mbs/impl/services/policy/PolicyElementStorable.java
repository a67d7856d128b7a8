/*
 * Flat persistable copy of a PolicyElement that keeps the function only as type and uid.
 * PolicyStorage writes it through Externalizable, and PolicyAdminImpl resolves the function again
 * when converting back.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class PolicyElementStorable implements Externalizable {
  
  String functionType;
  String functionId;
  boolean accessDecision;
  boolean mutable;
  boolean memberMutable;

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
    List<PolicyElementStorable> ret = new ArrayList<>();
    if (null != list) {
      for (PolicyElement e : list) {
        ret.add(from(e));
      }
    }
    return ret;
  }

  @Override
  public void writeObject(OutputStream os) throws Exception {
    // Field order here must match readObject exactly: three booleans, then function type and uid.
    PDataStream.writeBoolean(accessDecision, os);
    PDataStream.writeBoolean(mutable, os);
    PDataStream.writeBoolean(memberMutable, os);
    PDataStream.writeUTF(functionType, os);
    PDataStream.writeUTF(functionId, os);
  }

  @Override
  public void readObject(InputStream is) throws Exception {
    accessDecision = PDataStream.readBoolean(is);
    mutable = PDataStream.readBoolean(is);
    memberMutable = PDataStream.readBoolean(is);
    functionType = PDataStream.readUTF(is);
    functionId = PDataStream.readUTF(is);
  }
}
