package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigIDImpl15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyArray9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a home device serialization. Restores the home device internal state from a stream.
 */
public class ExternalizableDevice16 implements Externalizable 
{
	/**
	 * Mask used to recognize absent fields.
	 */
	private static final int 
	MASK_EMPTY                = 0     ,
	MASK_USER_NAME            = 1     ,
	MASK_SPI_NAME             = 1 << 1,
	MASK_USER_VENDOR          = 1 << 2,
	MASK_SPI_VENDOR           = 1 << 3,
	MASK_USER_VERSION         = 1 << 4,
	MASK_SPI_VERSION          = 1 << 5,
	MASK_USER_TYPE            = 1 << 6,
	MASK_SPI_TYPE             = 1 << 7,
	MASK_USER_PROPERTIES      = 1 << 8,
	MASK_SPI_PROPERTIES       = 1 << 9,
	MASK_ADDING_PROPERTIES    = 1 << 10,
	MASK_PARENT_INITIAL_UID   = 1 << 11,
	MASK_CHILD_INITIAL_UIDS   = 1 << 12,
	MASK_CONFIGURATION_ID     = 1 << 13,
	MASK_DCO                  = 1 << 14,
	MASK_ERROR_CODE           = 1 << 15,
	MASK_ERROR_MESSAGE        = 1 << 16
	;
	
	/**
	 * The property manager used to read the device's property arrays.
	 */
	private HDMPropertyManager9 propertyManager;
	
	//entire device essential properties
	private String initialUID;
	private String adapterName;
	private boolean isAddedByUser;
	private long timestampAdded;
	
	//optional API properties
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
	
	//optional internal properties
	private String parentInitialUID; 
	private ArrayList childInitialUIDs; 
	private ConfigIDImpl15 configurationID; //Configuration id
	private HomeDeviceError16 error;
	
	//optional entire device's DCOs
	private ExternalizableDCO14[] dco;
	private ExternalizableDCOPool14 dcoPool;
	
	private ExternalizableDCOPropertyPool14 dcoPropertyPool;
	
	/**
	 * Creates instance of {@code ExternalizableDevice16}.
	 * @param propertyManager {@code HDMPropertyManager9} to be used.
	 * @param dcoPool {@code ExternalizableDCOPool14} to be used.
	 * @param dcoPropertyPool {@code ExternalizableDCOPropertyPool14} to be used.
	 */
	public ExternalizableDevice16(HDMPropertyManager9 propertyManager, ExternalizableDCOPool14 dcoPool, ExternalizableDCOPropertyPool14 dcoPropertyPool)
	{
		this.propertyManager = propertyManager;
		this.dcoPool = dcoPool;
		this.dcoPropertyPool = dcoPropertyPool;
	}
	
	//getters for entire device
	public String getInitialUID()                { return initialUID;        }
	public String getAdapterName()               { return adapterName;       }
	public boolean isAddedByUser()               { return isAddedByUser;     }
	public long getTimestampAdded()              { return timestampAdded;    }
	
	//getters for DD API properties
	public String getUserName()                  { return userName;           }
	public String getSpiName()                   { return spiName;            }
	public String getUserVendor()                { return userVendor;         }
	public String getSpiVendor()                 { return spiVendor;          }
	public String getUserVersion()               { return userVersion;        }
	public String getSpiVersion()                { return spiVersion;         }
	public String getUserType()                  { return userType;           }
	public String getSpiType()                   { return spiType;            }
	public HDMPropertyArray9 getUserProperties() { return userProperties;     }
	public HDMPropertyArray9 getSpiProperties()  { return spiProperties;      }
	public HashMap getAddingProperties()        { return addingProperties;  }
	
	//getters for internal API properties
	public String getParentInitialUID()                { return parentInitialUID;   }
	public ArrayList getChildInitialUIDs()            { return childInitialUIDs;   }
	public ConfigIDImpl15 getConfigurationID()     { return configurationID;    }
	public HomeDeviceError16 getError()                { return error;              }
	
	//getters for entire device's DCOs
	public ExternalizableDCO14[] getDCO()        { return dco;                }
	
