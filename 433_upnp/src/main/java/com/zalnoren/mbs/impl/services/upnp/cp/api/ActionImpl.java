package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.ActionProp;
import com.zalnoren.mbs.impl.services.upnp.util.ISO8601;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpClient;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.encode.Hex;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Represents a UPnP action that will be invoked 
 * remotely with the invoke() method.
 * @see  UPnPAction
 */
public class ActionImpl implements UPnPAction
{
    /**
     * The index returned here selects this class's flag in Logger.dbgProps, and every trace call
     * below checks that flag.
     */
    private static int debugIndex = 
        Logger.addDebugProperty("mbs.upnp.debug.cp.ActionImpl");
    
    /**
     * These shared empty arrays let an action with no input arguments reach the SOAP builder with
     * non-null arrays, so its loop runs zero times.
     */
    private static final Object[] EMPTY_ARRAY_OBJ = new Object[0];
    private static final String[] EMPTY_ARRAY_STR = new String[0];
    private final String myname;
    /**
     * destroy() sets this to null, and null means the device was removed; getStateVariable and
     * invoke throw IllegalStateException in that state.
     */
    private UPnPServiceImpl actionService; 
    /**
     * This holds the wrapper of the last argument flagged isRetval in the constructor, or null
     * when no argument has the flag.
     */
    private ArgumentWrapper retval;
    /**
     * Both maps are keyed by argument name, and each wrapper's position is its insertion index in
     * its own map, so input and output positions each start at 0.
     */
    private final Map inputArgNameToArgWrapper = new HashMap();
    private final Map outputArgNameToArgWrappert = new HashMap();

    /**
     * Return the action name
     * @return  name of the action
     */
    @Override
    public String getName()
    {
        return myname;
    }

    /**
     * Return the name of the return argument. The return argument is the
     * output argument marked as retval.
     * @return  name of return argument, 
     * or null if this action does not have a return argument.
     */
    @Override
    public String getReturnArgumentName()
    {
        return null == retval ? null : retval.getName();
    }

    /**
     * Returns the names of the input arguments in an action.
     * @return  array of input arguments' names, 
     * or null if there are no input arguments
     */
    @Override
    public String[] getInputArgumentNames()
    {
        return getArgumentNames(inputArgNameToArgWrapper);
    }

    /**
     * Returns the names of the output arguments in an action.
     * @return  array of output arguments names, 
     * or null if there are no output arguments
     */
    @Override
    public String[] getOutputArgumentNames()
    {
        return getArgumentNames(outputArgNameToArgWrappert);
    }

    /**
     * Get the related state variable for an argument.
     * @param   argument name of the argument.
     * @return  the related state variable or null if there is no 
     * state variable for the given argument name
     * @throws  java.lang.IllegalStateException if the device was removed
     */
    @Override
    public UPnPStateVariable getStateVariable(String argument)
    {
        // The removal check runs before the lookup, so a removed device throws even for a known
        // argument name.
        if (null == actionService){
            throw new IllegalStateException(
                    "The UPnP Device was removed from the network!"); 
        }
        
        // The input map is searched first, so if a name exists in both directions the input
        // argument's state variable is returned.
        ArgumentWrapper aw = (ArgumentWrapper)inputArgNameToArgWrapper.get(argument);
        if (null == aw){
            aw = (ArgumentWrapper)outputArgNameToArgWrappert.get(argument);
        }
        return aw != null ? aw.getRealtedSSV() : null;
    }

