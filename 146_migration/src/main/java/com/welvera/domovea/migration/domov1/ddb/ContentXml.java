/*
 * Maps a Content element with a DataType attribute and repeated Data children, and hands those
 * children back either all at once or filtered by their device property id.
 */
package com.welvera.domovea.migration.domov1.ddb;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Content")
public class ContentXml { 

	@XmlAttribute(name="DataType")
	private String dataType;
	@XmlElement(name="Data")
	private List<ContentDataXml> data;
	
	public String getDataType() {
		return dataType;
	}
	
	/**
	 * With no Data elements JAXB leaves the field null, so a new empty list is returned; otherwise
	 * the list goes through ObjectUtils.clone.
	 */
	public List<ContentDataXml> getDatas() {
		if(data == null) {
			return new ArrayList<>();
		}
		
		return ObjectUtils.clone(data);
	}
	
	/**
	 * A linear scan keeps the entries whose getMeasureId equals measureId, in document order, and
	 * returns an empty list when none match or data is null.
	 */
	public List<ContentDataXml> getDatasByMeasureIdV1(int measureId) {
		List<ContentDataXml> list = new ArrayList<>();
		if(data != null) {
			for(ContentDataXml d : data) {
				if(d.getMeasureId() == measureId) {
					list.add(d);
				}
			}
		}
		
		return list;
	}

}
