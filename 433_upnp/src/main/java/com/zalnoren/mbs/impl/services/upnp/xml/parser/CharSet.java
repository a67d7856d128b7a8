/*
 * Stores a growable character sequence in fixed-size fragment arrays held by mainBuff. The
 * fragments are allocated lazily by postInit and resize, so growing copies only the outer array of
 * fragment references and never the stored characters. An instance works in one of three modes: it
 * owns fragments; it is a view of a range of a parent set (parent, parentOffset, iLength) that
 * reads the parent's characters until a write makes detachFromParent copy them; or, after
 * convertToSuperSet, it chains component sets in superChain and sends character appends to the
 * last one. Reads such as charAt, getChars, toString and the compare methods check which mode is
 * active, then index fragments, shift into parent coordinates or walk the chain.
 */
package com.zalnoren.mbs.impl.services.upnp.xml.parser;

public class CharSet {
	/**
	 * Initial count of fragments
	 */
	public static final int DEFAULT_FRAGMENT_COUNT = 7;
	
	/**
	 * The count of fragments to be initialized even a single character is appended
	 */
	public static final int DEFAULT_EARLY_FRAGMENT_COUNT = 1;
	
	/**
	 * The size of the fragment
	 */
    public static final int DEFAULT_FRAGMENT_LENGTH = 128;
    
    /**
     * The current length of the object
     */
    public int iLength = 0;
    
    /**
     * The buffer where all the characters are stored
     */
    private char[][] mainBuff = null;
    
    /**
     * The size of the fragment
     */
    private int fragmentLength = 0;
    
    /**
     * The parent of the current object if any
     */
    private CharSet parent = null;
    
    /**
     * The offset of the object in the parents buffer if any
     */
    public int parentOffset = 0;
    
    /**
     * The cached value for hashcode
     */
    private int hash = 0;
    
    /**
     * Count of fragments to be initialized
     */
    private int fragmentCount;
    
    /**
     * The count of fragments to be initialized even a single character is appended
     */
    private int earlyFragmentCount;
    
    /**
     * Keeps the character sets that composes this character set when it is in "super" state
     */
    private CharSet []superChain = null;
    
    /**
     * The index that marks the position to where in the super chain is next set be appended
     */
    private int superLen = -1;
    
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    //----- CONSTRUCTORS --------------------------------------------------------------
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    public CharSet(String content) {
    	// A null content fails in append with a NullPointerException from part.length(), after the
    	// empty set has been built.
    	this();
    	append(content);
    }
    
    /**
     * Uses fragments of 128 characters, 7 fragment slots and 1 fragment allocated on first append.
     */
    public CharSet() {
        this(DEFAULT_FRAGMENT_LENGTH);
    }
    
    public CharSet(int fragmenLength) {
        this(fragmenLength, DEFAULT_FRAGMENT_COUNT);
    }
    
    public CharSet(int fragmentLength, int fragmentCount) {
        this(fragmentLength, fragmentCount, DEFAULT_EARLY_FRAGMENT_COUNT);
    }
    
    /**
     * No buffer is allocated here; postInit creates it on the first append, using the three values
     * stored below.
     */
    public CharSet(int fragmentLength, int fragmentCount, int earlyFragmentCount) {
    	this.fragmentLength = fragmentLength;
    	// Clamping keeps postInit's allocation loop inside the fragmentCount-sized array; for
    	// example (4, 2, 5) allocates 2 fragments instead of indexing past slot 1.
    	if (earlyFragmentCount > fragmentCount) {
    		earlyFragmentCount = fragmentCount;
    	}
    	this.fragmentCount = fragmentCount;
    	this.earlyFragmentCount = earlyFragmentCount; 
    }
    
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    //----- OPEN METHODS --------------------------------------------------------------
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    public void append(String part) {
        append(part, 0, part.length());
    }
    
