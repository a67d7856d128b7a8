/*
 * Writes one device record to a binary stream and reads it back, holding the record in plain
 * fields that set() or readObject() fill and the getters return. The stream starts with four
 * values that are always present: two strings, a boolean and one long. An int mask from getMask()
 * follows, marking each non-null optional field with one bit, and then only the marked fields
 * appear in ascending bit order. readObject walks the same layout and nulls every unmarked field.
 * Component entries are borrowed from dcoPool when read and handed back to it when written, and
 * their properties pass through dcoPropertyPool.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyArray9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility9;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * This class represents externalizable home device.
 *
 */
public class ExternalizableDevice11 implements Externalizable {

  /**
   * One bit per optional field, in the exact order the fields appear in the stream; 0 means none
   * is present. Adding a field needs a free bit and the same placement in getMask, writeObject and
   * readObject, otherwise all following fields would be decoded from the wrong position.
   */
  private static final int MASK_EMPTY = 0;
  private static final int MASK_USER_NAME = 0x000001;
  private static final int MASK_SPI_NAME = 0x000002;
  private static final int MASK_USER_VENDOR = 0x000004;
  private static final int MASK_SPI_VENDOR = 0x000008;
  private static final int MASK_USER_VERSION = 0x000010;
  private static final int MASK_SPI_VERSION = 0x000020;
  private static final int MASK_USER_TYPE = 0x000040;
  private static final int MASK_SPI_TYPE = 0x000080;
  private static final int MASK_USER_PROPERTIES = 0x000100;
  private static final int MASK_SPI_PROPERTIES = 0x000200;
  private static final int MASK_ADDING_PROPERTIES = 0x000400;
  private static final int MASK_PARENT_INITIAL_UID = 0x000800;
  private static final int MASK_CHILD_INITIAL_UIDS = 0x001000;
  private static final int MASK_CONFIGURATION_GROUP = 0x002000;
  private static final int MASK_DCO = 0x004000;

  /**
   * Needed only while reading, to rebuild the two property arrays.
   */
  private HDMPropertyManager9 propertyManager;

  private String initialUID;
  private String adapterName;
  private boolean isAddedByUser;
  private long timestampAdded;

  private String userName;
  private String spiName;
  private String userVendor;
  private String spiVendor;
  private String userVersion;
  private String spiVersion;
  private String userType;
  private String spiType;

  private HDMPropertyArray9 userProperties;
  private HDMPropertyArray9 spiProperties;
  private HashMap addingProperties;

  private String parentInitialUID;
  private ArrayList childInitialUIDs;

  private String configurationGroup;

  /**
   * Entries come from dcoPool during readObject and are released back to it during writeObject,
   * one by one, right after each is written.
   */
  private ExternalizableDCO9[] dco;
  private ExternalizableDCOPool9 dcoPool;
  private ExternalizableDCOPropertyPool9 dcoPropertyPool;

  /**
   * Creates a device.
   *
   * @param propertyManager  the property manager
   * @param dcoPool  the pool of device components
   * @param dcoPropertyPool  the pool of device component properties
   */
  public ExternalizableDevice11(HDMPropertyManager9 propertyManager, ExternalizableDCOPool9 dcoPool, ExternalizableDCOPropertyPool9 dcoPropertyPool) {
    // The manager and pools are kept for all later reads and writes; data fields stay null, false
    // or 0 until set() or readObject() assigns them.
    this.propertyManager = propertyManager;
    this.dcoPool = dcoPool;
    this.dcoPropertyPool = dcoPropertyPool;
  }

