/*
 * Holds one channel parameter's addressing data (object index, property ID, start index, bit
 * offset, container size), its numeric value and its flags, and moves them to and from a flat
 * string-keyed map. toMap and fromMap share the same keys, so a map written by one can be read
 * back by the other; visibility and display order are not in that map. mergeCatalogInParameter
 * overwrites the descriptive fields from another parameter but keeps this one's id, value and
 * size. Equality and hashing use the same eight fields and ignore the id.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ParameterImpl implements Parameter, Cloneable
{
	private Integer bitOffset;
	/**
	 * Fixed at construction; a clone shares it, and equals and hashCode ignore it, so two
	 * parameters with different ids can still be equal.
	 */
	private final Long id; //NOSONAR: we want the id to be instantiated for new parameter
	private String name;
	private Integer objectIndex;
	private Integer propertyID;
	private Integer startIndex;
	private Integer state;
	private BigDecimal value;
	private String nameRef;
	private Integer containerSize;
	/**
	 * Defaults to NONE; toMap calls toString on it, and fromMap restores NONE when the map lacks
	 * the key.
	 */
	private RestartType restartType = RestartType.NONE;
	private boolean mamc = false;
	private Integer size;
	private boolean isPrivate = false;
	/**
	 * Like displayOrder, kept only in memory: toMap does not write it, and only its setter and
	 * mergeCatalogInParameter change it.
	 */
	private boolean visibile = true;
	private Integer displayOrder = 0;

	public ParameterImpl()
	{
		// The upper 64 bits of a random UUID serve as the id; the long can be negative, and
		// getNodeName then renders it with a minus sign.
		this(UUID.randomUUID().getMostSignificantBits());
	}

	public ParameterImpl(final Long id)
	{
		this.id = id;
	}

	@Override
	public Integer getBitOffset()
	{
		return this.bitOffset;
	}

	@Override
	public void setBitOffset(final Integer bitOffset)
	{
		this.bitOffset = bitOffset;
	}

	@Override
	public Long getId()
	{
		return this.id;
	}

	@Override
	public Integer getObjectIndex()
	{
		return this.objectIndex;
	}

	@Override
	public void setObjectIndex(final Integer objectIndex)
	{
		this.objectIndex = objectIndex;
	}

	@Override
	public Integer getPropertyID()
	{
		return this.propertyID;
	}

	@Override
	public void setPropertyID(final Integer propertyID)
	{
		this.propertyID = propertyID;
	}

	@Override
	public Integer getStartIndex()
	{
		return this.startIndex;
	}

	@Override
	public void setStartIndex(final Integer startIndex)
	{
		this.startIndex = startIndex;
	}

	@Override
	public Integer getContainerSize()
	{
		return this.containerSize;
	}

	@Override
	public void setContainerSize(final Integer containerSize)
	{
		this.containerSize = containerSize;
	}

	@Override
	public Integer getState()
	{
		return this.state;
	}

	@Override
	public void setState(final Integer state)
	{
		this.state = state;
	}

	@Override
	public BigDecimal getValue()
	{
		return this.value;
	}

	@Override
	public void setValue(final BigDecimal value)
	{
		this.value = value;
	}

	/**
	 * Parses a base-10 integer string into big-endian two's-complement bytes with a sign bit, so
	 * "255" gives {0x00, 0xFF} and "-1" gives {0xFF}; a fraction or any other non-digit throws
	 * NumberFormatException.
	 */
	protected byte[] parseObject(final String valueToParse)
	{
		return new BigInteger(valueToParse, 10).toByteArray();
	}

	@Override
	public void setValue(final String value)
	{
		// Keeps the scale of the text, so "2.50" is stored as 2.50 and is not equal to a value set
		// from "2.5"; null throws NullPointerException and malformed text throws
		// NumberFormatException.
		this.value = new BigDecimal(value);
	}

	/**
	 * Must stay in step with equals: a field added to one comparison has to be added to the other.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(this.bitOffset, this.objectIndex, this.propertyID,
				this.startIndex, this.state, getName(), getNameRef(), this.value);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof ParameterImpl))
		{
			return false;
		}
		
		final ParameterImpl other = (ParameterImpl) obj;
		// All eight comparisons run even after a mismatch, and the result is true only if every
		// one held; the name fields go through their getters, so a subclass that overrides them
		// changes the comparison.
		boolean result = true;

		result &= Objects.equals(this.bitOffset, other.bitOffset);
		result &= Objects.equals(this.objectIndex, other.objectIndex);
		result &= Objects.equals(this.propertyID, other.propertyID);
		result &= Objects.equals(this.startIndex, other.startIndex);
		result &= Objects.equals(this.state, other.state);
		result &= Objects.equals(getName(), other.getName());
		result &= Objects.equals(getNameRef(), other.getNameRef());
		// BigDecimal equality is scale-sensitive, so parameters holding 2.5 and 2.50 are not
		// equal.
		result &= Objects.equals(this.value, other.value);
		return result;
	}

	@Override
	public String getStringValue()
	{
		return this.value == null ? null : this.value.toString();
	}

	@Override
	public String getNameRef()
	{
		return this.nameRef;
	}

	@Override
	public void setNameRef(final String nameRef)
	{
		this.nameRef = nameRef;
	}

	@Override
	public Map<String, Object> toMap()
	{
		final Map<String, Object> attributesMap = new HashMap<>();
		attributesMap.put("name", this.name);
		attributesMap.put("bitOffset", this.bitOffset);
		attributesMap.put("objectIndex", this.objectIndex);
		// The key spellings propertyId and parameterContainerSize must match what fromMap reads.
		attributesMap.put("propertyId", this.propertyID);
		attributesMap.put("startIndex", this.startIndex);
		attributesMap.put("state", this.state);
		attributesMap.put("nameRef", this.nameRef);
		attributesMap.put("parameterContainerSize", this.containerSize);
		// The value is written as text only when set, so a null value leaves the key absent;
		// BigDecimal.toString may use exponent form such as 1E+3, which the BigDecimal parse in
		// fromMap accepts.
		if (this.value != null)
		{
			attributesMap.put("value", this.value.toString());
		}

		//restartType
		attributesMap.put("restartType", this.restartType.toString());

		//mamc
		attributesMap.put("mamc", this.mamc);

		//size
		attributesMap.put("size", this.size);

		//isPrivate
		attributesMap.put("isPrivate", this.isPrivate);

		return attributesMap;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException
	{
		// Each cast throws ClassCastException if the map holds another type under the key; an
		// absent key sets the field to null.
		this.setName((String) properties.get("name"));
		this.setBitOffset((Integer) properties.get("bitOffset"));
		this.setObjectIndex((Integer) properties.get("objectIndex"));
		this.setPropertyID((Integer) properties.get("propertyId"));
		this.setStartIndex((Integer) properties.get("startIndex"));
		this.setState((Integer) properties.get("state"));
		this.setNameRef((String) properties.get("nameRef"));
		this.setContainerSize((Integer) properties.get("parameterContainerSize"));

		// Unlike the other fields, a missing value key leaves the current value untouched rather
		// than clearing it.
		if (properties.get("value") != null)
		{
			this.setValue(new BigDecimal((String) properties.get("value")));
		}

		//size
		this.setSize((Integer) properties.get("size"));

		// A missing restartType falls back to NONE, and a name that is not an enum constant makes
		// valueOf throw IllegalArgumentException; mamc and isPrivate below likewise default to
		// false when absent.
		if ((String) properties.get("restartType") != null)
		{
			this.setRestartType(RestartType.valueOf((String) properties.get("restartType")));
		}
		else
		{
			this.setRestartType(RestartType.NONE);
		}

		//mamc
		if ((Boolean) properties.get("mamc") != null)
		{
			this.setMamc((Boolean) properties.get("mamc"));
		}
		else
		{
			this.setMamc(false);
		}

		//private
		if ((Boolean) properties.get("isPrivate") != null)
		{
			this.setPrivate((Boolean) properties.get("isPrivate"));
		}
		else
		{
			this.setPrivate(false);
		}
	}

	public String getConfigurable()
	{
		return "Parameters";
	}

	public String getNodeName()
	{
		return this.id.toString();
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(final String name)
	{
		this.name = name;
	}

	@Override
	public void mergeCatalogInParameter(final Parameter value)
	{
		// Copies every descriptive field but leaves id, value and size as they are, so a parameter
		// keeps its identity and stored value when catalog data is merged in.
		this.bitOffset = value.getBitOffset();
		this.name = value.getName();
		this.nameRef = value.getNameRef();
		this.objectIndex = value.getObjectIndex();
		this.propertyID = value.getPropertyID();
		this.startIndex = value.getStartIndex();
		this.state = value.getState();
		this.containerSize = value.getContainerSize();
		this.restartType = value.getRestartType();
		this.mamc = value.isMamc();
		this.isPrivate = value.isPrivate();
		this.visibile = value.isVisibile();
		this.displayOrder = value.getDisplayOrder();
	}
	
	@Override
	public Parameter clone() throws CloneNotSupportedException
	{
		// Object.clone makes a shallow field copy, so the clone has the same id and equals the
		// original; it shares the same BigDecimal and enum instances, which are immutable.
		return (ParameterImpl)super.clone();
	}

	@Override
	public RestartType getRestartType()
	{
		return this.restartType;
	}

	@Override
	public void setRestartType(final RestartType restartType)
	{
		this.restartType = restartType;
	}

	@Override
	public void setMamc(final boolean isMamc)
	{
		this.mamc = isMamc;
	}

	@Override
	public boolean isMamc()
	{
		return this.mamc;
	}

	@Override
	public Integer getSize()
	{
		return this.size;
	}

	@Override
	public void setSize(final Integer size)
	{
		this.size = size;
	}

	@Override
	public void setPrivate(final boolean isPrivate)
	{
		this.isPrivate = isPrivate;
	}

	@Override
	public boolean isPrivate()
	{
		return this.isPrivate;
	}

	@Override
	public boolean isVisibile()
	{
		return this.visibile;
	}

	@Override
	public void setVisibile(final boolean visibile)
	{
		this.visibile = visibile;		
	}

	@Override
	public void setDisplayOrder(final int displayOrder)
	{
		this.displayOrder = displayOrder;		
	}

	@Override
	public int getDisplayOrder()
	{
		// The field starts at 0 and is only ever set from int values, so unboxing it here never
		// meets null.
		return this.displayOrder;
	}
}
