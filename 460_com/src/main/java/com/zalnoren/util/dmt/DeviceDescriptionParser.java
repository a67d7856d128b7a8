/*
 * Parses a Device Description Framework XML document into DDFMetaNode objects keyed by full node
 * path. The static parse method hands the stream to XMLParser with the singleton as tag listener.
 * When the MgmtTree element closes, endTag walks its Node children, and parseNode recurses through
 * nested Node elements. Each node is filled from its NodeName, Path, DFProperties and Value
 * children and stored in a static table that parse copies and then clears. Malformed content
 * raises IllegalArgumentException, usually naming the source line.
 */
package com.zalnoren.util.dmt;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.MetaNode;
import org.osgi.service.dmt.Uri;

/**
 * This class provides static API to parse files according to Device 
 * Description Framework specification.
 */
public final class DeviceDescriptionParser implements ExTagListener {
    
    /**
     * The DFFormat children set the node's format, and getData refuses to convert any DefaultValue
     * or Value while that format is still 0.
     */
    private static final String DD_FORMAT_TAG = "DFFormat"; //$NON-NLS-1$
    
    private static final String NODE_NAME_TAG    = "NodeName";    //$NON-NLS-1$
    
    private static final String PATH_TAG         = "Path";        //$NON-NLS-1$
    
    private static final String RT_PROPERTIES_TAG= "RTProperties";//$NON-NLS-1$
    
    private static final String DF_PROPERTIES_TAG= "DFProperties";//$NON-NLS-1$
    
    private static final String VALUE_TAG         = "Value"; //$NON-NLS-1$
    // DMT properties
    private static final String[] ACCESS_TYPES = {"Delete","Add","Get","Replace","Exec"};  //$NON-NLS-1$
    
    /**
     * Each AccessType child is matched by position in ACCESS_TYPES, and that index order (Delete,
     * Add, Get, Replace, Exec) is the argument order of setOperationFlags.
     */
    private static final String ACCESS_TYPE_TAG   = "AccessType";//$NON-NLS-1$
    
    /**
     * The DefaultValue content is only remembered while DFProperties is read, because converting
     * it needs the format, which may appear later in the same block.
     */
    private static final String DEFAULT_VALUE_TAG = "DefaultValue"; //$NON-NLS-1$
    
    private static final String DESCRIPTION_TAG   = "Description"; //$NON-NLS-1$
    
    /**
     * An Occurrence element must have exactly one child, and that child's element name, not its
     * text, selects the bounds.
     */
    private static final String OCCURANCE_TAG     = "Occurrence";  //$NON-NLS-1$
    
    /**
     * A Scope element must have exactly one child whose element name is Permanent or Dynamic.
     */
    private static final String SCOPE_TAG         = "Scope";  //$NON-NLS-1$
    
    // DDF properties
    
    private static final String DF_TITLE_TAG      = "DFTitle";  //$NON-NLS-1$
    
    private static final String DF_TYPE_TAG       = "DFType"; //$NON-NLS-1$
    
    private static final String MIME_TAG          = "MIME"; //$NON-NLS-1$
       
    private static final String SCOPE_PERMANENT   = "Permanent"; //$NON-NLS-1$
    
    private static final String SCOPE_DYNAMIC     = "Dynamic"; //$NON-NLS-1$

    /**
     * The occurrence names map onto setOccurrenceFlags(max, zeroAllowed). The N variants are
     * treated the same as the unbounded More variants, so OneOrN gives (Integer.MAX_VALUE, false).
     */
    private static final String OCCURANCE_ONE        = "One"; //$NON-NLS-1$

    private static final String OCCURANCE_ZERO_OR_ONE = "ZeroOrOne"; //$NON-NLS-1$

    private static final String OCCURANCE_ZERO_OR_MORE= "ZeroOrMore"; //$NON-NLS-1$

    private static final String OCCURANCE_ONE_OR_MORE  = "OneOrMore"; //$NON-NLS-1$

    private static final String OCCURANCE_ZERO_OR_N = "ZeroOrN"; //$NON-NLS-1$

    private static final String OCCURANCE_ONE_OR_N  = "OneOrN"; //$NON-NLS-1$

    /**
     * Each DFFormat child name maps to one DmtData format constant, and initFormat ORs them all
     * into a single value.
     */
    private static final String DDF_BINARY = "bin"; //$NON-NLS-1$

