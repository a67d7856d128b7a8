/*
 * Holds a test suite read from JSON: description and reference text, which read as empty strings
 * when absent, an array of test sub-paths and the list of tests. The array getters return shallow
 * copies, or null when the field is absent.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.Test;
import com.welvera.domovea.helper.service.Tests;

/**
 * Json object to retrieve the tests description
 */
public class JSONTests implements Tests {
	@Expose private String description;
	@Expose private String reference;
	@Expose private String[] testSubPaths;
	@Expose private JSONTest[] tests;

	@Override
	public String getDescription() {
		return description == null ? "" : description;
	}

	@Override
	public String getReference() {
		return reference == null ? "" : reference;
	}

	@Override
	public String[] getTestSubPaths() {
		return testSubPaths == null ? null : testSubPaths.clone();
	}

	@Override
	public Test[] getList() { return tests == null ? null : tests.clone(); }
}