  /**
   * Sets the data.
   *
   * @param initialUID initialUID
   * @param adapterName adapterName
   * @param isAddedByUser isAddedByUser
   * @param timestampAdded timestampAdded
   * @param userName userName
   * @param spiName spiName
   * @param userVendor userVendor
   * @param spiVendor spiVendor
   * @param userVersion userVersion
   * @param spiVersion spiVersion
   * @param userType userType
   * @param spiType spiType
   * @param userProperties userProperties
   * @param spiProperties spiProperties
   * @param addingProperties addingProperties
   * @param parentInitialUID parentInitialUID
   * @param childInitialUIDs childInitialUIDs
   * @param configurationGroup configurationGroup
   * @param dco dco
   */
  public void set(
      String initialUID,
      String adapterName,
      boolean isAddedByUser,
      long timestampAdded,
      String userName,
      String spiName,
      String userVendor,
      String spiVendor,
      String userVersion,
      String spiVersion,
      String userType,
      String spiType,
      HDMPropertyArray9 userProperties,
      HDMPropertyArray9 spiProperties,
      HashMap addingProperties,
      String parentInitialUID,
      ArrayList childInitialUIDs,
      String configurationGroup,
      ExternalizableDCO9[] dco) {
    // Arguments are stored by reference, not copied, so changes made to the list, map, arrays or
    // component entries before writeObject are what gets written. A null optional argument leaves
    // its bit clear, so that field is omitted from the stream.
    this.initialUID = initialUID;
    this.adapterName = adapterName;
    this.isAddedByUser = isAddedByUser;
    this.timestampAdded = timestampAdded;
    this.userName = userName;
    this.spiName = spiName;
    this.userVendor = userVendor;
    this.spiVendor = spiVendor;
    this.userVersion = userVersion;
    this.spiVersion = spiVersion;
    this.userType = userType;
    this.spiType = spiType;
    this.userProperties = userProperties;
    this.spiProperties = spiProperties;
    this.addingProperties = addingProperties;
    this.parentInitialUID = parentInitialUID;
    this.childInitialUIDs = childInitialUIDs;
    this.configurationGroup = configurationGroup;
    this.dco = dco;
  }

  /**
   * A bit is set purely on non-null, so an empty value still counts as present. Example: spiName
   * and configurationGroup set and all others null give 0x000002 | 0x002000 = 0x002002, which is
   * 8194.
   */
  private int getMask() {
    int mask = MASK_EMPTY;

    if (userName != null) {
      mask |= MASK_USER_NAME;
    }
    if (spiName != null) {
      mask |= MASK_SPI_NAME;
    }
    if (userVendor != null) {
      mask |= MASK_USER_VENDOR;
    }
    if (spiVendor != null) {
      mask |= MASK_SPI_VENDOR;
    }
    if (userVersion != null) {
      mask |= MASK_USER_VERSION;
    }
    if (spiVersion != null) {
      mask |= MASK_SPI_VERSION;
    }
    if (userType != null) {
      mask |= MASK_USER_TYPE;
    }
    if (spiType != null) {
      mask |= MASK_SPI_TYPE;
    }
    if (userProperties != null) {
      mask |= MASK_USER_PROPERTIES;
    }
    if (spiProperties != null) {
      mask |= MASK_SPI_PROPERTIES;
    }
    if (addingProperties != null) {
      mask |= MASK_ADDING_PROPERTIES;
    }
    if (parentInitialUID != null) {
      mask |= MASK_PARENT_INITIAL_UID;
    }
    if (childInitialUIDs != null) {
      mask |= MASK_CHILD_INITIAL_UIDS;
    }
    if (configurationGroup != null) {
      mask |= MASK_CONFIGURATION_GROUP;
    }
    if (dco != null) {
      mask |= MASK_DCO;
    }

    return mask;
  }

  /**
   * Returns the initialUID.
   *
   * @return the initialUID
   */
  public String getInitialUID() {
    return initialUID;
  }

  /**
   * Returns the adapterName.
   *
   * @return the adapterName
   */
  public String getAdapterName() {
    return adapterName;
  }

  /**
   * Returns the isAddedByUser.
   *
   * @return the isAddedByUser
   */
  public boolean isAddedByUser() {
    return isAddedByUser;
  }

  /**
   * Returns the timestampAdded.
   *
   * @return the timestampAdded
   */
  public long getTimestampAdded() {
    return timestampAdded;
  }

  /**
   * Returns the userName.
   *
   * @return the userName
   */
  public String getUserName() {
    return userName;
  }

  /**
   * Returns the spiName.
   *
   * @return the spiName
   */
  public String getSpiName() {
    return spiName;
  }

  /**
   * Returns the userVendor.
   *
   * @return the userVendor
   */
  public String getUserVendor() {
    return userVendor;
  }

  /**
   * Returns the spiVendor.
   *
   * @return the spiVendor
   */
  public String getSpiVendor() {
    return spiVendor;
  }

  /**
   * Returns the userVersion.
   *
   * @return the userVersion
   */
  public String getUserVersion() {
    return userVersion;
  }

  /**
   * Returns the spiVersion.
   *
   * @return the spiVersion
   */
  public String getSpiVersion() {
    return spiVersion;
  }

  /**
   * Returns the userType.
   *
   * @return the userType
   */
  public String getUserType() {
    return userType;
  }

