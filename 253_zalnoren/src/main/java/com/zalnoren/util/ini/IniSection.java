package com.zalnoren.util.ini;

/**
 * A named section that keeps its entries in two parallel queues. keys and values share indexes, so
 * every change must touch both at the same index. Comments are stored as keys starting with
 * COMMENT_STRING with an empty value. Commented-out keys keep their value and have
 * KEY_COMMENT_STRING prepended. Duplicate keys are allowed.
 */
public class IniSection
{

  public final static String KEY_COMMENT_STRING = "//";

  public final static String COMMENT_STRING = "##";
  
  /**
   * IniSection's name.
   */
  protected String sectionName;

  /**
   * Section's IniKeys.
   */
  protected Queue keys;

  /**
   * Section's IniValues.
   */
  protected Queue values;

  /**
   * Creates a new section ( IniSection )with the specified section name.
   *
   * @param sectionName The name for the section
   */
  public IniSection(String sectionName)
  {
    this.sectionName = sectionName;
    this.keys = new Queue();
    this.values = new Queue();
  }

  /**
   * Adds a key to the section.
   *
   * @param key The key to add.
   * @param newValue The value for the key.
   */
  public void addKey(String key, String newValue)
  {
    // There is no duplicate check: a repeated key adds a second entry at the end.
    keys.append(key, true);
    values.append(newValue, true);
  }

  /**
   * Determines if a specific key exists in this section.
   *
   * @param key The key to find.
   *
   * @return If the key was found.
   */
  public boolean containsKey(String key)
  {
    // Uses indexOf, which compares with equals like getKeyIndex.
    return keys.indexOf(key) != -1;
  }

  /**
   * Delete the key at given index.
   * Does nothing if the index is not valid.
   *
   * @param index The key index to be deleted.
   */
  public void deleteKey(int index)
  {
    if ((index == -1) || (index > getKeyCount() - 1))
      return;

    // Delete stored key.
    keys.removeElementAt(index);

    // Delete associated single value.
    values.removeElementAt(index);
  }

  /**
   * Delete the specific key from this section.
   * Does nothing if the key was not exist.
   *
   * @param  key The key to be deleted.
   */
  public void deleteKey(String key)
  {
    int index = keys.indexOf(key);
    if (index == -1)
      return; // key does not exist

    // Delete stored key
    keys.removeElementAt(index);

    // Delete associated single value.
    values.removeElementAt(index);
  }

  /**
   * Returns the index of the given key.
   *
   * @param key The key whose index must be found.
   *
   * @return The index of the key.
   */
  public int getKeyIndex(String key)
  {
    return keys.indexOf(key);
  }

  /**
   * Returns the key with the specified index.
   *
   * @param index The index of the wanted key.
   *
   * @return The key with the specified index.<br>
   *         null if index is not valid.
   */
  public String getKey(int index)
  {
    if ((index != -1) && (index <= getKeyCount() - 1))
      return (String) keys.elementAt(index);
    else
      return null;
  }

  /**
   * Returns keys count in the section.
   *
   * @return key count in the section.
   */
  public int getKeyCount()
  {
    return keys.length;
  }

  /**
   * Returns the value, related with the  given key.
   *
   * @param key The key which value must be found.
   *
   * @return The value for the key.<br>
   *         null -  no key found.
   */
  public String getValue(String key)
  {
    // Queue.indexOf searches from the highest index, so with duplicate keys the entry added last
    // is the one found.
    int index = keys.indexOf(key);

    if ( index == -1)
      return null; // illegal key

    return (String)values.elementAt(index);
  }

  /**
   * Returns the value with the specified key index.
   *
   * @param index The index of the wanted value.
   *
   * @return The value with the specified index.<br>
   *         null  -  index is not valid.
   */
  public String getValue(int index)
  {
    if ((index != -1) && (index <= getKeyCount() - 1))
      return (String) values.elementAt(index);
    else
      return null;
  }

  /**
   * Returns the name of the section.
   *
   * @return The name.
   */
  public String getName()
  {
    return sectionName;
  }

  /**
   * Inserts a new key at specified index.
   *
   * @param index The index of the position where the new key to be inserted.
   * @param key The key tu insert.
   * @param value The value to associate with the key.
   */
  public void insertKey(int index, String key, String value)
  {
    // An index past the key count makes Queue.insertElementAt throw before values is touched.
    // Index 0 or below inserts at the start.
    keys.insertElementAt(key, index);
    values.insertElementAt(value, index);
  }

