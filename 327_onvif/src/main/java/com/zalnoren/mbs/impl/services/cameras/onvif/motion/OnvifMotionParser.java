package com.zalnoren.mbs.impl.services.cameras.onvif.motion;

import java.util.ArrayList;

/**
 * Extracts data from the SOAP notification
 *
 */
public class OnvifMotionParser {

    private static boolean isPrintParserOn() {
        return Boolean.getBoolean("onvif.motion-parser.print");
    }
    
    private static void print(String msg) {
        System.out.println("[ONVIF Motion] " + msg);
    }

    /**
     * Get the start index of a tag in the xml content from a starting position.
     * 
     * @param xmlContent XML to parse.
     * @param tagName Name of the tag whose start will be searched.
     * @param startIndex the start position for the search.
     * @return Start index of the found tag -1 if nothing found.
     */
    public static int getStartOfXMLTag(String xmlContent, String tagName, int startIndex) {
        // Matches by prefix, so "tt:SimpleItem" would also match "<tt:SimpleItemX". The search
        // finds the opening "<" only.
        return xmlContent.indexOf("<" + tagName, startIndex);
    }

    /**
     * Get the end index of a tag from a starting position.
     * 
     * @param xmlContent XML to parse.
     * @param tagName Name of the tag whose end will be searched.
     * @param startIndex the start position for the search.
     * @return End index of the found tag -1 if nothing found.
     */
    public static int getEndOfXMLTag(String xmlContent, String tagName, int startIndex) {
        String closingTag = "</" + tagName + ">";
        
        // Finds the first closing tag of that name. Nested tags with the same name are not paired
        // correctly.
        int endIndex = xmlContent.indexOf(closingTag, startIndex);
        if (endIndex != -1) {
            // adjust for the tag length
            endIndex += closingTag.length();
            
            return endIndex;
        }
        
        // check for empty tag like <tns:c0 state="false" skew="1" />
        endIndex = xmlContent.indexOf("/>", startIndex);
        if (endIndex != -1) {
            // adjust for the tag length
            endIndex += "/>".length();
            
            return endIndex;
        }
        
        return -1;
    }

    /**
     * Get a tag from an xml content.
     * 
     * @param xmlContent XML to parse.
     * @param tagName Name of the tag to search for.
     * @param startIndex the start position for the search.
     * @return String with the found tag, "" if nothing found.
     */
    public static String getXMLTag(String xmlContent, String tagName, int startIndex) {
        int index = getStartOfXMLTag(xmlContent, tagName, startIndex);
        if (index != -1) {
            // The search starts one past the "<" so it cannot match inside the tag's own opening.
            int endIndex = getEndOfXMLTag(xmlContent, tagName, index + 1);
            if (endIndex != -1) {
                return xmlContent.substring(index, endIndex);
            }
        }
        
        return "";
    }
    
    /**
     * Get a tag content in the xml content.
     * 
     * @param xmlContent
     *            XML to parse.
     * @param tagName
     *            Name of the tag whose content will be returned.
     * @return The content of the tag, or empty string if not found.
     */
    public static String getTagContent(String xmlContent, String tagName) {
        String content = "";
        xmlContent = getXMLTag(xmlContent, tagName, 0);
        
        // Takes the content between the first '>' and the next "</". For example, "<a:X>abc</a:X>"
        // gives "abc". A tag with nested elements yields only the text before the first child's
        // closing tag.
        int startIndex = xmlContent.indexOf('>');
        if (startIndex != -1) {
            // adjust for the > length
            startIndex++;
            
            int endIndex = xmlContent.indexOf("</", startIndex);
            if (endIndex != -1) {
                content = xmlContent.substring(startIndex, endIndex);
            }
        }
        
        return content;
    }