    private static final String DDF_BOOLEAN = "bool"; //$NON-NLS-1$

    private static final String DDF_STRING = "chr"; //$NON-NLS-1$

    private static final String DDF_INTEGER = "int"; //$NON-NLS-1$

    private static final String DDF_NODE = "node"; //$NON-NLS-1$

    private static final String DDF_NULL = "null"; //$NON-NLS-1$

    private static final String DDF_XML = "xml"; //$NON-NLS-1$

    /**
     * Only Node children of the closing MgmtTree element become top-level nodes. Deeper Node
     * elements are reached by recursion.
     */
    private static final String MGMT_TREE_TAG = "MgmtTree"; //$NON-NLS-1$
    
    private static final String NODE_TAG = "Node"; //$NON-NLS-1$
  
    /**
     * This table is static and filled across recursive calls during one parse, so its use relies
     * on the SINGLETON lock taken in parse.
     */
    private static Hashtable ddfMetaNodes = new Hashtable(10);

    /**
     * This one instance is both the listener given to XMLParser and the lock that serializes parse
     * calls.
     */
    private static final DeviceDescriptionParser SINGLETON = new DeviceDescriptionParser();

    /**
     * private constructor
     */
    private DeviceDescriptionParser() {
        
    }

    /**
     * Parses the XML document in the specified stream
     * 
     * @param in XML data stream
     * @return the parsed DMT nodes described in the DF document
     * @throws IOException
     */
    public static Hashtable parse(InputStream in) throws IOException {
    	// The lock is needed because all callers share ddfMetaNodes. Without it, two concurrent
    	// parses would mix their nodes and clear each other's results.
    	synchronized (SINGLETON) {
    		try {
    			// XMLParser reports finished elements through endTag, which fills ddfMetaNodes
    			// before this call returns.
    			XMLParser.parseXML(in, SINGLETON, -1);
    			// A clone is returned because the finally block clears the shared table. Returning
    			// the table itself would hand the caller an empty Hashtable.
    			return (Hashtable) ddfMetaNodes.clone();
    		} finally {
    			// Clearing in finally also runs after an IOException or IllegalArgumentException,
    			// so the next parse never sees nodes left over from a failed document.
    			ddfMetaNodes.clear();
    		}
    	}
    }

    // Override ExTagListener method
    public void startTag(Tag parent) {
               
    }

    // Override ExTagListener method
    public void endTag(Tag tag) {
        String tagName = tag.getName();
        
        // Work is done only when MgmtTree closes, since its whole subtree is then available.
        // Closing Node tags are ignored here and reached through the MgmtTree children.
        if (MGMT_TREE_TAG.equals(tagName)) {
            for (int i = 0; i < tag.size(); i++) {
                Tag child = tag.getTagAt(i); 
                
                if (NODE_TAG.equals(child.getName())) {
                    // A null parent path marks a top-level node. Such a node must supply its own
                    // Path, because NodeName alone sets no path for it.
                    parseNode(null, child);
                }
                
            }
        }
    }
    
    /**
     * parses the node specified by <code>tag<code> and puts meta node that corresponds to it, in
     * <code>ddfMetaNodes</code>
     * @param tag where the node is specified
     */
    private static void parseNode(String parentPath, Tag tag) {
        // create default ddf meta node
        DDFMetaNode metaNode = new DDFMetaNode(null, false);
        
        // Children are handled in document order, so the node's path is only known once its
        // NodeName or Path child has been read. A nested Node that comes earlier receives a null
        // parent path and is treated as top-level.
        for (int i = 0; i < tag.size(); i++) {
            Tag child = tag.getTagAt(i); 
            parseNodeChild(metaNode, parentPath, child);
        }

        // The table is keyed by full path, so a later node with the same path replaces the earlier
        // entry.
        ddfMetaNodes.put(metaNode.getNodePath(), metaNode);
    }
    
