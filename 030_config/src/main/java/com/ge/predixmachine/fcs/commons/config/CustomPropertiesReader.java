/*
 * Reads properties with the Commons Configuration parser, rewriting and filtering keys using
 * settings from a shared CustomPropertiesConfiguration. initPropertyName adds the configured
 * prefix to keys, and nextProperty then skips the include key and keys that match the exclude
 * prefix. On the first read, the comments gathered so far are split at the last blank line into a
 * header and the first property's own comments.
 */
package com.ge.predixmachine.fcs.commons.config;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class CustomPropertiesReader extends PropertiesConfiguration.PropertiesReader
{
  private static final char PREFIX_DELIMITER = '.';
  private CustomPropertiesConfiguration config;
  /**
   * False until the first nextProperty call, so the header split runs at most once per reader.
   */
  private boolean firstPropertyRead;

  public CustomPropertiesReader(Reader reader, CustomPropertiesConfiguration config)
  {
    super(reader);
    this.config = config;
    // nextProperty compares this count with the include chain size to decide whether this reader
    // sets the layout's header comment.
    this.config.increaseReaderCount();
  }

  public CustomPropertiesReader(Reader reader, char listDelimiter, CustomPropertiesConfiguration config)
  {
    super(reader, listDelimiter);
    this.config = config;
    this.config.increaseReaderCount();
  }

  @Override
  protected void initPropertyName(String name)
  {
    String propertyNamePrefix = config.getPropertyNamePrefix();
    String excludePropertyNamePrefix = config.getExcludePropertyNamePrefix();
    // Example: with prefix "app", the key "port" becomes "app.port", while "app.port", the include
    // key, or a key that starts with the exclude prefix stays unchanged.
    if (!StringUtils.isEmpty(propertyNamePrefix) && !name.startsWith(propertyNamePrefix) &&
        !((!StringUtils.isEmpty(excludePropertyNamePrefix)) && name.startsWith(excludePropertyNamePrefix))
          && !PropertiesConfiguration.getInclude().equals(name))
      {
        super.initPropertyName(propertyNamePrefix + PREFIX_DELIMITER + name);
      }
    else
      {
        super.initPropertyName(name);
      }
  }

  private boolean isExcludedProperty(String propertyName)
  {
    if (propertyName.equalsIgnoreCase(PropertiesConfiguration.getInclude()))
      {
        return true;
      }
    String excludePropertyNamePrefix = config.getExcludePropertyNamePrefix();
    if (!StringUtils.isEmpty(excludePropertyNamePrefix))
      {
        return propertyName.startsWith(excludePropertyNamePrefix);
      }
    return false;
  }

  @Override
  public boolean nextProperty() throws IOException
  {
    boolean propertyRead = super.nextProperty();
    // Names here have already passed through initPropertyName, which leaves exclude-prefixed names
    // unprefixed, so the exclude prefix still matches them.
    while (propertyRead && isExcludedProperty(super.getPropertyName()))
      {
        propertyRead = super.nextProperty();
      }
    if (!this.firstPropertyRead)
      {
        this.firstPropertyRead = true;
        List<String> commentLines = getCommentLines();
        if (commentLines != null && !commentLines.isEmpty())
          {
            // Example: ["# head", "", "# port"] gives index 1, so the header is "# head" and the
            // property comments are ["# port"]. With no blank line the index is -1 and every line
            // stays with the property.
            int headerCommentEndIndex = getHeaderCommentEndIndex(commentLines);
            List<String> propertyComments = new ArrayList<String>();
            for (int i = headerCommentEndIndex + 1; i < commentLines.size(); i++)
              {
                propertyComments.add(commentLines.get(i));
              }
            if (config.getReaderCount() == config.getIncludeFileChainSize())
              {
                StringBuffer headerComment = new StringBuffer();
                for (int i = 0; i < headerCommentEndIndex; i++)
                  {
                    if (i > 0)
                      {
                        headerComment.append('\n');
                      }
                    headerComment.append(commentLines.get(i));
                  }
                config.getLayout().setHeaderComment(headerComment.toString());
              }
            // Refills the parser's own list in place, so the first property keeps only its own
            // comments.
            commentLines.clear();
            commentLines.addAll(propertyComments);
          }
      }
    return propertyRead;
  }

  private int getHeaderCommentEndIndex(List<String> commentLines)
  {
    // Returns the index of the last empty line, or -1 when there is none.
    int headerCommentEndIndex = commentLines.size() - 1;
    while (headerCommentEndIndex >= 0 && commentLines.get(headerCommentEndIndex).length() > 0)
      {
        headerCommentEndIndex--;
      }
    return headerCommentEndIndex;
  }
}
