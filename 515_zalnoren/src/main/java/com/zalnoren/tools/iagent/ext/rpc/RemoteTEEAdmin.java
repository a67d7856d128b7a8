package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * Remote access to a TEE. Both methods are declared to return Object, so callers must cast to the
 * documented Object[], whose element 0 is a Boolean success flag. The options passed to execute
 * may be null.
 */
public interface RemoteTEEAdmin extends RemoteServiceIDProvider {

    /**
     * Sends a file to the TEE.
     * 
     * @param data
     *            the file contents
     * @param path
     *            the relative (to TEE "home") path of the file
     * @return Object[]
     *         <ul>
     *         <li>[0] success (Boolean) - true if the operation succeeded
     *         <li>[1] result - exit code (int)
     *         <li>[1] error (optional) - the error if one occurs while reading
     *         the stream
     *         </ul>
     */
    public Object sendFile(InputStream data, String path);

    /**
     * Executes a command on the TEE.
     * 
     * @param command
     *            the command/commands to execute
     * @param options
     *            the command options. If null, the command is executed with the
     *            current TEE environment
     * @return Object[]
     *         <ul>
     *         <li>[0] success (Boolean) - true if the operation succeeded
     *         <li>[1] result - exit code (int)
     *         <li>[1] error (optional) - the error if one occurs while reading
     *         the stream
     *         </ul>
     */
    public Object execute(String command, Dictionary options);
}
