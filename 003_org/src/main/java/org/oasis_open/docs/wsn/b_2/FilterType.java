package org.oasis_open.docs.wsn.b_2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FilterType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FilterType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{http://docs.oasis-open.org/wsn/b-2}TopicExpression"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsn/b-2}MessageContent"/>
 *         &lt;any/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterType", propOrder = {
    "any"
})
public class FilterType {

    // Written as repeated bare TopicExpression elements; with wrapping off, Jackson adds no outer
    // list element.
    @JacksonXmlProperty(localName="TopicExpression")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<TopicExpressionType> topicExpression;
    
    // MessageContent entries reuse TopicExpressionType and are likewise written unwrapped.
    @JacksonXmlProperty(localName="MessageContent")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<TopicExpressionType> messageContent;
    
    
    // Extra elements are kept for JAXB only; Jackson skips them, so they are lost on that path.
    @XmlAnyElement(lax = true)
    @JsonIgnore
    protected List<Object> any;

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * {@link Element }
     * 
     * 
     */
    public List<Object> getAny() {
        // Created lazily, so a filter that was never touched serializes with no entries rather
        // than an empty list.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }
    
    // Returns the live list, so callers add entries directly; there is no setter.
    public List<TopicExpressionType> getTopicExpression() {
        if (topicExpression == null) {
        	topicExpression = new ArrayList<TopicExpressionType>();
        }
        return this.topicExpression;
    }
    
    // Returns the live list, never null.
    public List<TopicExpressionType> getMessageContent() {
        if (messageContent == null) {
        	messageContent = new ArrayList<TopicExpressionType>();
        }
        return this.messageContent;
    }
	

	// Hidden from Jackson; holds namespace prefix mappings alongside the element data.
	@JsonIgnore
	protected Map<String, String> namespaceAttributes;
    
    // LinkedHashMap keeps insertion order, so namespace attributes come out in the order they were
    // added.
    public Map<String, String> getNamespaceAttributes() {
    	if(namespaceAttributes==null){
    		namespaceAttributes = new LinkedHashMap<String, String>();
    	}
    	return namespaceAttributes;
    }


}
