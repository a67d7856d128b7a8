/*
 * Holds one application service reference: its name, interface, optional target filter, policy and
 * cardinality, plus an internal type code derived from the last two. The package constructor
 * checks and interns the inputs, defaulting to static policy and "1..1" cardinality; policy and
 * cardinality are then compared by identity in equals and the code helpers. writeObject and
 * readObject store and restore the fields through PDataStream in a fixed order, with policy and
 * cardinality written as indexes into TXT_CONSTANTS.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.services.application.container.ApplicationServiceReference;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains data for  a <code>ApplicationServiceReference</code>.
 */
public class AppServiceReferenceImpl implements ApplicationServiceReference {

  /**
   * Interned so that policy and cardinality strings can be compared with == throughout this class.
   */
  static final String   TXT_DYNAMIC     = "dynamic".intern();
  static final String   TXT_STATIC      = "static".intern();
  static final String   TXT_MANDATORY_1 = "1..1".intern();
  static final String   TXT_MANDATORY_N = "1..n".intern();
  static final String   TXT_OPTIONAL_1  = "0..1".intern();
  static final String   TXT_OPTIONAL_N  = "0..n".intern();
  /**
   * The array order fixes the stored codes: policy 0 and 1, cardinality 2 to 5, which readObject
   * maps back by index.
   */
  static final String[] TXT_CONSTANTS   = {
      TXT_DYNAMIC,
      TXT_STATIC,
      TXT_MANDATORY_1,
      TXT_MANDATORY_N,
      TXT_OPTIONAL_1,
      TXT_OPTIONAL_N
  };

  /**
   * Internal type code built from policy and cardinality in the constructor and written as a byte.
   */
  static final int DYNAMIC_MANDATORY = 0;
  static final int STATIC_MANDATORY = 2;
  static final int DYNAMIC_OPTIONAL = 4;
  static final int STATIC_OPTIONAL = 8;

  private String        name,
                        interfaceName,
                        cardinality,
                        policy,
                        target;
  int                   type;
  /**
   * Returned by haveCandidate(); nothing in this class changes it.
   */
  boolean               haveCandidate      = false;
  /**
   * Set only after the constructor or readObject finishes; writeObject refuses to run before that.
   */
  boolean               constructed        = false;
  /**
   * Evaluated once when the class is initialized, so later changes to Activator.fAllDebug have no
   * effect.
   */
  static final boolean  fDebug             = Activator.fAllDebug
      || PropertyUtils.getBoolean(Activator.fBc, "mbs.oat.debug.AppServiceReferenceImpl");

  public void writeObject(OutputStream os) throws Exception{
    // Layout: name, interface, a flag for target, the target when present, then cardinality,
    // policy and type as single bytes.
    if(constructed){
	    PDataStream.writeUTF(name, os);
	    PDataStream.writeUTF(interfaceName, os);
      PDataStream.writeBoolean((target != null), os);
      if(target != null) {
  	    PDataStream.writeUTF(target, os);
      }
	    PDataStream.writeByte((byte)getCardinalityValue(cardinality), os);
	    PDataStream.writeByte((byte)getPolicyValue(policy), os);
      PDataStream.writeByte((byte)type, os);
    } else {
      throw new IllegalStateException("This object does not contain valid data");
    }
  }

  private static int getPolicyValue(String p){
    // Identity comparison, so the argument must be one of the interned constants; any other string
    // yields -1.
    return (p == TXT_DYNAMIC) ? 0 : (p == TXT_STATIC) ? 1 : -1;
  }

  private static int getCardinalityValue(String c){
    // For example "1..n" is written as 3 and readObject turns it back into TXT_CONSTANTS[3], the
    // same interned "1..n".
    return (c == TXT_MANDATORY_1) ? 2 : (c == TXT_MANDATORY_N) ? 3 :
      (c == TXT_OPTIONAL_1) ? 4 : (c == TXT_OPTIONAL_N) ? 5 : -1;
  }

  public void readObject(InputStream is) throws IOException{
    // Reads in exactly the order writeObject writes; a negative cardinality or policy byte raises
    // IllegalArgumentException and leaves the object unconstructed.
    name = PDataStream.readUTF(is);
    interfaceName = PDataStream.readUTF(is);
    if(PDataStream.readBoolean(is)) {
      target = PDataStream.readUTF(is);
    } else {
      target = null;
    }
    int tmp = PDataStream.readByte(is);
    if(tmp > -1){
      cardinality = TXT_CONSTANTS[tmp];
      tmp = PDataStream.readByte(is);
      if(tmp > -1){
        policy = TXT_CONSTANTS[tmp];
        type = PDataStream.readByte(is);
        constructed = true;
      } else {
        throw new IllegalArgumentException("Read unexpected value");
      }
    } else {
      throw new IllegalArgumentException("Read unexpected value");
    }
  }