    /**
     * parses node element child. 
     * @param metaNode the meta node being filled
     * @param parentPath the path of the parent node, or <code>null</code> for top level nodes
     */
    private static void parseNodeChild(DDFMetaNode metaNode, String parentPath, Tag child) {
        String tagName = child.getName();
        // Empty element content arrives as null, and each branch below treats null as absent.
        String tagValue = getTagContent(child);
        if (PATH_TAG.equals(tagName)) {
            // Path is accepted only on top-level nodes; children derive their paths from the
            // parent.
            if (parentPath != null) {
                throw new IllegalArgumentException(NLS.fmt("{0} should be used only inside children of {1}", PATH_TAG, MGMT_TREE_TAG)); //$NON-NLS-1$
            }

            if (!Uri.isValidUri(tagValue)) {
                throw new IllegalArgumentException(NLS.fmt("Illegal node path: '{0}'!", tagValue)); //$NON-NLS-1$
            }

            // The name used here is whatever NodeName has set so far. If NodeName comes after
            // Path, the path is built with a null name.
            String path = DmtUtils.getFullPath(tagValue, metaNode.getNodeName());
            metaNode.setNodePath(path);

        } else if (NODE_NAME_TAG.equals(tagName)) {
            // A null (empty) name skips validation and is stored as is.
            if (tagValue != null && !DmtUtils.isNodeNameValid(tagValue)) {
                throw new IllegalArgumentException(NLS.fmt("Illegal node name: '{0}'!", tagValue)); //$NON-NLS-1$
            }
            metaNode.setNodeName(tagValue);
            // For child nodes, the path is rebuilt from the parent path as soon as the name is
            // known.
            if (parentPath != null) {
                String path = DmtUtils.getFullPath(parentPath, metaNode.getNodeName());
                metaNode.setNodePath(path);
            }

        } else if (RT_PROPERTIES_TAG.equals(tagName)) {
            // run-time properties are ignored

        } else if (DF_PROPERTIES_TAG.equals(tagName)) {
            parseDFProperties(metaNode, child);

        } else if (NODE_TAG.equals(tagName)) {
            // The nested node gets this node's path as it stands at this point in document order.
            parseNode(metaNode.getNodePath(), child);

        } else if (VALUE_TAG.equals(tagName)) {
            if (metaNode == null) {
                throw new IllegalArgumentException(NLS.fmt(
                        "{0} definition should precede the {1} definition!", //$NON-NLS-1$
                        DD_FORMAT_TAG, VALUE_TAG));
            }
            // The Value text is converted with the format from DFProperties. DFProperties must
            // therefore come before Value, or getData throws because the format is still 0.
            DmtData nodeValue = getData(tagValue, metaNode.getFormat(), child.getLine());
            metaNode.setInitialValue(nodeValue);
        }
    }
    
    /**
     * parse DF properties
     * @param parentTag the DFProperties element
     */
    private static void parseDFProperties(DDFMetaNode metaNode, Tag parentTag) {
        // set default dynamic scope, for the nodes  specified in DFF document
        metaNode.setScope(MetaNode.DYNAMIC);
        // This stays null when there is no DefaultValue child, and null then becomes the stored
        // default.
        String defaultValueString = null;
        for (int i = 0; i < parentTag.size(); i++) {
            Tag tag = parentTag.getTagAt(i);
            String tagName = tag.getName();
            String tagContent = getTagContent(tag);
            if (ACCESS_TYPE_TAG.equals(tagName)) {
                initAccessTypes(metaNode, tag);
            } else if (DEFAULT_VALUE_TAG.equals(tagName)) {
                // postpone default value initialization, untill got the format
                defaultValueString = tagContent;
            } else if (DESCRIPTION_TAG.equals(tagName)) {
                metaNode.setDescription(tagContent);
            } else if (DD_FORMAT_TAG.equals(tagName)) {
                initFormat(metaNode, tag);
            } else if (OCCURANCE_TAG.equals(tagName)) {
                initMinAndMaxOccurance(metaNode, tag);
            } else if (SCOPE_TAG.equals(tagName)) {
                initScope(metaNode, tag);
            } else if (DF_TITLE_TAG.equals(tagName)) {
                metaNode.setNodeTitle(tagContent);
            } else if (DF_TYPE_TAG.equals(tagName)) {                             
                // DFType is read according to the format set earlier in the same block. For
                // interior nodes (exactly FORMAT_NODE) it holds one child with a DDF document URL;
                // otherwise it holds MIME children. A DFFormat placed after DFType, or a combined
                // format, takes the MIME branch.
                if (metaNode.getFormat() == DmtData.FORMAT_NODE) {
                    initDDFName(metaNode, tag);
                } else {
                    initMimeTypes(metaNode, tag);
                }
            } 
        }
        // This runs even without a DefaultValue, so every DFProperties block must contain a
        // DFFormat. Otherwise parsing fails and reports the DFProperties line.
        DmtData defaultValue = getData(defaultValueString, metaNode.getFormat(), parentTag.getLine()); 
        metaNode.setValidValues(defaultValue, null);
    }

