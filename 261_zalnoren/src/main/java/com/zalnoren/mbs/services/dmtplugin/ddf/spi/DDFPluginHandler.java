package com.zalnoren.mbs.services.dmtplugin.ddf.spi;

import java.util.Map;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;

/**
 * This interface will be used by an external actor in order to specify how various operations will be processed by the
 * managed object. All operations will be directed to the root node of the plug-in.
 */
public interface DDFPluginHandler {

	/**
	 * The pattern of the uri, needed for registration of this handler. This must be registered as a service property with
	 * the name "node.pattern". The uri pattern used here has the following format: <br/>
	 * &lt;intermediate_node_path&gt;/&lt;nodeName&gt;/&lt;child_path_pattern&gt;. <br/>
	 * Where: <br/>
	 * <br/>
	 * - &lt;intermediate_node_path&gt; - the uri of the intermediate node this handler will process; <br/>
	 * <br/>
	 * - &lt;nodeName&gt; - this is the name of the intermediate node this handler will process; <br/>
	 * <br/>
	 * - &lt;child_path_pattern&gt; - this is the after the intermediate node. This may be an asterisk ('*') in order to
	 * process all paths that include the given intermediate node. Or this may represents additional intermediate node(s)
	 * and a leaf node. For example if the intermediate node is "Parent/Intermediate_1/DataLeaf" the child path pattern may
	 * be one of the following: "IntermediateChild_2", "IntermediateChild_2/*" or "IntermediateChild_2/DataLeaf". <br/>
	 * <br/>
	 * Some examples:<br/>
	 * <br/>
	 * 1. intermediate node path = /TestPlugin/FirstIntermediate/*<br/>
	 * requests recognized: <br/>
	 * <br/>
	 * /TestPlugin/FirstIntermediate/SecondInternmediate <br/>
	 * /TestPlugin/FirstIntermediate/DataLeaf <br/>
	 * /TestPlugin/FirstIntermediate/SecondInternmediate/DataLeaf : <br/>
	 * <br/>
	 * For the last example the second intermediate node will be created recursively anyway.<br/>
	 * <br/>
	 * 2. intermediate node path = /TestPlugin/FirstIntermediate/SecondIntermediate<br/>
	 * requests recognized: <br/>
	 * <br/>
	 * /TestPlugin/FirstIntermediate/SecondIntermediate/*<br/>
	 * /TestPlugin/FirstIntermediate/SecondIntermediate/DataLeaf<br/>
	 * /TestPlugin/FirstIntermediate/SecondIntermediate/Nested/DataLeaf <br/>
	 * <br/>
	 * 3. intermediate node path = /TestPlugin/FirstIntermediate/*<br/>
	 * requests recognized: <br/>
	 * <br/>
	 * /TestPlugin/FirstIntermediate/SecondIntermediate <br/>
	 * /TestPlugin/FirstIntermediate/DataLeaf<br/>
	 * /TestPlugin/FirstIntermediate/SecondIntermediate/* <br/>
	 * /TestPlugin/FirstIntermediate/SecondInt/ InnerInt/DataLeaf <br/>
	 * <br/>
	 * Same pattern can be used for several handlers. It is not allowed to use intermediate node nodePath (without the
	 * nodeName) for several handlers at the same time. <br/>
	 * <br/>
	 * For example the following listing is not valid as both "Child_2" and any leaf(s) within this node will be passed
	 * only to the first handler. All other handlers which registered with such a node pattern will not receive such
	 * requests.<br/>
	 * 
	 * <pre>
	 * 	Handler_1 - nodePattern=Nested
	 * 	Handler_2 - nodePattern=Nested/Child_1/*
	 *  Handler_3 - nodePattern=Nested/Child_2
	 *  Handler_4 - nodePattern=Nested/Child_2/*
	 * </pre>
	 * 
	 * This plug-in should cover only and all paths from the MO tree that include the given intermediate node nodePath.
	 * While the "nodePattern" used for the different handlers must point to several different nodes this must be found
	 * before "Nested" node of the plug-in.
	 */
	String PROP_NODE_PATTERN = "node.pattern";