  /**
   * Used before readObject fills in the fields.
   */
  public AppServiceReferenceImpl() {}

  /**
   * Containing the <code>ApplicationServiceReference</code>.
   * @param name The name of the reference
   * @param interfaceName The name of the interface
   * @param policy The reference policy
   * @param cardinality The references cardinality
   * @param target Refrences target
   */
  AppServiceReferenceImpl(String name, String interfaceName, String policy, String cardinality, String target) {
    this();
    if(fDebug) {com.zalnoren.mbs.impl.services.application.container.Pin.println(NLS.fmt("[meg]AppServiceReferenceImpl::AppServiceReferenceImpl({0}, {1}, {2}, {3}, {4})", new Object[]{name, interfaceName, policy, cardinality, target}));}

    if(name == null || interfaceName == null) {
      throw new IllegalArgumentException("'name' and 'interface' are required attributes of ApplicationServiceReference!");
    }

    this.interfaceName = interfaceName;
    this.name = name;

    if(policy != null){
      // Interned so the == checks below accept equal strings from any source.
      policy = policy.intern();
      if(policy == TXT_STATIC || policy == TXT_DYNAMIC) {
        this.policy = policy;
      } else {
        throw new IllegalArgumentException(NLS.fmt("Unexpected 'policy' value: {0}", policy));
      }
    } else {
      this.policy = TXT_STATIC;
    }

    if(cardinality != null){
      cardinality = cardinality.intern();
      if(cardinality == TXT_MANDATORY_1 || cardinality == TXT_MANDATORY_N || cardinality == TXT_OPTIONAL_1 || cardinality == TXT_OPTIONAL_N) {
        this.cardinality = cardinality;
      } else {
        throw new IllegalArgumentException(NLS.fmt("Unexpected 'cardinality' value: {0}", cardinality));
      }
    } else {
      this.cardinality = TXT_MANDATORY_1;
    }

    if(target != null){
      this.target = target.intern();
    } else {
      this.target = null;
    }

    // Cardinalities starting with '0' are optional; for example "0..n" with "dynamic" gives
    // DYNAMIC_OPTIONAL (4), while the defaults give STATIC_MANDATORY (2).
    if(this.cardinality.charAt(0)=='0'){
      if(this.policy == TXT_DYNAMIC){
        type = DYNAMIC_OPTIONAL;
      } else {
        type = STATIC_OPTIONAL;
      }
    } else {
      if(this.policy == TXT_DYNAMIC){
        type = DYNAMIC_MANDATORY;
      } else {
        type = STATIC_MANDATORY;
      }
    }
    if(fDebug) {com.zalnoren.mbs.impl.services.application.container.Pin.println(NLS.fmt("[meg]AppServiceReferenceImpl::AppServiceReferenceImpl() - \r\n{0}", toString()));}
    constructed = true;
  }


  public String toString() {
    return NLS.fmt("NAME = {0}\r\nINTERFACE = {1}\r\nCARDINALITY = {2}\r\nPOLOCY = {3}\r\nTARGET = {4}\r\nINTERNAL_TYPE = {5}",
        new Object[]{ name, interfaceName, cardinality, policy, target, "" + type } );
  }

  public final String getCardinality() {
    return cardinality;
  }

  public final String getInterface() {
    return interfaceName;
  }

  public final String getName() {
    return name;
  }

  public final String getPolicy() {
    return policy;
  }

  public final String getTarget() {
    return target;
  }

  public boolean haveCandidate() {
    return haveCandidate;
  }

  public boolean equals(Object obj) {
    return obj == this || obj instanceof AppServiceReferenceImpl && equals((AppServiceReferenceImpl) obj);
  }

  public boolean equals(AppServiceReferenceImpl obj) {
    boolean result = ((target == null && obj.target == null) || (target != null && obj.target != null && target.equals(obj.target)));
    // Identity is enough for cardinality and policy because both always hold the interned
    // constants; targets are compared with equals and must both be null or both set.
    result = result && name.equals(obj.name) && interfaceName.equals(obj.interfaceName) && cardinality == obj.cardinality && policy == obj.policy;
    return result;
  }

  /**
   * -1 marks "not yet computed". With no target it stays -1 before the AND, so the result is the
   * hash of the joined strings; with a target the two hashes are ANDed.
   */
  private int hash = -1;
  public int hashCode(){
    if(hash == -1){
      hash = -1;
      if(target != null){
        hash = target.hashCode();
      }
      hash &= (name + interfaceName + cardinality + policy).hashCode();
    }
    return hash;
  }
}