    /**
     * Super mode sends the text to the last chained component and only adds to the total length. A
     * view first copies its characters into its own fragments, so the write never reaches the
     * shared parent.
     */
    public void append(String part, int offset, int len) {
        hash = 0;
    	
        if (superChain != null) {
            superChain[superLen - 1].append(part, offset, len);
            iLength += len;
            return;
        }
        
        if (null != parent) {
            detachFromParent();
        }
        
        if (mainBuff == null) {
            postInit();
        }
        
        int fragmentIndex;
        int fragmentOffset;
        int fragmentFreeElems;
        int nextOffset = offset;
        int nextLength = len;
        
        // Each pass fills the rest of the current fragment and moves to the next one. With
        // fragment length 128, iLength 100 and len 200: pass one copies 28 (iLength 128), pass two
        // copies 128 (iLength 256), and pass three finds 44 <= 128 free and breaks. The final copy
        // then writes 44 chars into fragment 2, for a total of 300.
        for(;;) {
            fragmentIndex = iLength / fragmentLength;
            fragmentOffset = iLength % fragmentLength;
            fragmentFreeElems = fragmentLength - fragmentOffset; 
            
            // resize runs before the fit test, so the fragment written by the final copy after the
            // loop always exists; a len of 0 may still allocate it.
            resize(fragmentIndex);

            // Using <= means text that exactly fills a fragment is written by the final copy,
            // leaving iLength on a fragment boundary; the next append's resize then allocates the
            // following fragment.
            if (nextLength <= fragmentFreeElems) {
                break;
            }

            part.getChars(nextOffset, nextOffset + fragmentFreeElems, mainBuff[fragmentIndex], fragmentOffset);
            iLength += fragmentFreeElems;
            nextOffset += fragmentFreeElems;
            nextLength -= fragmentFreeElems;
        }
        
        part.getChars(nextOffset, nextOffset + nextLength, mainBuff[fragmentIndex], fragmentOffset);
        iLength += nextLength;
    }
    
    /**
     * Takes the same mode checks as the String append, then writes a single slot.
     */
    public void append(char n) {
        hash = 0;
        
        if (superChain != null) {
            superChain[superLen - 1].append(n);
            iLength++;
            return;
        }
        
        if (parent != null) {
            detachFromParent();
        }

        if (mainBuff == null) {
            postInit();
        }
        
        // Gives the same result as the general path below, since index 0 maps to fragment 0,
        // offset 0.
        if (iLength == 0) {
        	resize(0);
            mainBuff[0][0] = n;
            iLength++;
            return;
        }

        // For example, with fragment length 128 and iLength 130, the char goes to fragment 1,
        // offset 2.
        int fragmentIndex = iLength / fragmentLength;
        int fragmentOffset = iLength % fragmentLength;
        
        resize(fragmentIndex);
        
        mainBuff[fragmentIndex][fragmentOffset] = n;
        iLength++;
    }
    
    public void append(char[] part) {
        append(part, 0, part.length);
    }
    
    /**
     * Same fragment-filling loop as the String version, copying with System.arraycopy instead of
     * getChars.
     */
    public void append(char[] part, int offset, int count) {
        hash = 0;

        if (superChain != null) {
            superChain[superLen - 1].append(part, offset, count);
            iLength += count;
            return;
        }
        
        if (parent != null) {
            detachFromParent();
        }
        
        if (mainBuff == null) {
            postInit();
        }
        
        int fragmentIndex;
        int fragmentOffset;
        int fragmentFreeElems;
        int nextOffset = offset;
        int nextCount = count;
        
        for(;;) {
            fragmentIndex = iLength / fragmentLength;
            fragmentOffset = iLength % fragmentLength;
            fragmentFreeElems = fragmentLength - fragmentOffset; 
            
            resize(fragmentIndex);

            if (nextCount <= fragmentFreeElems) {
                break;
            }
            
            System.arraycopy(part, nextOffset, mainBuff[fragmentIndex], fragmentOffset, fragmentFreeElems);
            iLength += fragmentFreeElems;
            nextOffset += fragmentFreeElems;
            nextCount -= fragmentFreeElems;
        };

        System.arraycopy(part, nextOffset, mainBuff[fragmentIndex], fragmentOffset, nextCount);
        iLength += nextCount;
    }
    
    /**
     * In super mode the argument itself becomes the new last component rather than a copy, so
     * later character appends to this set are written into ch. iLength adds ch's length as it is
     * at this moment.
     */
    public void append(CharSet ch) {
        if (superChain != null) {
            if (superLen < superChain.length) {
                superChain[superLen++] = ch;
                iLength += ch.length();
            } else {
                // The chain grows by 10 slots when full; for example, 10 full slots become an
                // array of 20.
                CharSet[] tmp = new CharSet[superLen + 10];
                System.arraycopy(superChain, 0, tmp, 0, superLen);
                superChain = tmp;
                superChain[superLen++] = ch;
                iLength += ch.length();
            }
        } else {
            // Outside super mode, the characters are copied out of ch and appended, so this set
            // keeps no link to ch. An empty ch makes getChars copy nothing and adds nothing.
            char[] x = new char[ch.iLength];
            ch.getChars(x, 0, 0, ch.iLength);
            append(x);
        }
    }
    
