/*
 * Public lookup-failure exception that copies the message of its SunNoSuchPortException and
 * reports that exception's stack trace, which is in turn the gnu.io one.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
    
    private SunNoSuchPortException sunNoSuchPortException = null;
    
    NoSuchPortException(SunNoSuchPortException sunException) {
        
        super(sunException.getMessage());
        
        this.sunNoSuchPortException = sunException;
    }
    
    @Override
    public StackTraceElement[] getStackTrace() {
        
        return sunNoSuchPortException.getStackTrace();
    }
}
