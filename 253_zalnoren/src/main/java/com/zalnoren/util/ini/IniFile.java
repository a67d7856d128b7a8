package com.zalnoren.util.ini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Precondition: The source type must be of the form:
  <code>
  <pre>
   [Section Name 1]
   key1  =  value1
   key2  =  value2

   [Section Name 2]
   key1  =  value1
   key2  =  value2
  </pre>
 * </code>
 * All entries are case sensitive.
 * All whitespace at start and end of these values is deleted.
 */
public class IniFile
{
  /**
   * The queue containing all the IniSections.
   */
  protected Queue sections;

  /**
   * The last Ini file loaded from stream, if any.
   */
  protected File lastLoadedFile;

  /**
   * Creates an empty IniFile without sections.
   *
   */
  public IniFile()
  {
    sections = new Queue();
  }


  /**
   * Reads the content from an ini file into this instance
   */
  public void load(File iniFile) throws IOException
  {
    lastLoadedFile = iniFile;
    // The file is recorded before it is opened, so getLastLoadedFile reports it even when opening
    // fails.
    FileReader fReader = new FileReader(iniFile);
    BufferedReader reader = new BufferedReader(fReader);
    try {
      load(reader);
    } finally {
      // Closing the BufferedReader also closes the FileReader, so the second close does nothing.
      // Close errors are discarded so they never replace an exception thrown by load.
      closeQ(reader);
      closeQ(fReader);
    }
  }
  
  /**
   * Closes quietly: null is skipped and an IOException from close is discarded.
   */
  private void closeQ(Reader reader) {
    if (null != reader) {
      try {
        reader.close();
      } catch (IOException e) {}
    }
  }

  /**
   * Reads the content from an input stream into this instance
   */
  public void load(InputStream inputStream) throws IOException
  {
    // A stream has no file, so the file from any earlier load is forgotten.
    lastLoadedFile = null;
    // Uses the platform default charset. Closing the readers in finally also closes the caller's
    // stream.
    InputStreamReader iReader = new InputStreamReader(inputStream);
    BufferedReader reader = new BufferedReader(iReader);
    try {
      load(reader);
    } finally {
      closeQ(reader);
      closeQ(iReader);
    }
  }