    public char charAt(int i) {
        if (i < iLength) {
            
            // A view reads through its parent, shifting the index by its offset; the parent may
            // itself be a view.
            if (parent != null) {
                int tmp = parentOffset + i;
                return parent.charAt(tmp);
            }
            
            if (superChain == null) {
                int fragmentIndex = i / fragmentLength;
                int fragmentOffset = i % fragmentLength;
                return mainBuff[fragmentIndex][fragmentOffset];
            } else {
                // index is the end of the component being checked and pos its start. With
                // component lengths 3 and 5 and i = 4, component 0 ends at 3, so pos becomes 3.
                // Component 1 ends at 8, so the call returns superChain[1].charAt(1).
                int index = 0;
                int pos = 0;
                for (int z = 0; z < superChain.length; z++) {
                    if (superChain[z] == null) {
                        break;
                    }
                    
                    index += superChain[z].iLength;
                    if (i < index) {
                        return superChain[z].charAt(i - pos);
                    }
                    
                    pos += superChain[z].iLength;
                }
            }
        }
        
        throw new IndexOutOfBoundsException("The index is out of range: " + i + "; length: " + iLength);
    }
    
    /**
     * Converts in place and returns this. Only characters that actually change go through
     * setCharAt, so a view whose text has no lowercase letters stays attached to its parent.
     */
    public CharSet toUpperCase() {
        char currentChar, currentUpperCaseChar;
        
        for (int i = 0; i < iLength; i++) {
            currentChar = charAt(i);
            currentUpperCaseChar = Character.toUpperCase(currentChar);
            if (currentUpperCaseChar != currentChar) {
                setCharAt(i, currentUpperCaseChar);
            }
        }
        
        return this;
    }
    
    /**
     * Mirror of toUpperCase; the first changed character makes setCharAt detach a view.
     */
    public CharSet toLowerCase() {
        char currentChar, currentLowerCaseChar;
        
        for (int i = 0; i < iLength; i++) {
            currentChar = charAt(i);
            currentLowerCaseChar = Character.toLowerCase(currentChar);
            if (currentLowerCaseChar != currentChar) {
                setCharAt(i, currentLowerCaseChar);
            }
        }
        
        return this;
    }
    
    /**
     * Returns the character previously stored at i.
     */
    public char setCharAt(int i, char c) {
        if (i >= iLength || i <= -1) {
            throw new IndexOutOfBoundsException("The index is out of range: " + i + "; length: " + iLength);
        }
        
        char t;
        hash = 0;
        
        // Walks the components, subtracting each length until i falls inside one. With lengths 3
        // and 5 and i = 4, component 0 is skipped (i becomes 1), and component 1 is written at
        // index 1.
        if (superChain != null) {
            for (int z = 0; z < superChain.length; z++) {
                if (i < superChain[z].iLength) {
                    t = superChain[z].charAt(i);
                    superChain[z].setCharAt(i, c);
                    return t;
                }
                
                i -= superChain[z].iLength;
            }
        } else if (parent != null) {
            // After detaching, this set owns a copy of the text, so the fragment write below does
            // not change the former parent.
            detachFromParent();
        }
        
        int fragmentIndex = i / fragmentLength;
        int fragmentOffset = i % fragmentLength;
        t = mainBuff[fragmentIndex][fragmentOffset];
        mainBuff[fragmentIndex][fragmentOffset] = c;
        
        return t;
    }
    
    /**
     * Characters at or below 0x20 (space and control characters) count as whitespace. The result
     * is this when nothing is trimmed, a new empty set when all characters are whitespace, or
     * otherwise a view sharing this set's characters.
     */
    public CharSet trim(){
        if (0 == iLength) {
            return this;
        }
        
        int b = 0;
        int e = iLength - 1;
        
        for (; b <= e; b++) {
            if (charAt(b) > 0x20) {
                break;
            }
        }
        
        if (b > e) {
            return new CharSet();
        }
        
        // This loop cannot run below b, because the first loop stopped b on a character above 0x20
        // at an index no greater than e.
        for (; charAt(e) <= 0x20; e--);

        if (b == 0 && e == (iLength - 1)) {
            return this;
        }
        
        // For example, "  ab " (length 5) gives b = 2 and e = 3, so the result is a view at offset
        // 2 with length 2.
        return new CharSet(this, b, e - b + 1);
    }
    
