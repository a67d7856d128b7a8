package com.zalnoren.mbs.impl.services.util.telnet;

/**
 * Fixed-capacity byte buffer for an edited input line; only the first count bytes of buffer are
 * content, and the capacity never grows.
 */
class ByteArray{

    byte[] buffer;
    int count = 0;
    
    /**
     * Constructor
     * 
     * @param maxsize 
     */
    public ByteArray(int maxsize){
        buffer = new byte[maxsize];
    }
 
    /**
     * Add new byte
     * 
     * @param b byte
     */
    public void add(byte b){
        insert(b, count); // to end
    }
 
    /**
     * Insert byte
     * 
     * @param b   byte value.
     * @param pos position to insert at.
     */
    public void insert(byte b, int pos){

        if (pos < buffer.length) {

            //Try to insert...
            int i = count + 1;
            if(i < buffer.length) {
                for(; i > pos; i--) {
                    buffer[i] = buffer[i - 1];
                }
                buffer[i] = b;
                count++;
            } else {
                buffer[pos] = b;
            }

        } //else do nothing
    }
 
    /**
     * Delete byte at position pos.
     * 
     * @param pos
     */
    public void delete(int pos){

        if (pos < buffer.length) {
            // Starts at pos - 1, so delete(pos) removes the byte just before pos, as a backspace
            // would; with pos 0 this indexes -1 when count exceeds 0.
            for (int i = pos - 1; i < (count - 1); i++) {//shift to LEFT
                buffer[i] = buffer[i+1];
            }

            // count is decremented even when the buffer was empty, so it can go negative.
            count--;
        } //else do nothing
    }

    /**
     * Return the number of bytes in the array.
     * 
     * @return :size of virtual buffer.
     */
 
    public int size() {
        return count;
    }

    /**
     * Replace current buffer content with the incoming one.
     * 
     * @param buf
     */
    public void replaceAll(byte[] buf){
        // The incoming array must fit in buffer; a longer one makes arraycopy throw after count
        // has already been changed.
        count = buf.length;
        System.arraycopy(buf, 0, buffer, 0, count);
    }

    /**
     * Copy content of internal buffer into some other buffer.
     * 
     * @param buf
     */
    public void copyInto(byte[] buf){
        System.arraycopy(buffer, 0, buf, 0, count);
    }

    /**
     * Removes all elements from this ByteArray.
     */
    public void clear(){
        count = 0;
    }
        
    /**
     * Returns String representation.
     * 
     * @return String representation of buffer.
     */
    public String toString(){
        // Decodes with the platform default charset.
        return new String(buffer, 0, count);
    }   
}
