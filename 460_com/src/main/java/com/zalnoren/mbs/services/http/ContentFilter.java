/*
 * Streams bytes to an underlying OutputStream while picking out placeholders written as ${key} or
 * {{key}}. A state machine in write(int) passes plain bytes through, buffers key bytes in
 * lineBuffer, and at the closing brace calls the subclass's translate, which emits the replacement
 * through the wr helpers. A backslash before $ is dropped and the $ is written literally; any
 * other escaped byte keeps its backslash. contentLength counts every byte sent out and pos counts
 * every byte received, so streamKeyBegin and streamKeyEnd give translate the input positions of
 * the placeholder.
 */
package com.zalnoren.mbs.services.http;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ContentFilter extends OutputStream {
    private static final int PROCESSING_MODE_NORMAL = 0;
    private static final int PROCESSING_MODE_DOLLAR = 1;
    private static final int PROCESSING_MODE_BUFFERING = 2;
    private static final int PROCESSING_MODE_ESCAPE = 3;
    private static final int PROCESSING_MODE_DOUBLE_CURLY = 4;
    private static final int PROCESSING_MODE_DOUBLE_CURLY_BUFFERING = 5;
    private static final int PROCESSING_MODE_DOUBLE_CURLY_CLOSE = 6;
    /**
     * Holds the key between the braces; end is its length and is reset to 0 after each
     * placeholder, so translate sees only the current key through lineBuffer and end or
     * getLineBuffer.
     */
    byte[] lineBuffer = new byte[10 * 1024];
    int end = 0;
    int pos = 0;
    protected int streamKeyBegin = 0;
    protected int streamKeyEnd = 0;
    private static final byte[] DOUBLE_OPEN = new byte[]{'{', '{'};
    int contentLength = 0;
    OutputStream out;
    private int processingMode = PROCESSING_MODE_NORMAL;

    public ContentFilter(OutputStream out) {
        this.out = out;
    }

    public String getLineBuffer() {
        return new String(lineBuffer, 0, end);
    }


    void append(int ch) {
        // Grows the buffer by 1024 bytes when it is full, so keys longer than the initial 10 KB
        // are kept whole.
        if (end == lineBuffer.length) {
            byte[] tmp = new byte[end + 1024];
            System.arraycopy(lineBuffer, 0, tmp, 0, end);
            lineBuffer = tmp;
        }
        lineBuffer[end] = (byte) ch;
        end++;
    }


    public void write(int ch) throws IOException {

        switch (processingMode) {
            case PROCESSING_MODE_NORMAL: {
                if (ch == '$') {
                    processingMode = PROCESSING_MODE_DOLLAR;
                    // Nothing is written yet; if the next byte is not {, the DOLLAR case writes
                    // the held $ together with that byte.
                    streamKeyBegin = pos; // = the position of the $ that may start ${ in the stream
                } else if (ch == '\\') {
                    processingMode = PROCESSING_MODE_ESCAPE;
                } else if (ch == '{') {
                    processingMode = PROCESSING_MODE_DOUBLE_CURLY;
                    streamKeyBegin = pos;
                } else {
                    out.write(ch);
                    contentLength++;
                }
            }
            break;
            case PROCESSING_MODE_DOLLAR: {
                if (ch == '{') {
                    processingMode = PROCESSING_MODE_BUFFERING;
                } else {
                    // Not a placeholder: '$a' writes both bytes. The second byte is written as is
                    // even if it is $, \ or {, so '$$' does not start a new key.
                    processingMode = PROCESSING_MODE_NORMAL;
                    out.write('$');
                    out.write(ch);
                    contentLength += 2;
                }
            }
            break;
            case PROCESSING_MODE_BUFFERING: {
                // The key ends at the first }, so a ${ key can never contain }.
                if (ch == '}') {
                    processingMode = PROCESSING_MODE_NORMAL;
                    streamKeyEnd = pos; // = the position of } in the stream
                    translate();
                    end = 0;
                } else {
                    append(ch);
                }
            }
            break;
            case PROCESSING_MODE_ESCAPE: {
                processingMode = PROCESSING_MODE_NORMAL;
                // Only \$ is an escape; '\n' as two bytes is written unchanged as both bytes.
                if (ch != '$') {
                    out.write('\\');
                    contentLength++;
                }
                out.write(ch);
                contentLength++;
            }
            break;
            case PROCESSING_MODE_DOUBLE_CURLY: {
                if (ch == '{') {
                    processingMode = PROCESSING_MODE_DOUBLE_CURLY_BUFFERING;
                } else {
                    processingMode = PROCESSING_MODE_NORMAL;
                    out.write('{');
                    out.write(ch);
                    contentLength += 2;
                }
            }
            break;
            case PROCESSING_MODE_DOUBLE_CURLY_BUFFERING: {
                if (ch == '}') {
                    // One } is held until the next byte shows whether the key is closed by }}.
                    processingMode = PROCESSING_MODE_DOUBLE_CURLY_CLOSE;
                } else {
                    append(ch);
                }
            }
            break;
            case PROCESSING_MODE_DOUBLE_CURLY_CLOSE: {
                processingMode = PROCESSING_MODE_NORMAL;
                if (ch == '}') {
                    streamKeyEnd = pos; // = the position of } in the stream
                    translate();
                } else {
                    // legitimate string that should besent out
                    out.write(DOUBLE_OPEN);
                    out.write(lineBuffer, 0, end);
                    out.write('}');
                    out.write(ch);
                    // For '{{a}b' this adds 2 + 1 + 2 = 5, matching the bytes '{{', 'a', '}' and
                    // 'b' just written.
                    contentLength += DOUBLE_OPEN.length + end + 2;
                }
                // Clears the key in both outcomes so the next placeholder starts with an empty
                // buffer.
                end = 0;
            }
            break;
        }

        // pos advances for every input byte, buffered ones included, so the stream key positions
        // are input offsets, not output offsets.
        pos++;
    }

    /**
     * Feeds each byte through write(int); the mode persists between calls, so a placeholder split
     * across two writes is still recognized.
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        int limit = off + len;
        for (int i = off; i < limit; i++) {
            write(buf[i]);
        }
    }

    public void flush() throws IOException {
        out.flush();
    }


    /*
      * The method that needs to be implemented to determine what to do with the content inside ${} or {{}}.
      * It handles sending data down the OutputStream if there is any; the content buffer
      * lineBuffer is reset by the caller afterwards.
      */
    abstract public void translate() throws IOException;

    protected void wr(String s) throws IOException {
        // Encodes with the platform default charset; contentLength grows by the encoded byte
        // count, not the char count.
        byte[] bytes = s.getBytes();
        out.write(bytes);
        contentLength += bytes.length;
    }

    protected void wr(char c) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits of c, so exactly one byte is
        // written and counted.
        out.write(c);
        contentLength++;
    }

    protected void wr(byte[] b) throws IOException {
        out.write(b);
        contentLength += b.length;
    }

    public int contentLength() {
        return contentLength;
    }
}