    /**
     * Behaves like trim, except that with only trailing whitespace it shortens this set in place.
     * The trailing characters stay in the buffer beyond the new length, and the method returns
     * this.
     */
    public CharSet trimToSame(){
        if (0 == iLength) {
            return this;
        }
        
        int b = 0;
        int e = iLength - 1;
        
        for (; b <= e; b++) {
            if (charAt(b) > 0x20) {
                break;
            }
        }
        
        if (b > e) {
            return new CharSet();
        }
        
        for (; charAt(e) <= 0x20; e--);

        // Without leading whitespace, cutting iLength is enough, since charAt and getChars only
        // read below iLength.
        if (b == 0) {
            if (e == (iLength - 1)) {
                return this;
            }
            
            iLength = e + 1;
            return this;
        }
        
        return new CharSet(this, b, e - b + 1);
    }
    
    /**
     * The second argument is a length, not an end index. An out-of-range request throws
     * IllegalArgumentException from the private constructor.
     */
    public CharSet subSet(int start, int len) {
        if (start == 0 && iLength == len) {
            return this;
        }
        
        return new CharSet(this, start, len);
    }
    
    /**
     * end is passed to the view constructor as a length, as in subSet. Detaching at once gives the
     * result its own copy of the characters.
     */
    public CharSet detachedSubSet(int start, int end) {
        CharSet tmp = new CharSet(this, start, end);
        tmp.detachFromParent();
        return tmp;
    }
    
    /**
     * Moves the current content into component 0, so later set appends add components after it. A
     * view becomes a view component with the same parent and offset. A non-empty owned buffer is
     * handed over to the component, and this set drops it. An empty set gets a fresh empty
     * component. Calling this on a set already in super mode changes nothing.
     */
    public CharSet convertToSuperSet() {
        if (superChain == null) {
            CharSet x = null;
            if (parent != null) {
                x = new CharSet();
                x.setParent(parent, parentOffset, iLength);
                parent = null;
                parentOffset = 0;
            } else if (iLength > 0) {
                x = new CharSet();
                x.fragmentLength = fragmentLength;
                x.mainBuff = mainBuff;
                x.iLength = iLength;
                x.hash = hash;
                fragmentLength = 0;
                mainBuff = null;
                iLength = 0;
                hash = 0;
            }
            
            superChain = new CharSet[10]; // FIXME 10 should go in a param
            if (x != null) {
                superChain[0] = x;
                // superLen 1 makes character appends go to component 0 until another set is
                // appended.
                superLen = 1;
                iLength = x.length();
            } else {
                superChain[0] = new CharSet();
                superLen = 1;
                iLength = 0;
            }
        }
        
        return this;
    }
    
    /**
     * Copies the viewed range out of the parent before any link is cleared, because the copy has
     * to read through the parent.
     */
    public CharSet detachFromParent() {
        if (parent != null) {
            char tmp[] =  new char[iLength];
            parent.getChars(tmp, parentOffset, 0, iLength);

            CharSet list;
            list = parent;
            // The fragment length comes from the root that owns the characters, since a view built
            // by the private constructor has length 0. A root whose buffer was moved away by
            // convertToSuperSet also has 0, so the default is used.
            while (list.parent != null) {
                list = list.parent;
            }
            
            fragmentLength = list.fragmentLength > 0 ? list.fragmentLength : DEFAULT_FRAGMENT_LENGTH;
            
            // Pre-sizes the buffer: for example, 300 chars with fragment length 128 give early = 2
            // and three full fragments (384 slots). Fewer than one fragment of text gets 7 empty
            // slots, which resize fills as needed.
            int early = iLength / fragmentLength;
            
            if (early > 0) {
                mainBuff = new char[early + 1][];
                for (int i = 0; i <= early; i++) {
                    mainBuff[i] = new char[fragmentLength];
                }
            } else {
                mainBuff = new char[DEFAULT_FRAGMENT_COUNT][];
            }
            
            // Clearing parent stops append from detaching again, and resetting iLength to 0 makes
            // the copy start at index 0.
            parent = null;
            parentOffset = -1;
            iLength = 0;
            append(tmp);
        }
        
        return this;
    }

