package com.zalnoren.mbs.services.configtree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Factory interface for converting text values to supported type values /Integer and so on/ and writing\reading them to\from
 * DataOutput\DataInput.
*/
@Deprecated
public interface ObjectFactory{

  /**
   * Lists the type names this factory handles; each should be accepted by isSupported.
   */
  public String[] getSupportedTypes();
  /**
   * Returns true if this type is supported and false otherwise.
   */
  public boolean isSupported(String xmlType);

  /**
   * Returns the type for the specified class if such supported, null otherwice.
   */
  public String getTypeName(Class clazz);
  /**
   * Returns the config type of the specified value.
   * @param value type of values acceptable by this factory - if not - return null.
   * @return the type of the value. If the value is not supported it returns null.
   */
  public String getConfigTypeName(Object value);

  /**
   * Converts the <code>value</code> of the specified <code>xmlType</code> to
   * String.
   * @param value - non-null <code>value</code> of the specified
   * <code>xmlType</code>.
   * @param xmlType - the type of the <code>value</code>. Cannot be null.
   * @return the string presentation of the specified <code>value</code>.
   */
  public String toString(Object value, String xmlType);

  /**
   * Parses the <code>textValue</code> (must not be null) using the parser or the
   * factory specified by <code>xmlType</code>.
   * @param textValue - the text to be parsed.
   * @param xmlType - the type of the text.
   * @return the object specified by the <code>xmlType</code> and the <code>textValue</code>.
   */
  public Object parse(String textValue, String xmlType);

  /**
   * Writes the specified <code>value</code> (must not be null) into the specified
   * <code>out</code> according to the specified <code>xmlType</code>.
   * @param out - DataOutput stream.
   * @param value - the value to be written.
   * @param xmlType - the type of the value.
   */
  public void writeObject(String xmlType, Object value, DataOutput out) throws IOException;

  /**
   * Reads object value of the specified <code>xmlType</code> from <code>in</code>.
   * @param xmlType - the type of the value to be read.
   * @param in - the in stream from where the value should be read.
   * @return the object value of the specified <code>xmlType</code> read from
   * <code>in</code> stream.
   */
  public Object readObject(String xmlType, DataInput in) throws IOException;

}
