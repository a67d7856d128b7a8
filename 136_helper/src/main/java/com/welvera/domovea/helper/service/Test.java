package com.welvera.domovea.helper.service;

import java.util.Map;

/**
 * One test step: an optional KNX write or device operation, followed by verifications. The flags
 * that decide how the outcome is read can invert a result. The timeout, pause and delay values are
 * strings.
 */
public interface Test {

    /**
     * @return Type of the test
     */
    String getType();

    /**
     * @return Parameters of the test as key/value pairs
     */
    Map<String, String> getParameters();

    /**
     * @return Breakpoint of the test
     */
    String getBreakpoint();

    /**
     * @return Comment on the test
     */
    String getComment();

    /**
     * @return Description of the test
     */
    String getDescription();

    /**
     * @return Timeout to synchronize with test execution
     */
    String getTimeout();

    /**
     * @return Pause to apply
     */
    String getPause();

    /**
     * @return Delay for the test to start
     */
    String getDelay();

    /**
     * @return Knx write description ((group address, type, value) tuple)
     */
    KnxWriteDescriptor getKnxWriteDescriptor();

    /**
     * @return Operation to execute on a device
     */
    Operation getOperation();


    /**
     * @return Verifications to be checked onto
     */
    Verification[] getVerifications();

    /**
     * @return Indicates if the test is expecting an exception
     */
    boolean isExpectingException();

    /**
     * @return Indicates if the test result should be ignored
     */
    boolean isResultIgnored();

    /**
     * @return Indicates if the verification has to be considered as a warning
     */
    boolean isWarning();

    /**
     * @return Indicates if an abort is requested on error
     */
    boolean isAbortRequestedIfError();

    /**
     * @return Indicates if a test error is considered OK
     */
    boolean isOkWhenTestError();

    /**
     * @return Indicates if a successful test is considered an error
     */
    boolean isErrorWhenTestOk();
}