    /**
     * @param nodeValueStr
     * @param format
     * @return
     */
    private static DmtData getData(String nodeValueStr, int format, int lineNum) {
        // A format of 0 means no DFFormat child was read, because initFormat starts from 0 and ORs
        // in nonzero flags.
        if (format == 0) {
            // no format defined
            throw new IllegalArgumentException(NLS.fmt("Line {0}: node format not defined! ", Integer.toString(lineNum))); //$NON-NLS-1$
        }
        if (nodeValueStr == null) {
            return null;
        }
        return DmtUtils.getData(nodeValueStr, format);
    }
    
    private static void initMimeTypes(DDFMetaNode metaNode, Tag mimeTypeParentTag) {
        // The whole DFType is skipped if it is empty or its first child is not MIME. Once the
        // first child is MIME, every child must be MIME.
        if (mimeTypeParentTag.size() ==0 ||
                !MIME_TAG.equals(mimeTypeParentTag.getTagAt(0).getName() )) {
            return;
        }
        // The array is sized to all children, so, for example, three MIME children give three
        // entries in document order. Empty MIME elements become null entries.
        String[] mimeTypes = new String[mimeTypeParentTag.size()];
        for (int i = 0; i < mimeTypes.length; i++) {
            Tag child = mimeTypeParentTag.getTagAt(i);
            if (!MIME_TAG.equals(child.getName())) {
                throw new IllegalArgumentException(NLS.fmt("Line {0}: illegal {1} type '{2}'! ",//$NON-NLS-1$
                        Integer.toString(child.getLine()), DF_TYPE_TAG, child.getName()));
            }
            mimeTypes[i] = getTagContent(child);
        }
        metaNode.setMimeTypes(mimeTypes);
    }
    
    private static void initDDFName(DDFMetaNode metaNode, Tag parent) {
        // An interior node's DFType must have exactly one child. The child's text is taken as the
        // URL whatever its element name is.
        if (parent.size() != 1) {
            throw new IllegalArgumentException(NLS.fmt( "Line {0}: the DFType element for interior nodes must have one child element! ",//$NON-NLS-1$
                    Integer.toString(parent.getLine()) ));
        }
        
        Tag child = parent.getTagAt(0);
        metaNode.setDDFDocumentURL(getTagContent(child));
    }
    
    private static void initScope(DDFMetaNode metaNode, Tag scopeParent) {
        if (scopeParent.size() != 1) {
            throw new IllegalArgumentException(NLS.fmt("Line {0}: the scope element must have one child element!"  //$NON-NLS-1$
                    , Integer.toString(scopeParent.getLine())));
        }
        
        Tag child = scopeParent.getTagAt(0);
        int scope = getScope(child.getName(), child.getLine());
        
        metaNode.setScope(scope);
    }
    
    private static void initMinAndMaxOccurance(DDFMetaNode metaNode, Tag occurenceParent) {
        if (occurenceParent.size() != 1) {
            throw new IllegalArgumentException(NLS.fmt("Line {0}: the occurrence element must have one child element!"  //$NON-NLS-1$
                    , Integer.toString(occurenceParent.getLine())));
        }
        
        Tag occurenceChild = occurenceParent.getTagAt(0);
        String occurance = occurenceChild.getName();
        
        // For example, a ZeroOrOne child gives setOccurrenceFlags(1, true), and ZeroOrMore gives
        // (Integer.MAX_VALUE, true). Any other name throws, reporting the child's line.
        if (OCCURANCE_ONE.equals(occurance)) {
            metaNode.setOccurrenceFlags(1, false);
            return;
        } else if (OCCURANCE_ONE_OR_MORE.equals(occurance) || OCCURANCE_ONE_OR_N.equals(occurance)) {
            metaNode.setOccurrenceFlags(Integer.MAX_VALUE, false);
            return;
        } else if (OCCURANCE_ZERO_OR_MORE.equals(occurance) || OCCURANCE_ZERO_OR_N.equals(occurance)) {
            metaNode.setOccurrenceFlags(Integer.MAX_VALUE, true);
            return;
        } else if (OCCURANCE_ZERO_OR_ONE.equals(occurance)) {
            metaNode.setOccurrenceFlags(1, true);
            return;
        } else {
            throw new IllegalArgumentException(NLS.fmt( "Line {0}: unknown occurrence type '{1}'!", Integer.toString(occurenceChild.getLine()), occurance) ); //$NON-NLS-1$
        }
    }