    /**
     * Get an attribute value in the xml content.
     * 
     * @param xmlTag XML to parse.
     * @param attributeName Name of the attribute whose value will be searched.
     * @param startIndex the start position for the search.
     * @return String with the attribute value, "" if nothing found.
     */
    public static String getAttributeValue(String xmlTag, String attributeName, int startIndex) {
        // Plain substring search. Name="x" also matches inside "LongName", and a value containing
        // the name can match first.
        int index = xmlTag.indexOf(attributeName, startIndex);
        if (index != -1) {
            // adjust for the = "
            index += attributeName.length();
            // Requires at least one character after the opening quote. The value must be written
            // exactly as name="..." with no spaces around '='.
            if (index + 2 < xmlTag.length()) {
                if ((xmlTag.charAt(index) == '=') && (xmlTag.charAt(index + 1) == '"')) {
                    // adjust for = "
                    index += 2;
                    
                    int closingQuoteIndex = xmlTag.indexOf('"', index);
                    if (closingQuoteIndex != -1) {
                        return xmlTag.substring(index, closingQuoteIndex);
                    }
                }
            }
        }
        
        return "";
    }

    /**
     * Parse everything inside a tag, get all the inner tags as List
     * 
     * @param soapXML
     * @param tagName
     * @return list of tags (as string) of the given type tagName
     */
    public static ArrayList<String> getTagsAsList(String soapXML, String tagName) {
        ArrayList<String> notifications = new ArrayList<String>();
        
        // A negative start index is treated as 0 by indexOf.
        int indexStart = getStartOfXMLTag(soapXML, tagName, -1);
        int indexEnd = -1;
        
        // Each search resumes after the previous tag's end, so tags are collected in document
        // order without overlap.
        while (indexStart != -1 && (indexEnd = getEndOfXMLTag(soapXML, tagName, indexStart + 1)) != -1) {
            String notificationMsgXML = soapXML.substring(indexStart, indexEnd);
            notifications.add(notificationMsgXML);
            
            indexStart = getStartOfXMLTag(soapXML, tagName, indexEnd);
        }
        
        return notifications;
    }

    /**
     * Handle multiple notification and get the motion state for each.
     * 
     * @param soapXML
     * @param subscriptionAddress
     * @return
     */
    public static ArrayList<String> filterMotionEvents(String soapXML, String subscriptionAddress) {
        if (isPrintParserOn()) {
            print("? filterMotionEvents from:\n" + soapXML);
        }
                
        ArrayList<String> motionEvents = new ArrayList<String>();
        
        String tagName = "wsnt:NotificationMessage";
        ArrayList<String> notifications = getTagsAsList(soapXML, tagName);
        
        for (String notificationTag : notifications) {
            String motionValue = getMotionFromNotificationTag(notificationTag, subscriptionAddress, false);
            if (motionValue != null) {
                motionEvents.add(motionValue);
            } else {
                if (isPrintParserOn()) {
                    print("?? Not a motion for notification:\n" + notificationTag);
                }
            }
        }
        
        return motionEvents;
    }

