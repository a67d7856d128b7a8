/*
 * Wraps one token string so JAX-RS can marshal it as an accesstoken element with a required token
 * child.
 */
package com.hg.osgi.fwk.cloud.accesstoken.rest.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "accesstoken")
@XmlType(name = "accesstoken")
public class TokenDTO {
	private String token;
	
	/**
	 * JAXB needs this no-arg constructor to create instances, and it leaves token null.
	 */
	public TokenDTO() {
		/* only for marshalling */
	}

	public TokenDTO(String token) {
		this();
		this.token = token;
	}
	
	@XmlElement(name = "token", required = true)
	public String getToken() {
		return token;
	}
}