  /**
   * Replace section name with the new one.
   *
   * @param newName The new section name
   */
  public void setName(String newName)
  {
    sectionName = newName;
  }

  /**
   * Adds a key to this section if not already exist. sets a new value for the key.
   *
   * @param key The specified key.
   * @param newValue The newValue for the key.
   */
  public void setValue(String key, String newValue)
  {
    // Updates the entry that indexOf finds, which is the last of any duplicates.
    if (keys.indexOf(key) == -1)
      addKey(key, newValue);
    else
      values.setElementAt(newValue, keys.indexOf(key));
  }

  /**
   * Comments the key by prepending the KEY_COMMENT_STRING to its entry.
   * Does nothing if the key does not exist or is already commented.
   *
   * @param key The Key to comment.
   */
  public void commentKey(String key)
  {
    int index = getKeyIndex(key);
    if (index == -1)
      return;

    if (!isCommentedKey(index))
      keys.setElementAt(KEY_COMMENT_STRING + ((String)keys.elementAt(index)), index);
  }

  /**
   * Comments the key at the given index by prepending the KEY_COMMENT_STRING
   * to its entry. Does nothing if the key is already commented.
   *
   * @param index the Index to comment.
   */
  public void commentKey(int index)
  {
    if (index == -1)
      return;

    // An index past the end counts as not commented and reaches setElementAt, which throws
    // IllegalArgumentException.
    if (!isCommentedKey(index))
      keys.setElementAt(KEY_COMMENT_STRING+((String)keys.elementAt(index)), index);
  }

  /**
   * Uncomments the key by removing the KEY_COMMENT_STRING
   * from the commented key entry.
   *
   * @param key The key (without the comment prefix) to uncomment.
   */
  public void uncommentKey(String key)
  {
    // The key is looked up with the prefix added exactly as commentKey adds it.
    int index = getKeyIndex(KEY_COMMENT_STRING+key);
    if (index == -1)
      return;
    if (isCommentedKey(index)) {
      String uncommentedKey = (String)keys.elementAt(index);
      uncommentedKey = uncommentedKey.substring(KEY_COMMENT_STRING.length()).intern();
      // Trimmed so that a stored "// key" becomes "key".
      keys.setElementAt(uncommentedKey.trim(), index);
    }
  }

  /**
   * Uncomments the key at the given index by removing the KEY_COMMENT_STRING
   * from the commented key entry.
   *
   * @param index The index of the key to uncomment.
   */
  public void uncommentKey(int index)
  {
    if (index == -1)
      return;
    if (isCommentedKey(index)) {
      String uncommentedKey = (String)keys.elementAt(index);
      uncommentedKey = uncommentedKey.substring(KEY_COMMENT_STRING.length()).intern();
      keys.setElementAt(uncommentedKey.trim(), index);
    }
  }

  /**
   * Removes all keys, marked as comments.
   */
  public void removeCommentedKeys()
  {
    int size = keys.length;
    // Walks down from the highest index so that a deletion never shifts entries not yet visited.
    for (int i = size - 1; i >= 0; i--)
    {
      if ( ((String) keys.elementAt(i)).startsWith(KEY_COMMENT_STRING) )
      {
        deleteKey(i);
      }
    }
  }

  /**
   * Determines whether the key is commented or not.
   *
   * @param index Index of the key to check.
   *
   * @return True if the key is commented.<br>
   *         False when it is not commented.
   */
  public boolean isCommentedKey(int index)
  {
    if ((index == -1) || (index > getKeyCount() - 1))
      return false;

    return ((String)keys.elementAt(index)).startsWith(KEY_COMMENT_STRING);
  }

  /**
   * Determines whether the specified key is commented or not.
   *
   * @param key The key to check.
   *
   * @return True if the key is commented.<br>
   *         False when it is not commented.
   */
  public boolean isCommentedKey(String key)
  {
    // Matches the key exactly as stored, so a commented key is found only when it is passed with
    // its prefix.
    int index = getKeyIndex(key);
    if (index == -1)
      return false;

    return ((String)keys.elementAt(index)).startsWith(KEY_COMMENT_STRING);
  }