    /**
     * returns scope constant according to scope
     * @param scope
     * @return
     */
    private static int getScope(String scope, int lineNumber) {
          if (SCOPE_PERMANENT.equals(scope))
          {
              return MetaNode.PERMANENT;
          }
          else if (SCOPE_DYNAMIC.equals(scope))
          {
              return MetaNode.DYNAMIC;
          }
          else
          {
              throw new IllegalArgumentException(NLS.fmt("Line {0}: unknown {1} type '{2}'! ", Integer.toString(lineNumber), SCOPE_TAG, scope)); //$NON-NLS-1$
          }
    }    
    
    private static void initFormat(DDFMetaNode metaNode, Tag formatParent) {
        int format = 0;
        for (int i = 0; i < formatParent.size(); i++) {
            Tag formatType = formatParent.getTagAt(i);
            // For example, children bool and int give FORMAT_BOOLEAN | FORMAT_INTEGER. One unknown
            // name throws before any format is stored.
            format |= getFormatFlag(formatType.getName(), formatType.getLine());
        }
        metaNode.setFormat(format);
    }
    
    /**
     * sets the access types, specified in <code>accessTypesParent</code> 
     * @param metaNode 
     * @param accessTypesParent the parent element of the access type elements
     */
    private static void initAccessTypes(DDFMetaNode metaNode, Tag accessTypesParent) {
        // The five slots mirror ACCESS_TYPES. Operations not listed stay false, and a repeated
        // AccessType child just sets the same slot again.
        boolean[]  operationFlags = new boolean[5];

        for (int i = 0 ; i < accessTypesParent.size(); i++) {
            Tag accessType = accessTypesParent.getTagAt(i);

            int flagIndex = getAccessTypeFlagIndex(accessType.getName(), accessType.getLine());
            operationFlags[flagIndex] = true;
        }
        
        metaNode.setOperationFlags(operationFlags[0], operationFlags[1], operationFlags[2],
                operationFlags[3], operationFlags[4]);
    }

    /**
     * returns the format of all DDFAccess constants related to the strings
     * @param format a string representing DDFAccess format
     * @return constant that represents the format
     */
    private static int getFormatFlag(String format, int lineNumber) {
        if (DDF_BINARY.equals(format)) {
            return DmtData.FORMAT_BINARY; 
        } else if (DDF_BOOLEAN.equals(format)) {
            return DmtData.FORMAT_BOOLEAN;
        } else if (DDF_STRING.equals(format)) {
            return DmtData.FORMAT_STRING;
        } else if (DDF_INTEGER.equals(format)) {
            return DmtData.FORMAT_INTEGER;
        } else if (DDF_NODE.equals(format)) {
            return DmtData.FORMAT_NODE;
        } else if (DDF_NULL.equals(format)) {
            return DmtData.FORMAT_NULL;
        } else if (DDF_XML.equals(format)) {
            return DmtData.FORMAT_XML;
        } else {
            throw new IllegalArgumentException(NLS.fmt("Line {0}: {1} '{2}' not supported!", Integer.toString(lineNumber), DD_FORMAT_TAG, format)); //$NON-NLS-1$
        }
    }
    
    /**
     * @param accessTypeStr
     * @param lineNumber
     * @return
     */
    private static int getAccessTypeFlagIndex(String accessTypeStr, int lineNumber) {
        // This is a linear, case-sensitive exact match, so "get" is rejected while "Get" is
        // accepted.
        for (int i = 0; i < ACCESS_TYPES.length; i++) {
            if (ACCESS_TYPES[i].equals(accessTypeStr)) {
                return i;
            }
        }
        throw new IllegalArgumentException(NLS.fmt( "Line {0}: illegal {1} '{2}'!", Integer.toString(lineNumber), ACCESS_TYPE_TAG, accessTypeStr )); //$NON-NLS-1$
    }
    
    /**
     * @return the tag content or null if there is no content
     */
    private static String getTagContent(Tag tag) {
        String tagContent = tag.getContent();
        // Empty content is mapped to null so callers can tell a missing value from real text.
        return (tagContent.length() > 0) ? tagContent : null;
    }
}
