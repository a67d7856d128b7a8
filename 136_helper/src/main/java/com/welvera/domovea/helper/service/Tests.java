package com.welvera.domovea.helper.service;

/**
 * A test suite: a reference, the tests to play, and sub paths to further test files.
 */
public interface Tests {

    /**
     * @return Tests description
     */
    String getDescription();

    /**
     * @return Tests reference
     */
    String getReference();

    /**
     * @return Test sub paths
     */
    String[] getTestSubPaths();

    /**
     * @return List of tests to play
     */
    Test[] getList();
}
