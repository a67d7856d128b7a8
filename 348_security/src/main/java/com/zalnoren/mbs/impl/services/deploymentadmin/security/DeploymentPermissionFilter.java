/*
 * Parses an LDAP-style filter over "name" and "signer" attributes into a tree of FilterNode
 * objects. A recursive descent parser advances the shared currentIndex and records each
 * attribute's raw value in a map. match evaluates this filter's tree against the values recorded
 * by another filter, so one filter is tested against the name and signer that another filter
 * declares. A bare "*" skips parsing and matches everything.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds "filter" information like:
 * (|(name=*bund?e*)(signer=ca=b;*))
 */

class DeploymentPermissionFilter {
	private final String filter;
	
	/**
	 * Null for the "*" filter, as is attributeNameToValue; match returns before touching either.
	 */
	private FilterNode rootNode;
	
	/**
	 * Holds one value per attribute, so a later leaf with the same attribute replaces the earlier
	 * value.
	 */
	private Map attributeNameToValue; 
	
	/**
	 * Position of the next unread character, shared by all parse methods.
	 */
	private int currentIndex;
	
	DeploymentPermissionFilter(String filter) {
		this.filter = filter;
	    //fast check for wildcard
	    if (filter.equals("*")) { //$NON-NLS-1$
	        return;
	    }
	    attributeNameToValue = new HashMap();
	    rootNode = new FilterNode(FilterNode.TYPE_ROOT);
		parseFilter(rootNode, filter.toCharArray());
		// Rejects trailing text after the outer parentheses; for example, "(name=a)x" fails at
		// index 8.
		if (currentIndex < filter.length()) {
			parsingFail();
		}
	}
	
    public boolean equals(Object o) {
    	if (!(o instanceof DeploymentPermissionFilter)) {
    	    return false;
    	}
    	DeploymentPermissionFilter other = (DeploymentPermissionFilter) o;
        // Compares raw text, so equivalent filters written differently are unequal.
        return filter.equals(other.filter); 
    }
    
    public int hashCode() {
    	return filter.hashCode();
    }    
    
    boolean match(DeploymentPermissionFilter rep) {
        if ("*".equals(filter)) { //$NON-NLS-1$
            return true;
        }
        if ("*".equals(rep.filter)) { //$NON-NLS-1$
            return false;
        }
	    // Leaves look up their attribute in rep's map, so (name=a*) is tested against the name
	    // value that rep declared.
	    return rootNode.match(rep.attributeNameToValue);
	}
	
	private void parseFilter(FilterNode node, char[] filter) {
		// Every component sits in parentheses, and the new node becomes a child: one under the
		// root or a NOT node, one per operand under AND or OR.
		checkChar('(', filter);
		FilterNode newNode = new FilterNode();
		parseFilterComponent(newNode, filter);
		checkChar(')', filter);
		node.addChild(newNode);
	}
	
	private void parseFilterComponent(FilterNode node, char[] filter) {
		switch (filter[currentIndex]) {
			case '|' : {
				currentIndex++;
				node.setType(FilterNode.TYPE_OR);
				parseFilterList(node, filter);
				break;
			}
			case '&' : {
				currentIndex++;
				node.setType(FilterNode.TYPE_AND);
				parseFilterList(node, filter);
				break;
			}
			case '!' : {
				currentIndex++;
				node.setType(FilterNode.TYPE_NOT);
				parseFilter(node, filter);
				break;
			}
			default : {
				node.setType(FilterNode.TYPE_LEAF);
				parseOperation(node, filter);
				break;
			}
		}
	}
	