  /**
   * Returns the spiType.
   *
   * @return the spiType
   */
  public String getSpiType() {
    return spiType;
  }

  /**
   * Returns the userProperties.
   *
   * @return the userProperties
   */
  public HDMPropertyArray9 getUserProperties() {
    return userProperties;
  }

  /**
   * Returns the spiProperties.
   *
   * @return the spiProperties
   */
  public HDMPropertyArray9 getSpiProperties() {
    return spiProperties;
  }

  /**
   * Returns the addingProperties.
   *
   * @return the addingProperties
   */
  public HashMap getAddingProperties() {
    return addingProperties;
  }

  /**
   * Returns the parentInitialUID.
   *
   * @return the parentInitialUID
   */
  public String getParentInitialUID() {
    return parentInitialUID;
  }

  /**
   * Returns the childInitialUIDs.
   *
   * @return the childInitialUIDs
   */
  public ArrayList getChildInitialUIDs() {
    return childInitialUIDs;
  }

  /**
   * Returns the configurationGroup.
   *
   * @return the configurationGroup
   */
  public String getConfigurationGroup() {
    return configurationGroup;
  }

  /**
   * Returns the dco.
   *
   * @return the dco
   */
  public ExternalizableDCO9[] getDCO() {
    return dco;
  }

  /**
   * {@inheritDoc}
   */
  public void writeObject(OutputStream os) throws Exception {
    // These four values carry no mask bit and are always written first, which lets readObject read
    // them unconditionally before it reads the mask.
    PDataStream.writeUTF(initialUID, os);
    PDataStream.writeUTF(adapterName, os);
    PDataStream.writeBoolean(isAddedByUser, os);
    // time
    PDataStream.writeLong(timestampAdded, os);

    // int optional mask
    int mask = getMask();
    // The reader needs the mask before any optional bytes. With mask 8194, the next values are
    // spiName and then configurationGroup, and nothing more.
    PDataStream.writeInt(mask, os);

    if (mask== MASK_EMPTY) {
      //all mandatory fields were written - no optional ones exist
      return;
    }

    if ((mask & MASK_USER_NAME) == MASK_USER_NAME) {
      PDataStream.writeUTF(userName, os);
    }
    if ((mask & MASK_SPI_NAME) == MASK_SPI_NAME) {
      PDataStream.writeUTF(spiName, os);
    }
    if ((mask & MASK_USER_VENDOR) == MASK_USER_VENDOR) {
      PDataStream.writeUTF(userVendor, os);
    }
    if ((mask & MASK_SPI_VENDOR) == MASK_SPI_VENDOR) {
      PDataStream.writeUTF(spiVendor, os);
    }
    if ((mask & MASK_USER_VERSION) == MASK_USER_VERSION) {
      PDataStream.writeUTF(userVersion, os);
    }
    if ((mask & MASK_SPI_VERSION) == MASK_SPI_VERSION) {
      PDataStream.writeUTF(spiVersion, os);
    }
    if ((mask & MASK_USER_TYPE) == MASK_USER_TYPE) {
      PDataStream.writeUTF(userType, os);
    }
    if ((mask & MASK_SPI_TYPE) == MASK_SPI_TYPE) {
      PDataStream.writeUTF(spiType, os);
    }
    if ((mask & MASK_USER_PROPERTIES) == MASK_USER_PROPERTIES) {
      StorageUtility9.write_HomeDevicePropertyArray(userProperties, os);
    }
    if ((mask & MASK_SPI_PROPERTIES) == MASK_SPI_PROPERTIES) {
      StorageUtility9.write_HomeDevicePropertyArray(spiProperties, os);
    }
    if ((mask & MASK_ADDING_PROPERTIES) == MASK_ADDING_PROPERTIES) {
      // The map is written with initialUID and fixed extra arguments, while the read side uses
      // read_String_Object with the stream alone.
      StorageUtility9.write_String_Object_NotNull(addingProperties, os, 3, initialUID, null, null);
    }
    if ((mask & MASK_PARENT_INITIAL_UID) == MASK_PARENT_INITIAL_UID) {
      PDataStream.writeUTF(parentInitialUID, os);
    }
    if ((mask & MASK_CHILD_INITIAL_UIDS) == MASK_CHILD_INITIAL_UIDS) {
      StorageUtility9.write_StringList(childInitialUIDs, os);
    }
    if ((mask & MASK_CONFIGURATION_GROUP) == MASK_CONFIGURATION_GROUP) {
      PDataStream.writeUTF(configurationGroup, os);
    }
    if ((mask & MASK_DCO) == MASK_DCO) {
      // The length goes first so readObject can allocate the array. Each component is released to
      // dcoPool immediately after being written, so writing gives back the components that set()
      // supplied.
      PDataStream.writeInt(dco.length, os);
      for (int i = 0; i < dco.length; i++) {
        dco[i].writeObject(os, initialUID, dcoPropertyPool);
        dcoPool.release(dco[i]);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void readObject(InputStream is) throws Exception {
    // Interning makes equal strings from many records share one instance.
    initialUID = PDataStream.readUTF(is).intern();
    adapterName = PDataStream.readUTF(is).intern();
    isAddedByUser = PDataStream.readBoolean(is);
    // time
    timestampAdded = PDataStream.readLong(is);

    // mask
    int mask = PDataStream.readInt(is);
    // All optional fields are cleared here because the instance may be reused and still hold
    // values from an earlier set() or readObject(); skipping this would leave that data visible
    // through the getters.
    if (mask == MASK_EMPTY) {
      //all mandatory fields were read - no optional ones exist
      userName = null;
      spiName = null;
      userVendor = null;
      spiVendor = null;
      userVersion = null;
      spiVersion = null;
      userType = null;
      spiType = null;
      userProperties = null;
      spiProperties = null;
      addingProperties = null;
      parentInitialUID = null;
      childInitialUIDs = null;
      configurationGroup = null;
      dco = null;
      return;
    }

    // A field is read only when its bit is set, following the bit order used by writeObject; a
    // clear bit reads nothing and yields null.
    userName = ((mask & MASK_USER_NAME) == 0) ? null :
      PDataStream.readUTF(is).intern();
    spiName = ((mask & MASK_SPI_NAME) == 0) ? null :
      PDataStream.readUTF(is).intern();
    userVendor = ((mask & MASK_USER_VENDOR) == 0) ? null :
      PDataStream.readUTF(is).intern();
    spiVendor = ((mask & MASK_SPI_VENDOR) == 0) ? null :
      PDataStream.readUTF(is).intern();
    userVersion = ((mask & MASK_USER_VERSION) == 0) ? null :
      PDataStream.readUTF(is).intern();
    spiVersion = ((mask & MASK_SPI_VERSION) == 0) ? null :
      PDataStream.readUTF(is).intern();
    userType = ((mask & MASK_USER_TYPE) == 0) ? null :
      PDataStream.readUTF(is).intern();
    spiType = ((mask & MASK_SPI_TYPE) == 0) ? null :
      PDataStream.readUTF(is).intern();

    // The property arrays are rebuilt through propertyManager.
    userProperties = ((mask & MASK_USER_PROPERTIES) == 0) ? null :
      StorageUtility9.read_HomeDevicePropertyArray(propertyManager, is);
    spiProperties = ((mask & MASK_SPI_PROPERTIES) == 0) ? null :
      StorageUtility9.read_HomeDevicePropertyArray(propertyManager, is);

    // Read with the stream only, with no initialUID or extra arguments as on the write side.
    addingProperties = ((mask & MASK_ADDING_PROPERTIES) == 0) ? null :
      StorageUtility9.read_String_Object(is);

    parentInitialUID = ((mask & MASK_PARENT_INITIAL_UID) == 0) ? null :
      PDataStream.readUTF(is).intern();
    // The list from read_StringList is not interned here, unlike the single strings.
    childInitialUIDs = ((mask & MASK_CHILD_INITIAL_UIDS) == 0) ? null :
      StorageUtility9.read_StringList(is);
    configurationGroup = ((mask & MASK_CONFIGURATION_GROUP) == 0) ? null :
      PDataStream.readUTF(is).intern();
    if ((mask & MASK_DCO) == 0) {
      dco = null;
    } else {
      // The array length comes from the stream; a negative value makes Java throw
      // NegativeArraySizeException. A length of 0 yields an empty, non-null array, so MASK_DCO is
      // set on the next write. Each slot is filled with a pooled entry that then reads its own
      // data using dcoPropertyPool.
      dco = new ExternalizableDCO9[PDataStream.readInt(is)];
      for (int i = 0; i < dco.length; i++) {
        dco[i] = dcoPool.get();
        dco[i].readObject(is, dcoPropertyPool);
      }
    }
  }

}