	/**
	 * Operation codes are declared as byte, yet handleRequest takes the operation as an int, so
	 * any of these widens without a cast; the values must stay distinct because a handler tells
	 * operations apart only by this code.
	 */
	byte OPERATION_GET_NODE_VALUE = 1;
	byte OPERATION_CREATE_INTERIOR_NODE = 2;
	byte OPERATION_CREATE_LEAF_NODE = 3;
	byte OPERATION_SET_NODE_VALUE = 4;
	byte OPERATION_DELETE_NODE = 5;
	byte OPERATION_EXECUTE = 6;

	/**
	 * Keys of the args map passed to handleRequest; a handler looks them up by these exact
	 * strings, so renaming one breaks every caller and handler that shares it.
	 */
	String ARG_DATA = "data";
	/**
	 * Correlator key for the args map; operations that need it expect it under this exact name.
	 */
	String ARG_CORRELATOR = "correlator";
	/**
	 * Session key for the args map; handlers reading it rely on the same literal string.
	 */
	String ARG_SESSION = "session";

	/*
	 * Handles the requested operation. To make processing of several operations simpler some parameters may come as
	 * null. Some operations do not need parameters - in such situation these will come with null values. Each of the
	 * possible operations will be specified by finite set of byte constants that begin with "OPERATION". For some of the
	 * operations specific parameters ("correlator", "data" and "session") must be mandatory. These parameters will be
	 * passed as arguments map and the parameter names will begin with prefix "ARG".
	 * 
	 * @param nodePath absolute path from the MO tree, without the pattern part. ".../Root" is used in this case for the
	 *            root node.
	 * @param operationCode the specific operation to be handled. This can be one of the following: <br/>
	 *            - OPERATION_GET_NODE_VALUE : The value of the specified node should be read and returned. - The result
	 *            should be DmtData object that corresponds to the given nodePath and the value of the specified node.
	 * 
	 *            <br/>
	 *            - OPERATION_CREATE_INTERIOR_NODE : The specified node should be created. This operation can be processed
	 *            only on interior node of the tree. The default response for this operation may be null value - to notify
	 *            the caller that the operation is completed successfully. <br/>
	 * 
	 *            - OPERATION_CREATE_LEAF_NODE : The specified node should be created as a leaf(file) in the tree. This
	 *            operation expects DmtData object to be used as parameters. The default response for this operation may be
	 *            null value - to notify the caller that the operation is completed successfully. <br/>
	 * 
	 *            - OPERATION_SET_NODE_VALUE : The specified leaf node value should be set with the accepted data. The
	 *            default response for this operation may be null value - to notify the caller that the operation is
	 *            completed successfully. <br/>
	 * 
	 *            - OPERATION_DELETE_NODE : The specified node should be deleted from the tree. The default response for
	 *            this operation may be null value - to notify the caller that the operation is completed successfully.
	 *            <br/>
	 * 
	 *            - OPERATION_EXECUTE : This operation should execute some command. Optionally it may accept data as an
	 *            argument. The result of this operation may be also some data.
	 * 
	 * @param args this should include some data required for the processing of the operation. In general the keys for the
	 *            accepted parameters will begin with prefix "ARG". Some of the keys may be mandatory for particular
	 *            operations.
	 * 
	 * @return the result of the last processed operation. This result may not be used anyway as some of the operations
	 *         does not need any result. The default result for such operations may be null. The operations where the
	 *         plug-in will need data for a result are OPERATION_GET_NODE_VALUE and OPERATION_EXECUTE.
	 * @throws DmtException
	 */
	DmtData handleRequest(String[] nodePath, int operationCode, byte dataType, Map args) throws DmtException;

}