  /**
   * Replaces all sections. Lines before the first section header are dropped, and every later line
   * goes to the most recent section. A repeated header creates a second section with the same
   * name; the two are not merged.
   */
  private void load(BufferedReader reader) throws IOException {
    // Overwrite current instance.
    sections.removeAll();

    IniSection section = null;
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      line = line.trim();
      if (isSection(line)) {
        // Only the brackets are stripped, so "[ a ]" yields the name " a ".
        section = new IniSection(line.substring(1, line.length() - 1));
        addSection(section);
      } else if (section != null) {
        // Do not add to null section (no [] found)
        section.addString(line);
      }
    }
  }
  
  private boolean isSection(String line) {
    // Needs at least one character between the brackets. "[a]" is a section, but "[]" is not and
    // is handled as an ordinary line.
    return ((line != null) &&
        (line.length()>2) &&
        (line.charAt(0)=='[') &&
        (line.charAt(line.length()-1)==']')
  
    );
  }

  /**
   * Stores this instance into a specific file.
   */
  public void save(File iniFile) throws IOException {
    FileWriter fWriter = new FileWriter(iniFile);
    BufferedWriter writer = new BufferedWriter(fWriter);
    try {
      save(writer);
      writer.close();
    } finally {
      // Closing the BufferedWriter first flushes its buffered text before the FileWriter is
      // closed.
      closeQ(writer);
      closeQ(fWriter);
    }
  }
  
  /**
   * Stores this instance to stream
   */ 
  public void save(OutputStream stream) throws IOException {
    // Uses the platform default charset. Closing the writers also closes the caller's stream.
    OutputStreamWriter oWriter = new OutputStreamWriter(stream);
    BufferedWriter writer = new BufferedWriter(oWriter);
    try {
      save(writer);
      writer.close();
    } finally {
      closeQ(writer);
      closeQ(oWriter);
    }
  }

  
  private void closeQ(Writer writer) {
    if (writer != null)
      try {
        writer.close();
      } catch (IOException e) {}
  }

  /**
   * Each section is written as its header, then its entries, then a blank line. Comments are
   * written as they are and commented keys as "//key = value", so load reads both back as the same
   * entries.
   */
  private void save(BufferedWriter writer) throws IOException {
    for(int s=0; s<getSectionCount(); s++) {
      writer.write("[");
      writer.write(getSection(s).getName());
      writer.write("]");
      writer.newLine();
      for(int v=0; v<getSection(s).getKeyCount(); v++) {
        writer.write(getSection(s).indexToString(v));
        writer.newLine();
      }
      writer.newLine();
    }
  }

  /**
   * Adds a new section at the end. Null is ignored.
   *
   * @param section The section to add
   */
  public void addSection(IniSection section) {
    if (section != null) {
      // The section goes after the current last index.
      sections.append(section, true);
    }
  }

  /**
   * Determines if a specific section exists in this instance.
   *
   * @param section The section to find.
   *
   * @return If the section was found.
   */
  public boolean containsSection(IniSection section)
  {
    return getSectionIndex(section) != -1;
  }

  /**
   * Deletes a specific section. Does nothing if the section does not exist.
   *
   * @param section The section to delete.
   */
  public void deleteSection(IniSection section) 
  {
    // IniSection does not override equals, so only this very instance matches.
    int index = sections.indexOf(section);
    if (index != -1)
      sections.removeElementAt(index);
  }

  /**
   * Deletes all IniSections.
   */
  public void deleteAllSections()
  {
    sections.removeAll();
  }

  /**
   * Deletes a section which have a specific sections name. Does nothing if the section
   * does not exist.
   *
   * @param sectionName The section name to delete
   * @param ignoreCase If true, the method ignores when string's character match
   * case or a mismatch.
   */
  public void deleteSection(String sectionName, boolean ignoreCase)
  {
    // Only the first section with a matching name is removed. Later sections with the same name
    // stay.
    int found = -1;
    int size = sections.length;
    for (int i = 0; i < size; i++)
    {
      String sname = getSection(i).getName();
      if (ignoreCase)
      {
        if (sname.equalsIgnoreCase(sectionName))
        {
          found = i;
          break;
        }
      }
      else if (sname.equals(sectionName))
      {
        found = i;
        break;
      }
    }

    if (found != -1)
    {
      sections.removeElementAt(found);
    }
  }

  /**
   * Gets the IniSection with the specified index
   *
   * @param index The index of the IniSection to return
   *
   * @return The IniSection.<br>
   *         null - if not found.
   */
  public IniSection getSection(int index)
  {
    // Negative indexes other than -1 also yield null, through Queue.elementAt.
    if ((index != -1) && (index <= getSectionCount()-1))
      return (IniSection) sections.elementAt(index);
    else
      return null;
  }

  /**
   * Returns the first section with specified  sectionName and ignoreCase.
   *
   * @param sectionName The IniSections name
   * @param ignoreCase If true, the method ignores when string's character match case or
   * a mismatch.
   *
   * @return The IniSection instance.<br>
   *         null if not found.
   */
  public IniSection getSection(String sectionName, boolean ignoreCase)
  {
    int found = -1;
    int size = sections.length;
    IniSection section = null;
    for (int i = 0; i < size; i++)
    {
      section = (IniSection) sections.elementAt(i);
      if (ignoreCase)
      {
        if (section.getName().equalsIgnoreCase(sectionName))
        {
          found = i;
          break;
        }
      }
      else if (section.getName().equals(sectionName))
      {
        found = i;
        break;
      }
    }

    // After an unsuccessful loop, section still holds the last one examined, so the found check is
    // what yields null.
    return (found != -1) ? section : null;
  }

  /**
   * Return the number of sections.
   *
   * @return The number of sections.
   */
  public int getSectionCount()
  {
    return sections.length;
  }

  /**
   * Returns the index of the specified section.
   *
   * @param section The section to find
   *
   * @return The section index.<br>
   *          -1 if not found.
   */
  public int getSectionIndex(IniSection section)
  {
    return sections.indexOf(section);
  }

  /**
   * Insert a new section at specified index.
   *
   * @param section The section to insert.
   * @param index The position where to insert.
   */
  public void insertSection(IniSection section, int index) 
  {
    // An out-of-range index, including one equal to the current count, appends the section at the
    // end instead of failing.
    if ((index > -1) && (index < sections.length))
      sections.insertElementAt(section, index);
    else
      addSection(section);
  }

  /**
   * Replace the section at the given th index with specified section.
   *
   * @param section The new section to replace with.
   * @param index The position of the section to replace.
   */
  public void setSection(IniSection section, int index)
  {
    // An out-of-range index appends the section rather than replacing one.
    if ((index > -1) && (index < sections.length))
      sections.setElementAt(section, index);
    else
      addSection(section);
  }

  /**
   * Creates a clone of this IniFile.
   *
   * @return The clone of this IniFile instance.
   */
  public synchronized IniFile duplicate()
  {
    // Each section is duplicated, so edits to the copy do not reach this instance. lastLoadedFile
    // is not carried over.
    IniFile file = new IniFile();
    int size = sections.length;
    for (int i = 0; i < size; i++)
    {
      file.addSection(((IniSection) sections.elementAt(i)).duplicate());
    }
    return file;
  }

  /**
   * Returns the last ini file loaded, if any.
   *
   * @return The last ini file  loaded.
   */
  public File getLastLoadedFile()
  {
    return lastLoadedFile;
  }
  
  /**
   * Returns the identity of this instance followed by all its sections.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(100);
    buf.append("IniFile: ").append(super.toString()).append('\n');
    
    int size = getSectionCount();
    for(int i=0; i<size; i++) 
      buf.append(getSection(i).toString()).append('\n');
    
    return buf.toString();
  }
}