    /**
     * Returns 1 only when the characters were copied from this set's own fragments. Chain and
     * parent copies, and requests outside [0, iLength), return 0. An out-of-range request,
     * including any request on an empty set, copies nothing.
     */
    public int getChars(char[] dest, int srcOffset, int destOffset, int length) {
        if (srcOffset > -1 && srcOffset < iLength && (srcOffset + length) <= iLength) {
        // FIXME add strict boundary check here - let it fail if the dest is too small.
            if (superChain != null) {
                return getSuperChainChars(dest, srcOffset, destOffset, length);
            } else if (parent == null) {
                // For example, with fragment length 128, srcOffset 100 and length 200, endIndex is
                // 299. Copying takes 28 chars from fragment 0, all 128 of fragment 1, and 44 from
                // fragment 2 (end offset 43).
                int endIndex = srcOffset + length - 1;
                int startFragmentIndex = srcOffset / fragmentLength;
                int startFragmentOffset = srcOffset % fragmentLength;
                int endFragmentIndex = endIndex / fragmentLength;
                int endFragmentOffset = endIndex % fragmentLength;
                
                if (startFragmentIndex < endFragmentIndex && endFragmentIndex < mainBuff.length) {
                    // copy from the start fragment
                    System.arraycopy(mainBuff[startFragmentIndex], startFragmentOffset, dest, destOffset, (startFragmentOffset = fragmentLength - startFragmentOffset));
                    // shift what is already copied
                    destOffset += startFragmentOffset;
                    
                    // move all intermediate fragments fully
                    for (int i = startFragmentIndex + 1; i < endFragmentIndex; i++) {
                        // Intermediate fragments are always full, so each one is copied whole.
                        System.arraycopy(mainBuff[i], 0, dest, destOffset, fragmentLength);
                        // shift what is already copied
                        destOffset += fragmentLength;
                    }
                    
                    // append the last fragment
                    System.arraycopy(mainBuff[endFragmentIndex], 0, dest, destOffset, endFragmentOffset + 1);
                    return 1;
                } else if (startFragmentIndex == endFragmentIndex) {
                    System.arraycopy(mainBuff[startFragmentIndex], startFragmentOffset, dest, destOffset, length);
                    return 1;
                }
            } else {
                // Translates the offset into the parent's coordinates; the parent's return value
                // is not passed on.
                parent.getChars(dest, parentOffset + srcOffset, destOffset, length);
            }
        }
        
        return 0;
    }
    
    /**
     * Accepts a char[] or String as well as another CharSet; any other type, and null, gives
     * false.
     */
    public boolean equals(Object obj) {
        return equalsInternal(obj, false);
    }
    
    public boolean equalsIgnoreCase(Object obj) {
        return equalsInternal(obj, true);
    }
    
