/*
 * Public javax.comm port identifier that holds a SunCommPortIdentifier and forwards every call to
 * it; the static lookups go straight to the static methods there. The constructor is
 * package-private, so instances are made inside the package, here by SunCommPortIdentifier as it
 * wraps each gnu.io identifier. Each lookup therefore yields a new object.
 */
package javax.comm;

import java.io.FileDescriptor;
import java.util.Enumeration;

public class CommPortIdentifier {
										  
	/**
	 * Port type codes returned by getPortType; SunCommPortIdentifier maps the gnu.io types onto
	 * these.
	 */
	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;
	private SunCommPortIdentifier sunCommPortIdentifier = null;
  
	CommPortIdentifier(
		SunCommPortIdentifier sunCommPortIdentifier) {
			
		this.sunCommPortIdentifier = sunCommPortIdentifier;
	}
	
	/**
	 * Each call builds new identifier objects, one for each port gnu.io reports.
	 */
	public static Enumeration getPortIdentifiers() {
		
		return SunCommPortIdentifier.getPortIdentifiers();
	} 
           
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		
		return SunCommPortIdentifier.getPortIdentifier(name);
	}
    
	public static CommPortIdentifier getPortIdentifier(CommPort port) throws NoSuchPortException {
		
		return SunCommPortIdentifier.getPortIdentifier(port);
	}
    
	/**
	 * Always ends in UnsupportedOperationException, thrown by SunCommPortIdentifier.addPortName.
	 */
	public static void addPortName(String name, int portType, CommDriver driver) {
		
		SunCommPortIdentifier.addPortName(name, portType, driver);
	} 
               
	public String getName() {
		
		return this.sunCommPortIdentifier.getName();
	}

	public int getPortType() {
		
		return this.sunCommPortIdentifier.getPortType();
	}
                         
	public synchronized CommPort open(String name, int timeout) 
		throws PortInUseException {
		
		return this.sunCommPortIdentifier.open(name, timeout);
	}

	public String getCurrentOwner() {
		
		return this.sunCommPortIdentifier.getCurrentOwner();
	}
       
	public boolean isCurrentlyOwned() {
		
		return this.sunCommPortIdentifier.isCurrentlyOwned();
	}
    
	/**
	 * Listeners are kept by this instance's delegate, so they must be removed through this same
	 * identifier object.
	 */
	public void addPortOwnershipListener(CommPortOwnershipListener commportownershiplistener) {
		
		this.sunCommPortIdentifier.addPortOwnershipListener(commportownershiplistener);
	}
                
 	public void removePortOwnershipListener(CommPortOwnershipListener commportownershiplistener) {

		this.sunCommPortIdentifier.removePortOwnershipListener(commportownershiplistener);
	} 	
               
	public CommPort open(FileDescriptor filedescriptor) 
		throws UnsupportedCommOperationException {
		
		return this.sunCommPortIdentifier.open(filedescriptor);
	}
}
