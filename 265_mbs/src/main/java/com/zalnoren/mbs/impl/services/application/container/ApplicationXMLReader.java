package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * reads an application descriptor XML and creates metadata
 * for each application class defined in it
 */
public class ApplicationXMLReader implements ExTagListener {
	private final static String DESCRIPTOR_NS = "http://www.osgi.org/xmlns/app/v1.0.0"; //$NON-NLS-1$
	
	//tag's names
	private final static String TAG_DESCTRIPTOR = "descriptor"; //$NON-NLS-1$
	private final static String TAG_APPLICATION = "application"; //$NON-NLS-1$	
	private final static String TAG_REFERANCE	= "reference"; //$NON-NLS-1$
	
	//attributes names (special attribute)
	private final static String ATTR_CLASS 			= "class"; //$NON-NLS-1$
	private final static String ATTR_XMLNS 			= "xmlns"; //$NON-NLS-1$
	//attributes names for the referance
	private final static String ATTR_NAME 			= "name"; //$NON-NLS-1$
	private final static String ATTR_INTERFACE 		= "interface"; //$NON-NLS-1$
	//--------------- optional
	private final static String ATTR_POLICY 		= "policy"; //$NON-NLS-1$
	private final static String ATTR_TARGET 		= "target"; //$NON-NLS-1$
	private final static String ATTR_CARDINALITY 	= "cardinality"; //$NON-NLS-1$

	
	/**
	 * descField. holds descriptors for an app
	 */
	private Hashtable fDesc;
	
	/**
	 * bundle variable
	 */
	private Bundle	fBundle;
	
	/**
	 * oat
	 */
	OAT	fOAT;
	
	Hashtable read(InputStream xmlIS, Bundle bundle, OAT oat) throws IOException {
		fBundle = bundle;
		fOAT = oat;
		// The string and flag passed to log stand as they are here.
		fOAT.fFrameworkAccess.log("a", false); //$NON-NLS-1$
		fDesc = new Hashtable(5);
		// The parser calls back into startTag and endTag and fills fDesc. The last argument passes
		// 1 to the parser.
		XMLParser.parseXML(xmlIS, this, 1);
		return fDesc;
	}//read
		
    /**
     * Nothing happens on the opening tag. All work is done in endTag, once the whole subtree is
     * available.
     */
    public void startTag(Tag tag) throws IllegalArgumentException {
    }
    
    /**
     * get referances from the tree
     * 
     * @param app_tag
     * @return AppServiceReferenceImpl[] 
     */
	private static AppServiceReferenceImpl[] readReferances(Tag app_tag) {
		AppServiceReferenceImpl[] result = null;
		// An application with no child tags yields null, not an empty array.
		if (app_tag.size() > 0) {
			result = new AppServiceReferenceImpl[app_tag.size()];
			Tag ref_tag;
			String name, iface, cardinality, policy, target;
			//for each ref
			for (int i = 0; i < result.length; i++) {
				ref_tag = app_tag.getTagAt(i);
				// Every child of an application tag must be a reference tag. Anything else fails
				// the whole descriptor.
				if (!TAG_REFERANCE.equals(ref_tag.getName())) {
					throw new IllegalArgumentException(NLS.fmt("Found tag {0}, but {1} expected", ref_tag.getName(), TAG_REFERANCE));				 //$NON-NLS-1$
				}
				name = ref_tag.getAttribute(ATTR_NAME);
				iface = ref_tag.getAttribute(ATTR_INTERFACE);
				cardinality = ref_tag.getAttribute(ATTR_CARDINALITY);
				policy = ref_tag.getAttribute(ATTR_POLICY);
				target = ref_tag.getAttribute(ATTR_TARGET);
				
				// Optional attributes that are absent are passed on as null.
				result[i] = new AppServiceReferenceImpl(name, iface, policy, cardinality, target);
			}//for 		
		}// if referances in the tree	
		return result;
	}//readReferances

	/**
	 * read the tree
     */
    public void endTag(Tag tag) throws IllegalArgumentException {
        //need to build a list of descriptors
        String tmp_attr;
        //expected start tag is TAG_DESCTRIPTOR
        if (!TAG_DESCTRIPTOR.equals(tag.getName())) {
            throw new IllegalArgumentException(NLS.fmt("Found tag {0}, but {1} expected", tag.getName(), TAG_DESCTRIPTOR)); //$NON-NLS-1$
        }
        //1. get and check the schema 
        if ((tmp_attr = tag.getAttribute(ATTR_XMLNS)) != null && tmp_attr.equals(DESCRIPTOR_NS)) {
            //application TAGS missing?
            if (tag.size() > 0) {
                Tag app_tag;
                AppServiceReferenceImpl[] refs;
                String class_name;
                //get the application's class name
                for (int i = 0; i < tag.size(); i++) {
                    app_tag = tag.getTagAt(i);
                    //get the class name
                    if ((class_name = app_tag.getAttribute(ATTR_CLASS)) == null) {
                        throw new IllegalArgumentException(NLS.fmt("Attribute '{0}' is required for {1}", ATTR_CLASS, TAG_APPLICATION)); //$NON-NLS-1$
                    }
                    refs = readReferances(app_tag);                    
                    Metadata app = DebugClasses.createMetadata(class_name, refs, fBundle, fOAT);                    
                    // Entries are keyed by class name, so a repeated class silently replaces the
                    // earlier entry. The child tag's own name is never checked to be an
                    // application tag.
                    fDesc.put(class_name, app);			    
                }
            } else {
                throw new IllegalArgumentException(NLS.fmt("At least 1 {0} tag expected!", TAG_APPLICATION) ); //$NON-NLS-1$
            }
        } else  {
            throw new IllegalArgumentException(NLS.fmt("Unexpected schema for the {0}: {1}", TAG_DESCTRIPTOR, tmp_attr)); //$NON-NLS-1$
        } 
    }//endTag	
}//ApplicationXMLReader
