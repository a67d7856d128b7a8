/*
 * Common base for measure data that reads its id and dT values from XML attributes, not child
 * elements, and returns them unchanged.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import javax.xml.bind.annotation.XmlAttribute;

public class BaseDataV1 implements DataV1 {

	@XmlAttribute(name="id")
	private int id;

	@XmlAttribute(name="dT")
	private String dataType;

	@Override
	@CoverageIgnore(reason="trivial")
	public int getId() {
		return id;
	}

	@Override
	@CoverageIgnore(reason="trivial")
	public String getDataType() {
		return dataType;
	}
}