    /**
     * Check if we have a valid subscription address in notificationXMLTag
     * 
     * @param notificationXMLTag
     * @param subscriptionAddress
     * @return true if valid
     */
    protected static boolean matchSubscriptionAddress(String notificationXMLTag, String subscriptionAddress) {
        // With no known address, every notification is accepted.
        if (subscriptionAddress == null) {
            // we dont have subscription address to check
            return true;
        }
        
        String subscriptionFromResponse = getSubscriptionAddress(notificationXMLTag);
        
        if (isPrintParserOn()) {
            print("subscriptionFromResponse: '" + subscriptionFromResponse  + "' == '" + subscriptionAddress + "'");
        }
        // A notification with no SubscriptionReference address is accepted. Only a different,
        // non-empty address is rejected.
        if (subscriptionFromResponse.length() != 0) {
            if (!subscriptionFromResponse.equals(subscriptionAddress)) {
                // this is another subscription??
                if (isPrintParserOn()) {
                    print("Ignore invalid subscription " + subscriptionFromResponse);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the topic of the notificationXMLTag is related to motion.
     * 
     * @param notificationXMLTag
     * @return
     */
    protected static boolean matchTopic(String notificationXMLTag) {
        // Parse for topic
        // <wsnt:Topic Dialect="http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet">tns1:VideoSource/MotionAlarm</wsnt:Topic>
        // or <wsnt:Topic Dialect="http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet">tns1:VideoAnalytics/tnsaxis:MotionDetection</wsnt:Topic> (axis)
        // or 
        // <wsnt:Topic Dialect="http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet">tns1:VideoAnalytics/tnssamsung:MotionDetection</wsnt:Topic> (samsung) 
        String topicTag = getXMLTag(notificationXMLTag, "wsnt:Topic", 0);
        
        if (isPrintParserOn()) {
            print("notification topic " + topicTag);
        }
        
        // A substring match on the whole Topic element, so any topic containing one of these
        // expressions is accepted.
        if ((topicTag.indexOf("tns1:VideoSource/MotionAlarm") == -1) 
                && (topicTag.indexOf("tns1:VideoAnalytics/tnsaxis:MotionDetection") == -1)
                && (topicTag.indexOf("tns1:VideoAnalytics/tnssamsung:MotionDetection") == -1)) {
            // we are not intersted in this event type, continue with the other ones
            return false;
        }
        
        if (isPrintParserOn()) {
            print("!! motion Alarm topic ");
        }

        return true;
    }
    
    /**
     * Extract the motion value from the SOAP notificationXMLTag.
     * 
     * @param notificationXMLTag
     * @param subscriptionAddress
     * @param skipTopicCheck
     * @return
     */
    protected static String getMotionFromNotificationTag(String notificationXMLTag, String subscriptionAddress, boolean skipTopicCheck) {
        if (!matchSubscriptionAddress(notificationXMLTag, subscriptionAddress)) {
            return null;
        }
        
        if (skipTopicCheck || matchTopic(notificationXMLTag)) {
            // parse 
                        //  <wsnt:Message>
                        //        <tt:Message UtcTime="20150126T120747771" PropertyOperation="Initialized">
                        //            <tt:Source>
                        //                <tt:SimpleItem Name="VideoSourceConfigurationToken" Value="vsrc1" />
                        //                <tt:SimpleItem Name="VideoAnalyticsConfigurationToken" Value="vana1" />
                        //                <tt:SimpleItem Name="Rule" Value="woaxis:VMR_-_Motion_1D05" />
                        //            </tt:Source>
                        //            <tt:Data>
                        //                <tt:SimpleItem Name="State" Value="false" />  or <tt:SimpleItem Name="motion" Value="1" /> or <tt:SimpleItem Name="motion" Value="0" /> (for axis)
                        //            </tt:Data>
                        //        </tt:Message>
                        //    </wsnt:Message>
            // for motionParsing we can also parse the simple items
            ArrayList<String> simpleItems = getTagsAsList(notificationXMLTag, "tt:SimpleItem");
            for (String tag : simpleItems) {
                if (isPrintParserOn()) {
                    print("item tag: " + tag);
                }
                
                String nameAttribute = getAttributeValue(tag, "Name", 0);
                if (nameAttribute.equalsIgnoreCase("state") || nameAttribute.equalsIgnoreCase("motion")) {
                    if (isPrintParserOn()) {
                        print("state tag: " + tag);
                    }
                    
                    String stateValue = getAttributeValue(tag, "Value", 0);
                    if (isPrintParserOn()) {
                        print("! Motion=" + stateValue);
                    }
                    
                    return stateValue;
                }
            }
        }
        
        // Null means the subscription did not match, the topic did not match, or there was no
        // state or motion item. The caller leaves out null results.
        return null;
    }
    

    /**
     * Extracts the subscription address.
     * 
     * @param soapXML
     * @return
     */
    public static String getSubscriptionAddress(String soapXML) {
        // <wsnt:SubscriptionReference>
        //             <wsa5:Address>http://10.91.10.221:80/axis-cgi/mjpg/video.cgi</wsa5:Address>
        //             <wsa5:ReferenceParameters>
        //                 <tnssamsung:ServiceId>2</tnssamsung:ServiceId>
        //             </wsa5:ReferenceParameters>
        //         </wsnt:SubscriptionReference>
        String subscriptionTag = getXMLTag(soapXML, "wsnt:SubscriptionReference", 0);
        // Returns "" when there is no SubscriptionReference or Address element.
        String address = getTagContent(subscriptionTag, "wsa5:Address");
        return address;        
    }
}