	/**
	 * Searches the String form from currentIndex; in "(signer=a=b)" the first '=' splits attribute
	 * "signer" from value "a=b".
	 */
	private void parseOperation(FilterNode node, char[] filter) {
		//search for equal sign
		int equalIndex = this.filter.indexOf('=', currentIndex);
		if (-1 == equalIndex) {
			parsingFail();
		}
		String attributeName = this.filter.substring(currentIndex, equalIndex);
		int closingBracketIndex = this.filter.indexOf(')', equalIndex);
		if (-1 == closingBracketIndex) {
			parsingFail();
		}
		String value = this.filter.substring(equalIndex + 1, closingBracketIndex);
		if ("name".equals(attributeName)) { //$NON-NLS-1$
			node.setNameFilter(value);
		} else if ("signer".equals(attributeName)) { //$NON-NLS-1$
			node.setSignerChainFilter(value);
		} else {
			parsingFail();
		}
		node.setAttributeName(attributeName);
        attributeNameToValue.put(attributeName, value);
		// Leaves currentIndex on the ')' so that parseFilter's checkChar consumes it.
		currentIndex = closingBracketIndex;
	}
	
	private void parseFilterList(FilterNode node, char[] filter) {
		parseFilter(node, filter);
		// Another '(' after a child means another operand; for example, "(|(name=a)(name=b))"
		// gives an OR node with two children.
		if ('(' == filter[currentIndex]) {
			parseFilterList(node, filter);
		}
	}
	
	private void checkChar(char ch, char[] filter) {
		if (ch != filter[currentIndex]) {
			parsingFail();
		}
		currentIndex++;
	}
	
	private void parsingFail() {
	    // Reports the current index and the full filter text in the message.
	    throw new IllegalArgumentException(NLS.fmt(Messages.ERROR_AT_POSSITION, Integer.toString(currentIndex), filter));
	}
	
	/**
	 * Parse tree node; its type selects how match combines children or which leaf filter it uses.
	 */
	private static class FilterNode {
	    private static final int TYPE_ROOT = 0;
	    private static final int TYPE_LEAF = 1;
	    private static final int TYPE_AND = 2;
	    private static final int TYPE_OR = 3;
	    private static final int TYPE_NOT = 4;
	    
		private int type;
		private List children = new ArrayList();

        private SignerChainFilter chainFilter;
		private NameFilter nameFilter;
		private String attributeName;
		
		public FilterNode() {
		}
		
		public FilterNode(int type) {
			this();
			this.type = type;
		}
		
		
		public void setAttributeName(String attributeName) {
			this.attributeName = attributeName;
		}

		void setType(int type) {
			this.type = type;
		}

		void setSignerChainFilter(String chainFilter) {
			this.chainFilter = new SignerChainFilter(chainFilter);
		}

		void setNameFilter(String nameFilter) {
			this.nameFilter = new NameFilter(nameFilter);
		}

		void addChild(FilterNode child) {
			children.add(child);
		}

		boolean match(Map attributeNameToValue) {
			switch (type) {
			    case TYPE_ROOT: {
			        // The root has exactly one child, added by the constructor's single
			        // parseFilter call.
			        return ((FilterNode) children.get(0)).match(attributeNameToValue);
			    }
			    case TYPE_LEAF: {
			        if ("name".equals(attributeName)) { //$NON-NLS-1$
			            return nameFilter.match((String) attributeNameToValue.get(attributeName));
			        } 
			        if ("signer".equals(attributeName)) { //$NON-NLS-1$
			            return chainFilter.match((String) attributeNameToValue.get(attributeName));
			        }
			        return false;
			    }
				case TYPE_AND: {
					int size = children.size();
					for (int i = 0; i < size; i++) {
						if (!((FilterNode) children.get(i)).match(attributeNameToValue)) {
							return false;
						}
					}
					return true;
				}
				case TYPE_OR: {
					int size = children.size();
					for (int i = 0; i < size; i++) {
						if (((FilterNode) children.get(i)).match(attributeNameToValue)) {
							return true;
						}
					}
					return false;
				}
				case TYPE_NOT: {
					return !((FilterNode) children.get(0)).match(attributeNameToValue);
				}
				default:  {
				    return false;
				}
			}
		}
	}
}