	/**
	 * Writing is not supported by this version; nothing is written.
	 * @param os {@link OutputStream} ignored.
	 * @throws Exception
	 */
	@Override
	public void writeObject(OutputStream os) throws Exception {}
	
	/**
	 * Restores internal state of entire device with the bytes stored in the given {@code InputStream}.
	 * @param is {@link InputStream} which holds internal state bytes.
	 * @throws Exception
	 */
	@Override
	public void readObject(InputStream is) throws Exception 
	{
		//read essential; all strings are interned
		initialUID   = PDataStream.readUTF(is).intern();
		adapterName  = PDataStream.readUTF(is).intern();
		isAddedByUser = PDataStream.readBoolean(is);
		timestampAdded = PDataStream.readLong(is);
		
		// Each set bit marks one optional field that follows in the stream; a zero mask means the
		// essential fields are the whole record.
		int mask = PDataStream.readInt(is);
		
		//if only essential present
		if(mask == MASK_EMPTY) {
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
			configurationID = null;    
			error = null;
			dco = null;      
			return;
		}
		
		//read value as it exists or set null if absent		
		userName = (mask & MASK_USER_NAME) == 0 ? null : PDataStream.readUTF(is).intern();
		spiName = (mask & MASK_SPI_NAME) == 0 ? null : PDataStream.readUTF(is).intern();
		userVendor = (mask & MASK_USER_VENDOR) == 0 ? null : PDataStream.readUTF(is).intern();
		spiVendor = (mask & MASK_SPI_VENDOR) == 0 ? null : PDataStream.readUTF(is).intern();
		userVersion = (mask & MASK_USER_VERSION) == 0 ? null : PDataStream.readUTF(is).intern();
		spiVersion = (mask & MASK_SPI_VERSION) == 0 ? null : PDataStream.readUTF(is).intern();
		userType = (mask & MASK_USER_TYPE) == 0 ? null : PDataStream.readUTF(is).intern();
		spiType = (mask & MASK_SPI_TYPE) == 0 ? null : PDataStream.readUTF(is).intern();
		userProperties = (mask & MASK_USER_PROPERTIES) == 0 ? null : StorageUtility14.read_HomeDevicePropertyArray(propertyManager, is);			                  
		spiProperties = (mask & MASK_SPI_PROPERTIES) == 0 ? null : StorageUtility14.read_HomeDevicePropertyArray(propertyManager, is);	                   
		addingProperties = (mask & MASK_ADDING_PROPERTIES) == 0 ? null : StorageUtility14.read_String_Object(is);			                     
		parentInitialUID = (mask & MASK_PARENT_INITIAL_UID) == 0 ? null : PDataStream.readUTF(is).intern();
		childInitialUIDs = (mask & MASK_CHILD_INITIAL_UIDS) == 0 ? null : StorageUtility14.read_StringList(is);			                     
		// The configuration id is stored as a UTF name followed by an int version.
		configurationID = (mask & MASK_CONFIGURATION_ID) == 0 ? null : new ConfigIDImpl15(PDataStream.readUTF(is).intern(), PDataStream.readInt(is));
		
		//check if error is present in the stream
		if((mask & MASK_ERROR_CODE) == 0)
		{
			error = null;
		}
		else
		{
			// The error code is read before the message, and the message bit is only looked at
			// when the code bit is set.
			int errorCode = PDataStream.readInt(is);
			
			//set error message if present
			String errorMessage = (mask & MASK_ERROR_MESSAGE) == 0 ? null : PDataStream.readUTF(is).intern();
			error = new HomeDeviceError16(errorCode, errorMessage);
		}
		
		//read ExternalizableDCO
		if((mask & MASK_DCO) == 0) {
			dco = null;
		}
		else {
			// A size of zero gives an empty array, not null; the DCO bit alone separates "no DCOs"
			// from "zero DCOs".
			int size = PDataStream.readInt(is);
			dco = new ExternalizableDCO14[size];
			for (int i = 0; i < dco.length; i++) {
				// Every element comes from the shared pool passed to the constructor, and each
				// reads its own properties through the shared property pool.
				dco[i] = dcoPool.get();
				dco[i].readObject(is, dcoPropertyPool);
			}
		}
	}
}
