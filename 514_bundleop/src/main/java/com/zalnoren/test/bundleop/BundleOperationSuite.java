/*
 * Builds a named test suite from six methods of BundleOperationTest, listed from install through
 * start, restart, update and service factory to uninstall.
 */
package com.zalnoren.test.bundleop;

import com.zalnoren.tee.tfw.asrt.TestMethod;
import com.zalnoren.tee.tfw.asrt.TestSuite;

public class BundleOperationSuite extends TestSuite {
  public BundleOperationSuite() {
    super("BundleOperation tests", "Tests for the Bundle operation.");

    // Each identifier is the class name, '#', then the method name; the char '#' joins as text
    // because the left operand is already a String.
    add(new TestMethod(BundleOperationTest.class.getName() + '#'
        + "testInstallProjectBundles"));
    add(new TestMethod(BundleOperationTest.class.getName() + '#'
        + "testStartProjectBundles"));
    add(new TestMethod(BundleOperationTest.class.getName() + '#'
        + "testRestartProjectBundles"));
    add(new TestMethod(BundleOperationTest.class.getName() + '#'
        + "testUpdateProjectBundles"));
    add(new TestMethod(BundleOperationTest.class.getName() + '#'
        + "testServiceFactory"));
    add(new TestMethod(BundleOperationTest.class.getName() + '#'
        + "testUninstallProjectBundles"));
  }
}
