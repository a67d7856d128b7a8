/*
 * Middle step between gnu.io and the public NoSuchPortException. It copies the gnu.io message and,
 * through getStackTrace, reports the stack captured where gnu.io threw, not where this object was
 * created.
 */
package javax.comm;

public class SunNoSuchPortException extends Exception {
    
    private gnu.io.NoSuchPortException gnuNoSuchPortException = null;
    
    SunNoSuchPortException(gnu.io.NoSuchPortException gnuNoSuchPortException) {
        
        super(gnuNoSuchPortException.getMessage());
        
        this.gnuNoSuchPortException = gnuNoSuchPortException;
    }
    
    @Override
    public StackTraceElement[] getStackTrace() {
        
        return this.gnuNoSuchPortException.getStackTrace();
    }
}