  /**
   * Adds new comment at the end of the section.
   *
   * @param comment The comment to add.
   */
  public void addComment(String comment)
  {
    String s = comment;
    // A null comment becomes the text "##null" through string concatenation.
    if (s == null || !s.startsWith(COMMENT_STRING))
      s = COMMENT_STRING + s;
    addKey(s, "");
  }

  /**
   * Insert a new comment at the specified index.
   *
   * @param index The index to insert the new comment.
   * @param comment The comment to insert.
   */
  public void insertComment(int index, String comment)
  {
    String s = comment;
    if (s == null || !s.startsWith(COMMENT_STRING))
      s = COMMENT_STRING + s;
    insertKey(index, s, "");
  }

  /**
   * Removes all stored comments, if exist.
   */
  public void removeComments()
  {
    int size = keys.length;
    for (int i = size - 1; i >= 0; i--)
    {
      if ( ((String) keys.elementAt(i)).startsWith(COMMENT_STRING) )
      {
        deleteKey(i);
      }
    }
  }

  /**
   * Determines whether the entry at the index is a comment.
   *
   * @param index CommentIndex to check.
   *
   * @return True if the entry is a comment.<br>
   *         False otherwise or if the index is not valid.
   */
  public boolean isComment(int index)
  {
    if ((index == -1) || (index > getKeyCount() - 1))
      return false;

    return ((String)keys.elementAt(index)).startsWith(COMMENT_STRING);
  }

  /**
   * Returns the entry at the given index as a line of the form "key = value";
   * comments are returned as they are.
   *
   * @param index Key of specified index to return as a String.
   *
   * @return key = value, or null if the index is not valid.
   */
  public String indexToString(int index)
  {
    if ((index == -1) || (index > getKeyCount() - 1))
      return null;

    String key = (String) keys.elementAt(index);
    // Commented keys are not comments here, so they are written as "//key = value".
    if (key != null)
      if (!key.startsWith(COMMENT_STRING))
        key += " = " + values.elementAt(index);
    return key;
  }

  /**
   * Appends the key and value of a key=value string .
   *
   * @param line The string to parse.
   */
  public void addString(String line)
  {
    // Lines that are neither comments nor contain '=' are dropped silently.
    if ( (line == null) || (line.length() == 0) )
      return;

    // A line starting with "//" is not a comment here; it is parsed below as a commented key.
    if (line.startsWith(COMMENT_STRING)) {
      addComment(line);
      return;
    }

    // find the index of the equal sign
    int equalsIndex = line.indexOf('=');

    // find the index of the key and the value
    if (equalsIndex != -1) {

      // The split is at the first '=', so the value may contain more: "a = b=c" gives key "a" and
      // value "b=c". "a =" gives key "a" with an empty value, and "=x" gives an empty key with
      // value "x".
      String keyString;
      if ((equalsIndex > 0) && (line.charAt(equalsIndex-1) == ' '))
        keyString = line.substring(0, equalsIndex-1).trim().intern();
      else
        keyString = line.substring(0, equalsIndex).trim().intern();

      String valueString;
      if ((equalsIndex+2 < line.length()) && (line.charAt(equalsIndex+1) == ' '))
        valueString = line.substring(equalsIndex+2, line.length()).trim().intern();
      else
        valueString = line.substring(equalsIndex+1, line.length()).trim().intern();
      addKey(keyString, valueString);
    }
  }

  /**
   * Creates a clone if this.
   *
   * @return The clone.
   */

  public synchronized IniSection duplicate()
  {
    IniSection section = new IniSection(sectionName);
    // The queues are copied but the strings are shared. Strings are immutable, so the two sections
    // stay independent.
    section.keys = (Queue) keys.duplicate();
    section.values = (Queue) values.duplicate();
    return section;
  }
  
  
  /**
   * Returns a String of the form:
   * <pre>
     [section]
     key1=value1
     key2=value2
     key3=value3
     ...
   * </pre>
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Unlike indexToString, this writes every entry as key=value without spaces, comments
    // included. The output is for display and does not match what IniFile.save writes.
    buf.append('[').append(getName()).append("]\n");
    int size = getKeyCount();
    for(int i=0; i<size; i++) 
      buf.append(getKey(i)).append('=').append(getValue(i)).append('\n');
    return buf.toString();
  }
}
