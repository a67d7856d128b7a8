/*
 * Base for provisioning information items: each subclass passes one of the codes below to the
 * constructor, and getType reports it back; codes 0 to 3 and 50 to 55 are defined here.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

@Version("1.0.0")
public class InformationType {
  public final static int PRODUCT_TYPE = 0;
  public final static int PRODUCT_ID = 1;
  public final static int MAX_INCLUSION_REQUEST_INTERVAL = 2;
  public final static int UUID16 = 3;
  public final static int NAME = 50;
  public final static int LOCATION = 51;
  public final static int SMART_START_INCLUSION_SETTING = 52;
  public final static int ADVANCED_JOINING = 53;
  public final static int BOOTSTRAPPING_MODE = 54;
  public final static int NETWORK_STATUS = 55;

  private final int type;

  public InformationType(int type) {
    this.type = type;
  }

  public InformationType(int type, Map<String,String> data) {
    this.type = type;
  }

  /**
   * Final, so a subclass cannot override what it reports; the code is fixed once by the
   * constructor call.
   */
  public final int getType() {
    return type;
  }
}
