package com.welvera.domovea.helper.service;

import com.welvera.domovea.devices.functional.CommonDeviceFunctional;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.List;

/**
 * Reads JSON descriptors from URLs into the service interfaces, and creates, removes and operates
 * on devices described by them.
 */
public interface JsonHelperService {

    /**
     * @param path File path to get url from
     * @return Url from the given file path
     */
    URL getFileUrlFromFilePath(String path);

    /**
     * @param url Url of the file list json descriptor to read
     * @return File list from given descriptor url
     * @throws IOException
     */
    FileList getFileListFromURL(URL url) throws IOException;

    /**
     * @param url Url of the test list json descriptor to read
     * @return Test list from given url
     * @throws IOException
     */
    Tests getTestsFromURL(URL url) throws IOException;

    /**
     * @param url Url of the house descriptor to read
     * @return House descriptor object descriptibed by the input url
     * @throws IOException
     */
    HouseDescriptor getHouseDescriptorFromURL(URL url) throws IOException;

    /**
     * @param url Url of the subscription descriptor
     * @return Subscription descriptor object descriptibed by the input url
     * @throws IOException
     */
    SubscriptionDescriptor getSubscriptionDescriptorFromURL(URL url) throws IOException;

    /**
     * @param url Url of the Measure descriptor
     * @return Measure descriptor object descriptibed by the input url
     * @throws IOException
     */
    MeasureDescriptor getMeasureDescriptorFromURL(URL url) throws IOException;

    /**
     * @param url Url of the Sequence Variable descriptor
     * @return Sequence Variable descriptor object descriptibed by the input url
     * @throws IOException
     */
    SequenceVariableDescriptor getSequenceVariableDescriptorFromURL(URL url) throws IOException;

    /**
     * @param url Url of the Sequence descriptor
     * @return Sequence descriptor object descriptibed by the input url
     * @throws IOException
     */
    SequenceDescriptor getSequenceDescriptorFromURL(URL url) throws IOException;

    /**
     * @param url Url of the Group descriptor
     * @return Group descriptor object descriptibed by the input url
     * @throws IOException
     */
    GroupDescriptor getGroupDescriptorFromURL(URL url) throws IOException;

    /**
     * @param url Url of the device descriptor to read
     * @return Device descriptor object descriptibed by the input url
     * @throws IOException
     */
    DeviceDescriptor getDeviceDescriptorFromURL(URL url) throws IOException;

    /**
     * Creates a common device representing the DeviceDescriptor
     *
     * @param descriptor device descriptor
     * @param path       path from which is get the descriptor
     * @return Device instance
     * @throws IOException
     */
    CommonDeviceFunctional createDevice(URL descriptor, String path) throws IOException;

    /**
     * Creates a common device representing the DeviceDescriptor
     *
     * @param descriptor     device descriptor
     * @param devicesUidPath path from which is get the descriptor
     * @param printer        writer to log processing
     * @return Device instance
     * @throws IOException
     */
    CommonDeviceFunctional createDevice(URL descriptor, String devicesUidPath, PrintWriter printer) throws IOException;

    /**
     * Removes all device with origin path containing the given tag
     *
     * @param devicesUidPath Origin path to match against
     * @return The list of removed devices
     */
    List<CommonDeviceFunctional> removeDevicesWithTag(String devicesUidPath);

    /**
     * Execute an operation on the given device
     *
     * @param operation operation to execute
     * @param device    device to operate onto
     * @return Value from operation execution
     * @throws Exception
     */
    Object callOperationOnDevice(Operation operation, CommonDeviceFunctional device) throws Exception;
}
