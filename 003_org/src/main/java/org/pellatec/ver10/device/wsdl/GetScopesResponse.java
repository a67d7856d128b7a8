/*
 * Reply element that carries a required list of Scope entries. The list is filled through the live
 * list the getter returns, because the class has no setter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.Scope;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"scopes"})
@XmlRootElement(name = "GetScopesResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetScopesResponse
{

	@XmlElement(name = "Scopes", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected List<Scope> scopes;

	// Creates an empty list on first call and keeps returning that same instance, so this never
	// returns null and additions are kept.
	public List<Scope> getScopes()
	{
		if (this.scopes == null)
		{
			this.scopes = new ArrayList<Scope>();
		}
		return this.scopes;
	}
}