    /**
     * An empty prefix gives true, a prefix longer than this set gives false, and a type other than
     * String, CharSet or char[] gives false.
     */
    public boolean startsWith(Object obj, boolean ignoreCase) {
        boolean result = false;
        
        if (obj instanceof String) {
            String tmp = (String) obj;
            if (tmp.length() <= iLength) {
                result = true;
                for (int i = 0; i < tmp.length() && result; i++) {
                    result = cmpchr(ignoreCase, tmp.charAt(i), charAt(i));
                }
            }
        } else if (obj instanceof CharSet) {
            CharSet tmp = (CharSet) obj;
            if (tmp.length() <= iLength) {
                result = true;
                for (int i = 0; i < tmp.length() && result; i++) {
                    result = cmpchr(ignoreCase, tmp.charAt(i), charAt(i));
                }
            }
        } else if (obj instanceof char[]) {
            char[] tmp = (char[]) obj;
            if (tmp.length <= iLength) {
                result = true;
                for (int i = 0; i < tmp.length && result; i++) {
                    result = cmpchr(ignoreCase, tmp[i], charAt(i));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Nulling the fragments affects any view that reads through this set, because its reads reach
     * this buffer. Such views need detachFromParent or another copy first. For a view, only the
     * parent link is dropped.
     */
    public void destroy() {
        if (parent == null && mainBuff != null) {
            for (int i = 0; i < mainBuff.length; i++) {
                mainBuff[i] = null;
            }
            mainBuff = null;
        } else {
            parent = null;
        }
    }
    
    /**
     * For a view, the parent writes the range itself; internalToString keeps shifting the offset
     * up the chain until it reaches the set that holds the characters.
     */
    public String toString() {
        if (iLength > 0) {
            StringBuilder x = new StringBuilder(iLength);
            if (parent == null) {
                internalToString(x, 0, iLength);
            } else {
                parent.internalToString(x, parentOffset, iLength);
            }
            
            return x.toString();
        }
        
        return "";
    }
    //======================================================================
    //----- TO CHECK (STRANGE) METHODS -------------------------------------
    //======================================================================
    public void copyFrom(CharSet src) {
        // If src is a view, this set links straight to src's parent with the same offset, skipping
        // one level. Otherwise it becomes a view of src itself.
        if (src.parent != null) {
            parent = src.parent;
            parentOffset = src.parentOffset;
            iLength = src.iLength;
        } else {
            setParent(src, 0, src.iLength);
        }
    }
    
    /**
     * The copy shares characters with the same owner, so writes made directly to that owner's
     * fragments show through until the copy is detached.
     */
    public CharSet duplicate() {
        if (parent == null) {
            return new CharSet(this, 0, iLength);
        } else {
            CharSet x = new CharSet();
            x.setParent(parent, parentOffset, iLength);
            return x;
        }
    }
    
    /**
     * Nothing changes when begin + len exceeds the parent's length; the call still returns this.
     */
    public CharSet setParent(CharSet parent, int begin, int len) {
        if (parent.iLength >= (begin + len)) {
            this.parent = parent;
            this.parentOffset = begin;
            this.iLength = len;
        }
        
        return this;
    }
    
    /**
     * Re-links this view to the set at the top of its chain, adding up the offsets. For example,
     * root R, P a view of R at 5, and this a view of P at 3 become a view of R at 8.
     */
    public CharSet flatten() {
        if (parent != null) {
            parent.assignToParent(this);
        }
        
        return this;
    }
    
    /**
     * Each step moves cs one level up; the cs.parent == this check only lets the set that cs
     * currently points to do the move.
     */
    private CharSet assignToParent(CharSet cs) {
        if (parent != null && cs.parent == this) {
            cs.parentOffset += this.parentOffset;
            cs.parent = this.parent;
            parent.assignToParent(cs);
        }
        
        return cs;
    }
    
    /**
     * Only the outer array is reallocated; existing fragments are kept by reference. Growth adds
     * twice the index below 128, otherwise 512 slots. For example, index 7 in a 7-slot array gives
     * 21 slots, and index 200 gives 712.
     */
    private void resize(int fragmentIndex) {
        if (fragmentIndex >= mainBuff.length) {
            int newFragmentsCount = fragmentIndex < 128 ? fragmentIndex * 2 : 512;
            char[][] tmp = new char[fragmentIndex + newFragmentsCount][];
            System.arraycopy(mainBuff, 0, tmp, 0, mainBuff.length);
            mainBuff = tmp;
        }

        // Fragments are allocated only when first written, so slots beyond the write position stay
        // null.
        if (mainBuff[fragmentIndex] == null) {
        	mainBuff[fragmentIndex] = new char[fragmentLength];
        }
    }

    /**
     * A view keeps no buffer and a fragment length of 0; its first write copies the range through
     * detachFromParent.
     */
    private CharSet(CharSet parent, int begin, int len) {
    	if (((len + begin) <= parent.iLength) && (begin >= 0)) {
	        this.parent = parent;
	        this.parentOffset = begin;
	        this.iLength = len;
        } else {
    		throw new IllegalArgumentException(
    			"CharSet cannot be built. Parent length: " + parent.iLength + "; begin at: " + begin + "; length: " + len);
        }
    }
    
    public int length() {
        return iLength;
    }

    /**
     * A hash of 0 means not computed yet, so content whose hash really is 0 is hashed again on
     * every call. The appends, setCharAt and the case methods reset the cache.
     */
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            int len = iLength;
            for (int i = 0; i < len; i++) {
                // Same polynomial as String.hashCode, so a set and a String with the same
                // characters hash alike; this matches equals accepting String.
                h = 31 * h + charAt(i);
            }
            
            hash = h;
        }
        
        return h;
    }
    
    /**
     * Returns the set to an empty state with no buffer; a set without a fragment length gets the
     * default one.
     */
    public void clear(){
        iLength = 0;
        mainBuff = null;
        // A view has fragment length 0, so it gets the default here and later index arithmetic
        // divides by a non-zero length.
        fragmentLength = fragmentLength > 0 ? fragmentLength : DEFAULT_FRAGMENT_LENGTH;
        parent = null;
        parentOffset = 0;
        hash = 0;
        superChain = null;
        // -1 together with a null superChain marks the set as not in super mode.
        superLen = -1;
    }
    
    //----- PRIVATE METHODS -------------------------------------------------------
    private boolean equalsInternal (Object obj, boolean ignoreCase) {
        // Lengths are compared first, so each compare overload may assume the other sequence is
        // exactly iLength long.
        boolean result = false;
        
        if (obj instanceof char[]) {
        	char[] tmp = (char[]) obj;
            if (tmp.length == iLength) {
                result = compare(tmp, ignoreCase);
            }
        } else if (obj instanceof CharSet) {
        	CharSet tmp = (CharSet) obj;
            if (tmp.iLength == iLength) {
                result = compare(tmp, ignoreCase);
            }
        } else if (obj instanceof String) {
            String tmp = (String) obj;
            if (tmp.length() == iLength) {
                result = compare(tmp, ignoreCase);
            }
        }

        return result;
    }
    
    /**
     * Steps through the same three modes as charAt, comparing this set's characters against the
     * argument's at matching indexes.
     */
    private boolean compare(CharSet anotherCharSet, boolean ignoreCase) {
        if (null != parent) {
        	for (int i = 0; i < iLength; i++) {
        		if (!cmpchr(ignoreCase, anotherCharSet.charAt(i), parent.charAt(parentOffset + i))) {
        			return false;
        		}
        	}
        	
        	return true;
        }
        
        if (null != superChain) {
            CharSet currentChainCharSet;
            int currentCharIndex = 0;
            for (int i = 0; i < superLen; i++) {
                currentChainCharSet = superChain[i];
                for (int ii = 0; ii < currentChainCharSet.iLength; ii++) {
                	if (!cmpchr(ignoreCase, anotherCharSet.charAt(currentCharIndex++), currentChainCharSet.charAt(ii))) {
                		return false;
                	}
                }
            }
            
            return true;
        }
        
        if (0 == iLength) {
            return true;
        }
        
        // Full fragments are compared whole, then the tail. With iLength 300 and fragment length
        // 128, fragments 0 and 1 give 256 chars and the tail is 44 chars of fragment 2. With
        // iLength 256 the tail is 0, so fragment 2 is never read.
        int lastFragmentIndex = iLength / fragmentLength;
        char [] currentFragment;
        
        for (int i = 0; i < lastFragmentIndex; i++) {
            currentFragment = mainBuff[i];
            int intPartOfCharIndex = i * fragmentLength;
            for (int ii = 0; ii < fragmentLength; ii++) {
            	if (!cmpchr(ignoreCase, anotherCharSet.charAt(intPartOfCharIndex + ii), currentFragment[ii])) {
            		return false;
            	}
            }
        }
        
        int lastFragmentLength = iLength % fragmentLength;
        int intPartOfCharIndex = lastFragmentIndex * fragmentLength;
        for (int ii = 0; ii < lastFragmentLength; ii++) {
        	if (!cmpchr(ignoreCase, anotherCharSet.charAt(intPartOfCharIndex + ii), mainBuff[lastFragmentIndex][ii])) {
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * Same walk as the CharSet overload, reading the array directly.
     */
    private boolean compare(char[] charArray, boolean ignoreCase) {
        if (null != parent) {
        	for (int i = 0; i < iLength; i++) {
        		if (!cmpchr(ignoreCase, charArray[i], parent.charAt(parentOffset + i))) {
        			return false;
        		}
        	}
        	
        	return true;
        }
        
        if (null != superChain) {
            CharSet currentChainCharSet;
            int currentCharIndex = 0;
            for (int i = 0; i < superLen; i++) {
                currentChainCharSet = superChain[i];
                for (int ii = 0; ii < currentChainCharSet.iLength; ii++) {
                	if (!cmpchr(ignoreCase, charArray[currentCharIndex++], currentChainCharSet.charAt(ii))) {
                		return false;
                	}
                }
            }
            
            return true;
        }
        
        if (0 == iLength) {
            return true;
        }
        
        int lastFragmentIndex = iLength / fragmentLength;
        char [] currentFragment;
        
        for (int i = 0; i < lastFragmentIndex; i++) {
            currentFragment = mainBuff[i];
            int intPartOfCharIndex = i * fragmentLength;
            for (int ii = 0; ii < fragmentLength; ii++) {
            	if (!cmpchr(ignoreCase, charArray[intPartOfCharIndex + ii], currentFragment[ii])) {
            		return false;
            	}
            }
        }
        
        int lastFragmentLength = iLength % fragmentLength;
        int intPartOfCharIndex = lastFragmentIndex * fragmentLength;
        for (int ii = 0; ii < lastFragmentLength; ii++) {
        	if (!cmpchr(ignoreCase, charArray[intPartOfCharIndex + ii], mainBuff[lastFragmentIndex][ii])) {
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * Same walk as the CharSet overload, reading the String with charAt.
     */
    private boolean compare(String string, boolean ignoreCase) {
        if (null != parent) {
        	for (int i = 0; i < iLength; i++) {
        		if (!cmpchr(ignoreCase, string.charAt(i), parent.charAt(parentOffset + i))) {
        			return false;
        		}
        	}
        	
        	return true;
        }
        
        if (null != superChain) {
            CharSet currentChainCharSet;
            int currentCharIndex = 0;
            for (int i = 0; i < superLen; i++) {
                currentChainCharSet = superChain[i];
                for (int ii = 0; ii < currentChainCharSet.iLength; ii++) {
                	if (!cmpchr(ignoreCase, string.charAt(currentCharIndex++), currentChainCharSet.charAt(ii))) {
                		return false;
                	}
                }
            }
            
            return true;
        }
        
        if (0 == iLength) {
            return true;
        }
        
        int lastFragmentIndex = iLength / fragmentLength;
        char [] currentFragment;
        
        for (int i = 0; i < lastFragmentIndex; i++) {
            currentFragment = mainBuff[i];
            int intPartOfCharIndex = i * fragmentLength;
            for (int ii = 0; ii < fragmentLength; ii++) {
            	if (!cmpchr(ignoreCase, string.charAt(intPartOfCharIndex + ii), currentFragment[ii])) {
            		return false;
            	}
            }
        }
        
        int lastFragmentLength = iLength % fragmentLength;
        int intPartOfCharIndex = lastFragmentIndex * fragmentLength;
        for (int ii = 0; ii < lastFragmentLength; ii++) {
        	if (!cmpchr(ignoreCase, string.charAt(intPartOfCharIndex + ii), mainBuff[lastFragmentIndex][ii])) {
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * f comes from the other sequence and t from this set. Ignoring case, characters match if
     * their uppercase forms match, or failing that their lowercase forms, following
     * String.equalsIgnoreCase.
     */
    private boolean cmpchr(boolean ignoreCase, char f, char t) {
        boolean result = f == t;
        
        if (ignoreCase && !result) {
            char x = Character.toUpperCase(f);
            char y = Character.toUpperCase(t);
            
            result = x == y;
            if (!result) {
                result = Character.toLowerCase(x) == Character.toLowerCase(y);
            }
        }
        
        return result;
    }
    
    /**
     * Checks the range against this set, then either copies from the set that holds the characters
     * or passes the shifted offset up to the parent. A range outside [0, iLength) throws
     * IllegalArgumentException.
     */
    private void internalToString(StringBuilder b, int begin, int len) {
        int end = begin + len - 1;
        if (end < iLength && begin > -1) {
            if (parent == null) {
                char[] charSetCharacters = new char[len];
                getChars(charSetCharacters, begin, 0, len);
                b.append(charSetCharacters);
            } else {
                parent.internalToString(b, parentOffset + begin, len);
            }
        } else {
            throw new IllegalArgumentException("String representation can not be built from begin index: " + begin + " and length: " + len);
        }
    }
    
    /**
     * Creates fragmentCount slots but fills only the first earlyFragmentCount; resize fills the
     * rest when they are written.
     */
    private void postInit() {
    	mainBuff = new char[fragmentCount][];
    	for (int i = 0; i < earlyFragmentCount; i++) {
    		mainBuff[i] = new char[fragmentLength];
    	}
    }

    /**
     * Skips whole components until srcOffset falls inside one, then copies from there across
     * components. With lengths 3, 5 and 4, srcOffset 4 and length 6: component 0 is skipped
     * (offset 1), 4 chars come from component 1, and the last 2 come from component 2.
     */
    private int getSuperChainChars(char[] dest, int srcOffset, int destOffset, int length) {
        int actualSrcOffset = srcOffset;
        int actualDestOffset = destOffset;
        int actualLength = length;
        CharSet currentChainElem;
        
        for (int i = 0; i < superChain.length; i++) {
            currentChainElem = superChain[i];
            if (null != currentChainElem) {
                if (actualSrcOffset >= currentChainElem.iLength) {
                    actualSrcOffset -= currentChainElem.iLength;
                } else {
                    // Using strict < means a request ending exactly at a component's end goes
                    // through the else branch. That leaves a length of 0, so later components copy
                    // nothing.
                    if ((actualLength + actualSrcOffset) < currentChainElem.iLength) {
                        currentChainElem.getChars(dest, actualSrcOffset, actualDestOffset, actualLength);
                        return 0;
                    } else {
                        int copyLength = currentChainElem.iLength - actualSrcOffset;
                        currentChainElem.getChars(dest, actualSrcOffset, actualDestOffset, copyLength);
                        actualDestOffset += copyLength;
                        actualLength -= copyLength;
                        actualSrcOffset = 0;
                    }
                }
            }
        }
        
        return 0;
    }
}
