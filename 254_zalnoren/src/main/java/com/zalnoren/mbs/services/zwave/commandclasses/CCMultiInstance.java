package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command class multi instance
 * 
 */
@ProviderType
public interface CCMultiInstance extends ZWaveCommandClass {
    /** The command class mask */
    public static final int COMMAND_CLASS_MULTIINSTANCE = 0x60;

    /** The command mask */
    public static final int ENCAP = 0x06;

    /** The command mask */
    public static final int REPORT = 0x05;

    /** The command mask */
    public static final int GET = 0x04;

    /**
     * Encapsulate and send a command in multi instance v1 format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param cmd
     *            the command
     * @param messages
     *            the resulting messages to be sent
     * @throws IOException
     */
    public void encapsulateAndSendV1(int sourceEndPoint, int destinationEndPoint, int commandClass,
        byte[] cmd, ZWaveMessage[] messages) throws IOException;

    /**
     * Encapsulate, send command and wait for response in multi instance v1 format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param cmd
     *            the command
     * @param listener
     *            the response listener
     * @throws IOException
     */
    public void encapsulateSendAndListenV1(int sourceEndPoint, int destinationEndPoint, int commandClass,
        byte[] cmd, ResponseToFollowListener listener) throws IOException;

    /**
     * Checks for multi instance instances
     * 
     * @param commandClass
     *            The command class mask
     * @return the instances count or a negative number
     */
    public int getCachedClassInstances(int commandClass);

    /**
     * Gets multi instance instances
     * 
     * @param commandClass
     *            The command class mask
     * @return the instances count or a negative number
     * @throws IOException
     */
    public int getClassInstances(int commandClass) throws IOException;

    /**
     * Encapsulate and send a command in multi instance format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param cmd
     *            the command
     * @param messages
     *            the resulting messages to be sent
     * @throws IOException
     */
    public void encapsulateAndSend(int sourceEndPoint, int destinationEndPoint, int commandClass,
        byte[] cmd, ZWaveMessage[] messages) throws IOException;

    /**
     * Encapsulate, send command and wait for response in multi instance format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param cmd
     *            the command
     * @param listener
     *            the response listener
     * @throws IOException
     */
    public void encapsulateSendAndListen(int sourceEndPoint, int destinationEndPoint, int commandClass,
        byte[] cmd, ResponseToFollowListener listener) throws IOException;

    /**
     * Gets multi instance instances
     * 
     * @param commandClass
     *            The command class mask
     * @return the instances count or a negative number
     * @throws IOException
     */
    public int getClassInstancesV1(int commandClass) throws IOException;

    /**
     * Gets instance source
     * 
     * @param m
     *            the report
     * @return the source instance or a negative number
     * @throws IOException
     */
    public int getEncapCmdSourceInstance(ZWaveMessage m) throws IOException;

    /**
     * Gets all cached instances
     * 
     * @return the instances array or null
     */
    public int[] getAllCachedClassInstances();
}