    /**
     * Invoke this action remotely
     * <br>
     * First, we gather the arguments and convert them according to the UPnP
     * data types of their related state variables.
     * <br>
     * Next we invoke the action
     * <br>
     * If we get a response, each returned argument is transformed according
     * to the UPnP data type of its related state variable.
     *
     * @param   inputActionArguments arguments keys should be the names of the 
     *          input arguments
     * @return  output arguments names are providing the keys
     * @throws  java.lang.IllegalArgumentException
     * @throws  org.osgi.service.upnp.UPnPException
     * @throws  java.io.IOException
     * @throws  java.io.InterruptedIOException
     */
    @Override
    public Dictionary invoke(Dictionary inputActionArguments) throws Exception
    {
        // The field is read once, so a concurrent destroy() cannot set it to null between this
        // check and the later uses.
        UPnPServiceImpl actionServiceLocal = actionService; //to avoid further synchronization, 
                                                            //in case the service is destroyed.
        
        if (null == actionServiceLocal){
            throw new IllegalStateException(
                    "The UPnP Device was removed from the network!");
        }
        
        URL url = new URL(actionServiceLocal.getControlUrl());

        // URL.getPort() returns -1 when the control URL has no explicit port, and in that case the
        // HTTP default port 80 is used.
        int port = url.getPort();
        port = port == -1 ? 80 : port;
        //check the args and their associated SSV types
        Object[] arguments = null;
        String[] names = null;
        
        // A null or empty dictionary skips all conversion, and the action is then sent with no
        // arguments.
        if (inputActionArguments != null && inputActionArguments.size() > 0){
            arguments = new Object[inputActionArguments.size()];
            names = new String[inputActionArguments.size()];
            final Enumeration keys = inputActionArguments.keys();
            
            // Each value is stored at its declared position, not at i, so the SOAP body follows
            // the declaration order rather than the Dictionary's key order.
            for (int i = 0; i < names.length && keys.hasMoreElements(); i++){
                final String tmpName = keys.nextElement().toString();
                final ArgumentWrapper argWrapper = (ArgumentWrapper)inputArgNameToArgWrapper.get(tmpName);
                
                // An unknown name rejects the whole call before any network traffic happens.
                if (argWrapper == null){
                    throw new Exception("Invalid input argument: " + tmpName);
                }
                final int position = argWrapper.getPossition();
                names[position] = tmpName;
                //Determine the argument type.
                final String upnpType = argWrapper.getRealtedSSV().getUPnPDataType();
                arguments[position] = inputActionArguments.get(tmpName);
                
                // The Java type is checked before conversion, so the instanceof chain below only
                // handles values that Shared accepts for upnpType.
                if (!Shared.isCorrectJavaType(upnpType, arguments[position])){
                    throw new Exception("argumet " + tmpName + " has an invalid java type " 
                            + arguments[position].getClass().getName());
                }
                //Define argument type.
                final int type =
                        upnpType.equals("time") ? 3
                        : upnpType.equals("time.tz") ? 4
                        : upnpType.equals("date") ? 5
                        : upnpType.equals("dateTime") ? 6
                        : upnpType.equals("dateTime.tz") ? 7
                        : 0;
                
                // type is 3 to 7 for the ISO 8601 time and date UPnP types and 0 otherwise; only
                // Date and Long values use it.
                if (arguments[position] instanceof byte[]){
                    // The UPnP type is lowercased first, so "bin.base64" and "bin.hex" match
                    // regardless of case.
                    if (argWrapper.getRealtedSSV().getUPnPDataType().
                            toLowerCase().equals("bin.base64")){
                        arguments[position] = 
                            Base64.encode((byte[])arguments[position]);
                    }else if (argWrapper.getRealtedSSV().getUPnPDataType().
                            toLowerCase().equals("bin.hex")){
                        arguments[position] = 
                            Hex.encode((byte[])arguments[position]);
                    }
                }else if (arguments[position] instanceof Date){
                    final Date tmpDate = (Date)arguments[position];
                    
                    // A Date is accepted only for date, dateTime and dateTime.tz; time and time.tz
                    // take a Long, so a Date for them throws.
                    switch (type){
                        case 5:
                            arguments[position] = ISO8601.dateToString(tmpDate);
                            break;
                        case 6:
                            arguments[position] = ISO8601.dateTimeToString(tmpDate);
                            break;
                        case 7:
                            arguments[position] = ISO8601.dateTimeTZToString(tmpDate);
                            break;
                        default:
                            throw new IllegalArgumentException("Illegal date format: "
                                    + upnpType);
                    }
                }else if (arguments[position] instanceof Long){
                    final Long tmpLong = (Long)arguments[position];
                    
                    // A Long is converted only for time and time.tz; for any other type it stays a
                    // number and is later written with its toString().
                    switch (type){
                        case 3:
                            arguments[position] = ISO8601.timeToString(tmpLong);
                            break;
                        case 4:
                            arguments[position] = ISO8601.timeTZToString(tmpLong);
                            break;
                        default:
                            break;
                    }
                }else if (arguments[position] instanceof String){
                    // Strings are escaped because they are concatenated directly into the XML
                    // body.
                    arguments[position] = Shared.escape((String)arguments[position]);
                }else if (arguments[position] instanceof Boolean){
                    // Booleans are written with the UPnPConstants values instead of
                    // Boolean.toString().
                    arguments[position] =
                            ((Boolean)arguments[position]).booleanValue()
                            ? UPnPConstants.propertyActionArgumentValTrue
                            : UPnPConstants.propertyActionArgumentValFalse;
                }else if (arguments[position] instanceof Character){
                    arguments[position] = Shared.escape(arguments[position].toString());
                }else if ((arguments[position] instanceof Number) || (arguments[position] instanceof Boolean)){
                    //The object is a simple data type we do not need additional parsing of the object.
                }else {
                    throw new IllegalArgumentException("Unsupported Type "
                            + arguments[position].getClass());
                }
            }
        }
        
        // arguments is still null here only when the dictionary was null or empty.
        if (arguments == null){
            names = EMPTY_ARRAY_STR;
            arguments = EMPTY_ARRAY_OBJ;
        }
        
        Dictionary result = null;
        
        // Both branches make the same call; the timing is taken only when measurements are
        // enabled.
        if (Logger.measurements){
            final long startTime = Time.getTick();
            result = invoke(actionServiceLocal, url.getHost(), url.getFile(), port,
                            arguments, names);
            final long elapsedTime = Time.getTick() - startTime;
            Logger.measure(getMeasurementMessage(actionServiceLocal), elapsedTime);
        }else {
            result = invoke(actionServiceLocal, url.getHost(), url.getFile(), port, arguments, names);
        }
        /**
         * /invoke the action
         * check the result
         */
        if (result == null || result.isEmpty()){
            // An empty response gives null, not an empty dictionary.
            return null;
        }else {
            /**
             * /go through the arguments of the result and 
             * depending on their types cast them to java data types.
             */
            final Enumeration resultNames = result.keys();
            
            // Only the values of existing keys are replaced below, so the key count and the
            // enumeration are not changed while they are being walked.
            for (int i = 0; i < result.size() && resultNames.hasMoreElements(); i++){
                final String argName = (String)resultNames.nextElement();
                final String value = (String)result.get(argName);
                final Object[] valueHolder = new Object[1];
                //check if the argument is a known output argument
                final ArgumentWrapper argWrapper = (ArgumentWrapper)outputArgNameToArgWrappert.get(argName);
                // One unknown output name fails the whole call, even if other values would have
                // parsed.
                if (argWrapper == null){
                    throw new Exception("Invalid response: \r\n" +
                            "Returned:\r\n" +
                            result +
                            "\r\n" +
                            "  There is no argument named: "
                            + argName
                            + "\r\n" +
                            "  known arguments:\r\b"
                            + outputArgNameToArgWrappert);
                }else {
                    
                    // determineType writes its result into valueHolder[0]; when it stays null, the
                    // raw String value stays in the result.
                    Shared.determineType(argWrapper.getRealtedSSV().getUPnPDataType(), value, valueHolder);
                    
                    if (valueHolder[0] != null){//if the data type is known
                        result.put(argName, valueHolder[0]);
                    }else {
                        //unknown data type 
                        Logger.trace(2, "ActionImpl.java",
                                     219, "ActionImpl", "invoke", "Unknown response type: "
                                     + argWrapper.getRealtedSSV().getUPnPDataType() +
                                             ". The value will be skipped!", null);
                    }
                }
            }
            
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
                Logger.trace(0,
                             "ActionImpl.java", 222, "ActionImpl", "invoke",
                             "Result was parsed to " + result, null);
            }
            return result;
        }
    }

    /**
     * Invokes the upnp action according to the upnp specification
     * @param actionServiceArg specifies the service from which the action will be invoked
     * @param host specifies the host IP
     * @param controlPath specifies the service controlURL
     * @param port specifies port
     * @param arg specifies the arguments of the service 
     * @param names specifies the names of the arguments 
     * @return returns a Dictionary mapping each argument name to it's value
     * @throws Exception
     */
    Dictionary invoke(UPnPServiceImpl actionServiceArg, String host, String controlPath, 
            int port, Object[] arg, String[] names) throws Exception{

        // The service type is used both as the xmlns:u namespace and in the SOAPACTION header, and
        // the two must match.
        String serviceType = actionServiceArg.getType();
        //create a string representing xml message body
        String msg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n" +
                "  <s:Body>\r\n" +
                "    <u:" + myname + " xmlns:u=\""
                + serviceType +
                '\"' + ">\r\n";
        //collect the arguments in a single String
        String info = "";
        
        for (int i = 0; i < arg.length; i++){
            final Object argument = arg[i];
            final String aname = names[i];
            // Values were already escaped or converted by the caller; the argument name is written
            // as the element name as it stands.
            msg += '<' + aname + '>' + argument + "</" + aname + '>' + "\r\n";
            // info is only used in the debug trace.
            info +=(aname + '=' + argument);
            
            if (i + 1 < arg.length){
                info += ", ";
            }
        }
        //append end tag for service and envelop
        msg += ("    </u:" + myname + ">\r\n" +
                "  </s:Body>\r\n" +
                "</s:Envelope>\r\n");
        //encode the message body with UTF-8 
        final byte[] msgBytes = UTF8Converter.encode(msg);
        //create http session
        HttpSession hs = null;
        Dictionary invokeResponse = null;
        // The parent device supplies the network interface that the socket is bound to.
        final UPnPDeviceImpl actionDevice = actionServiceArg.getParentDevice();
        
        if (null == actionDevice){
            throw new IllegalStateException(
                    "The action cannot be invoked because of missing UPnP device!");
        }
        
        try{
            //create the POST message header
            String postHeader = "POST " + controlPath + " HTTP/1.1\r\n" +
                    "HOST: "
                    +host + ':' + port + "\r\n" +
                    "CONTENT-LENGTH: "
                    + msgBytes.length + "\r\n" +
                    "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n" +
                    "CONNECTION: close\r\n" +
                    "SOAPACTION: \""
                    +serviceType + '#' + myname + "\"" + "\r\n" + "\r\n";
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
                Logger.trace(0,
                             "ActionImpl.java", 273, "ActionImpl", "invoke",
                             "Invoking action on " + actionServiceArg.getControlUrl() +
                                     "\r\n" +
                                     "  "
                                                      + myname + '(' + info + ')' + "\r\n", null);
            }
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
                Logger.trace(0,
                             "ActionImpl.java", 274, "ActionImpl", "invoke",
                             "Trying POST:\r\n" +
                             "Header:\r\n" + 
                             postHeader + 
                             "\r\nBody:" + msg);
            }
            // POST is tried first. Any IOException, including the one parseResponse throws for a
            // 405 status, triggers a single retry with M-POST.
            hs = invoker(actionDevice.getNetworkInterface(), host, port, postHeader.getBytes(), msgBytes);
            //try to get parse the response according to POST
            invokeResponse = parseResponse(hs, myname);
            
            // A status line containing 500 is treated as a SOAP fault; errorCode and
            // errorDescription come from the parsed fault body.
            if (checkMethod(hs, "500")){
                
                //handle the fault
                String description = (String)invokeResponse.get("errorDescription");
                
                if (description == null){
                    description = "No error description in the fault response.";
                }
                
                // 501 remains the code when errorCode is missing or not an integer, because
                // Integer.parseInt throws NumberFormatException for null as well.
                int code = 501;
                
                try{
                    code = Integer.parseInt((String)invokeResponse.get("errorCode"));
                }catch (NumberFormatException nfe){
                    
                    Logger.trace(2, "ActionImpl.java", 286, 
                                 "ActionImpl", "invoke", "The required element error code " +
                                     "does not specify integer!",nfe);
                }
                
                throw new UPnPException(code, description);
            }
        }catch (final UPnPException upnpe){
            // A UPnPException is rethrown as is, so a fault reported by the device never triggers
            // the M-POST retry.
            throw upnpe;
        }catch (final InterruptedIOException iioe){
            // InterruptedIOException is a subclass of IOException, so this catch must stay above
            // the IOException catch; otherwise a timeout or interrupt would trigger the M-POST
            // retry.
            throw iioe;
        }catch (final IOException e){
            // close the HttpSession, try with the other method
            if (hs != null){
                // The POST session is closed before the M-POST session replaces hs; the finally
                // block then closes whichever session hs holds last.
                hs.close();
            }
            
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
                Logger.trace(0, "ActionImpl.java", 298,
                             "ActionImpl", "invoke",
                             "Err in invoke with POST\n " +
                                     "Trying with M-POST ...", e);
            }
            
            //create the M-POST Message header
            final String mpostHeader = "M-POST " + controlPath + " HTTP/1.1\r\n" +
                    "HOST: "
                    + host + ':' + port + "\r\n" +
                    "CONTENT-LENGTH: " + msgBytes.length + "\r\n" +
                    "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n" +
                    "CONNECTION: close\r\n" +
                    "MAN: \"http://schemas.xmlsoap.org/soap/envelope/\""+ "; ns=s" + "\r\n" +
                    "s-SOAPACTION: \"" + serviceType + '#' + myname + "\"" + "\r\n" + "\r\n";
            
            if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
                Logger.trace(0,
                             "ActionImpl.java", 317, "ActionImpl", "invoke",
                             "Err in invoke with POST\n " +
                                     "Trying with M-POST\r\n"
                                                      + "Header:\r\n"
                                                      + mpostHeader
                                                      + "\r\n" + "Body: " + "it's same as previous");
            }
            
            // An IOException from the M-POST attempt propagates to the caller, with no further
            // retry.
            hs = invoker(actionDevice.getNetworkInterface(), host, port, mpostHeader.getBytes(), msgBytes);
            //try to parse the response according to M-POST
            invokeResponse = parseResponse(hs, myname);
            
            if (checkMethod(hs, "500")){
                
                //handle the fault
                String description = (String)invokeResponse.get("errorDescription");
                
                if (description == null){
                    description = "No error description in the fault response.";
                }
                
                int code = 501;
                
                try{
                    code = Integer.parseInt((String)invokeResponse.get("errorCode"));
                }catch (final Exception e1){
                    Logger.trace(2, "ActionImpl.java", 329, 
                                 "ActionImpl", "invoke", "The required element error code " +
                                     "does not specify integer!", e1);
                }
                
                // The POST failure is attached as the cause of the fault raised by M-POST.
                throw new UPnPException(code, description, e);
            }
        }finally {
            if (hs != null){
                hs.close();
            }            
        }
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
            Logger.trace(0, "ActionImpl.java", 338,
                         "ActionImpl", "invoke",
                         "InvokeResponse: "
                         + invokeResponse + "\n", null);
        }
        return invokeResponse;
    }

    /**
     * This method closes the socket only when it fails; on success the socket is left open for the
     * returned session.
     */
    private HttpSession invoker(final InetAddress iface, final String host,
                               int port, final byte[] header, final byte[] msg)
        throws IOException{        
        // Name resolution can throw UnknownHostException, which is an IOException, before any
        // socket exists.
        final InetAddress target = InetAddress.getByName(host);
      
        Socket socket = null;

        try{
            socket = Shared.nip.createSocket(target, iface, port, 0);
            return HttpClient.parse(socket, header, msg);
        }catch (IOException e){
            if (socket != null){
                try{
                    socket.close();
                }catch (IOException ioe){}
            }
            throw e;
        }
    }

    /**
     * Parses the response from the remote device into a dictionary.
     * A 405 response causes an IOException and an unrecognized response
     * an UPnPException.
     * @param hs an object containing the response
     * @param myname the name of the action
     * @throws Exception
     * */
    private static Dictionary parseResponse(HttpSession hs, String myname)
        throws Exception{
        
        //check method
        if (checkMethod(hs, "405")){
            // The 405 check runs before the body is read, and the IOException it throws makes the
            // caller retry with M-POST.
            throw new IOException("Error checking method 405");
        }
        
        //create a result holder
        final Hashtable resp = new Hashtable(1);
        //parse the body
        XMLMill.parseActionResponse(hs, myname, resp);
        
        //verify that parse went OK
        if (checkMethod(hs, "200") || checkMethod(hs, "500")){
            // A 500 response is returned like a 200 response, so the caller can build a
            // UPnPException from the parsed fault fields.
            return resp;
        }else {
          
            throw new UPnPException(501,
                                    "Unrecognized Response Headers!");
        }
    }

    /**
     * Helper method for verification of the response header.
     * @param hs the response as an object
     * @param method part of the response that will be checked
     * @return a boolean indicating if the given method (response part) is present in the response
     */
    private static boolean checkMethod(HttpSession hs, String method){
        // This matches anywhere in the status line, for example "200" in "HTTP/1.1 200 OK".
        return hs.getCommandString().indexOf(method) != -1;
    }

    /**
     * Returns the argument names of the given map.
     * @param argNameToArgWrapper map from argument name to its wrapper
     * @return the names, or null if the map is empty
     */
    private static String[] getArgumentNames(final Map argNameToArgWrapper){
        final int argumentsCount = argNameToArgWrapper.size();
        
        if (0 == argumentsCount){
            // The method returns null instead of an empty array when there are no arguments, as
            // the UPnPAction getters document.
            return null;
        }else {
            // The names come in HashMap key order, not in declared position order.
            return (String[])argNameToArgWrapper.keySet().toArray(new String[argumentsCount]);
        }
    }

    /**
     * Constructor.
     * @param prop the parsed action description
     * @param parent the service this action belongs to
     */
    public ActionImpl(final ActionProp prop, final UPnPServiceImpl parent)
    {
        actionService = parent;
        
        myname = prop.name;
        // The direction is compared case-insensitively, and anything other than "out" counts as
        // input.
        for (int i = 0; i < prop.arguments.length; i++){
            //getting direction and isreturn flag in order to take
            //the appropriate arguments set (input/output) for put 
            final boolean isOUT = prop.arguments[i].direction.toLowerCase().
                            equals("out");
            final boolean isRETVAL = prop.arguments[i].isRetval;
            
            final Map argNameToArgWrapper = (isOUT ? outputArgNameToArgWrappert : inputArgNameToArgWrapper);
            // The position is the map size before insertion, so each direction counts separately:
            // in A, out X, in B gives A=0, X=0, B=1.
            final int position = argNameToArgWrapper.size();

            if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
                Logger.trace(0,
                             "ActionImpl.java", 401, "ActionImpl", "ActionImpl",
                             "Argument: "
                                                       + prop.arguments[i].argumentName + "\t\t" + position, null);
            }
            
            ArgumentWrapper argWrapper = new ArgumentWrapper(prop.arguments[i].argumentName, 
                                            parent.getSSVByName(prop.arguments[i].relatedSSVName),
                                            position);
            // retval is set before the duplicate check; when several arguments are flagged, the
            // last one wins.
            if (isRETVAL){
                retval = argWrapper;
            }
            
            //Error condition: there are two action arguments with same name.
            //When the spec is compliant, this should not happen.
            if (null != argNameToArgWrapper.put(argWrapper.getName(), argWrapper)){
                // The constructor fails here, so no action object with a duplicate argument name
                // is ever created.
                throw new IllegalArgumentException("There are two action arguments with same name and direction! Argument name: "
                        + argWrapper.getName());
            }
        }
    }

    void destroy(){
        // Only the service reference is cleared, so the name and argument-name getters keep
        // working after removal.
        actionService = null;
    }

    /**
     * Builds the message used for measuring the invocation time.
     * @param actionService the service of this action
     * @return the measurement message
     */
    private StringBuilder getMeasurementMessage(final UPnPServiceImpl actionService){
        // 30 is only the initial capacity, and the builder grows as needed.
        final StringBuilder measurementMessage = new StringBuilder(30);
        measurementMessage.append("Invocation of ");
        measurementMessage.append(actionService.getUDN());
        measurementMessage.append("->");
        measurementMessage.append(actionService.getType());
        measurementMessage.append("->");
        measurementMessage.append(myname);
        return measurementMessage;
    }
}
