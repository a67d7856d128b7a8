/*
 * Binds a hardware element by Id and Name, together with its Product and Hardware2Program
 * children.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Hardware extends AbstractJAXBIdName {

	/**
	 * Both lists come from container elements, Products and Hardware2Programs, whose children are
	 * unwrapped straight into these fields.
	 */
	@XmlElementWrapper(name = "Products")
	@XmlElement(name = "Product")
	private List<Product> products;

	@XmlElementWrapper(name = "Hardware2Programs")
	@XmlElement(name = "Hardware2Program")
	private List<Hardware2Program> hardware2Programs;

	public List<Product> getProducts() {
		return ObjectUtils.clone(products);
	}

	public List<Hardware2Program> getHardware2Programs() {
		return ObjectUtils.clone(hardware2Programs);
	}

}
