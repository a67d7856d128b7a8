/*
 * Builds a tree of a device's services, characteristics and descriptors once, at construction, and
 * wraps each node with the public methods its runtime class declares. A caller can then list that
 * tree or call one of those methods by position. The build runs buildServices,
 * buildCharacteristics, buildDescriptors and buildMethods in turn, and print walks the same tree
 * through printCharacteristics, printDescriptors and printMethods. Positions in these lists are
 * the IDs that print shows and that both execute methods parse. Listing and execution agree
 * because both read the same services list, and nothing rebuilds that list.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattService;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

public class GattDeviceDataManager {

    /**
     * One indentation step per tree level, so characteristics are indented by three spaces,
     * descriptors by six and method rows by up to nine.
     */
    private static final String OFFSET = "   ";
    /**
     * Joins indices into path IDs; for example, device "d", service 0, characteristic 2 and method
     * 1 give "d/0/2/1".
     */
    private static final char ID_NODE = '/';
    private final List<Serv> services = new LinkedList<Serv>();
    private final BluetoothLEDevice device;
    
    public GattDeviceDataManager(BluetoothLEDevice device) {
        this.device = device;
        
        // The tree reflects the device's services only as they were at this moment.
        buildServices();
    }
    
    private void buildServices() {
        GattService[] _services = device.getServices();
        // Null arrays and null entries are skipped. A SecurityException drops only that service,
        // and every later service moves down one index: if service 1 fails, the device's third
        // service is listed and executed as 1.
        if (_services != null) {
            for (int j = 0; j < _services.length; j++) {
                GattService service = _services[j];

                if(service != null) {
                    try {
                        services.add( buildCharacteristics(service) );
                    } catch (SecurityException e) {
                    }
                }
            }
        }
    }

    private Serv buildCharacteristics(GattService service) {
        Serv s = new Serv();
        List<Char> characteristics = new LinkedList<Char>();

        GattCharacteristic[] _characteristics = service.getCharacteristics();
        if (_characteristics != null) {
            for (int j = 0; j < _characteristics.length; j++) {
                GattCharacteristic characteristic = _characteristics[j];
                if(characteristic != null) {
                    try {
                        // A SecurityException from buildDescriptors drops this whole
                        // characteristic, and the later characteristics shift down one index.
                        characteristics.add( buildDescriptors(characteristic) );
                    } catch (SecurityException e) {
                    }
                }
            }
        }
        
        s.service = service;
        s.characteristics = characteristics;
        
        return s;
    }
    
    private Char buildDescriptors(GattCharacteristic characteristic) {
        Char c = new Char();
        List<Descr> descriptors = new LinkedList<Descr>();

        GattDescriptor[] _descriptors = characteristic.getDescriptors();
        if (_descriptors != null) {
            for (int i = 0; i < _descriptors.length; i++) {
                GattDescriptor descriptor = _descriptors[i];
                if(descriptor != null) {
                    try {
                        Descr d = new Descr();
                        d.descriptor = descriptor;
                        // A failure here drops only this descriptor; the rest of the
                        // characteristic is still kept.
                        d.methods = buildMethods(descriptor.getClass());
                        
                        descriptors.add(d);
                    } catch (SecurityException e) {
                    }
                }
            }
        }
        
        c.characteristic = characteristic;
        c.descriptors = descriptors;
        // This call sits outside the try blocks, so a SecurityException here reaches
        // buildCharacteristics and drops the entire characteristic.
        c.methods = buildMethods(characteristic.getClass());
        
        return c;
    }
    
    /**
     * Keeps only public methods declared directly by the runtime class, so inherited methods are
     * left out. getDeclaredMethods guarantees no particular order, and the list position is the
     * method ID that execute uses.
     */
    private List<Method> buildMethods(Class<?> clazz) {
        List<Method> methods = new LinkedList<Method>();
        
        Method[] _methods = clazz.getDeclaredMethods();
        for(int j = 0; j < _methods.length; j++) {
            if( (_methods[j].getModifiers() & Modifier.PUBLIC) != 0) {
                methods.add( _methods[j] );
            }
        }

        return methods;
    }
    
    /**
     * While this is false, rows for services, characteristics and descriptors get BLANK_ID, and
     * only method rows carry a path ID.
     */
    private static final boolean DUMP_PARTIAL_ID = false;
    private static final String BLANK_ID = "  ---  ";

    /**
     * The print flag writes lines to writer, and a non-null entries list collects two-column rows;
     * both can be used at once. Method rows appear only when full is true, and each entries row
     * prefixes its text with "| ".
     */
    public void print(List<String[]> entries, String devId, PrintStream writer, boolean full, boolean print) {
        for (int i=0; i < services.size(); i++) {
            Serv s = services.get(i);
            // The index comes first, as in "0 'name'", which is the number a user passes to
            // execute.
            String msg = i + " '" + s.service.getAssignedName() + "'";
            String curId = devId + ID_NODE + i;

            if(print) {
                writer.println(msg);
            }
            if(entries != null) {
                entries.add(new String[] { (DUMP_PARTIAL_ID  ? curId : BLANK_ID), "| " + msg });
            }

            printCharacteristics(entries, curId, s.characteristics, writer, full, print);
        }
    }
    
    private void printCharacteristics(List<String[]> entries, String id, List<Char> characteristics, PrintStream writer, boolean full, boolean print) {
        for (int i=0; i < characteristics.size(); i++) {
            Char c = characteristics.get(i);
            String msg = i + " '" + c.characteristic.getAssignedName() + "'";
            String curId = id + ID_NODE + i;
            
            if(print) {
                writer.println(OFFSET + msg);
            }
            if(entries != null) {
                entries.add(new String[] { (DUMP_PARTIAL_ID  ? curId : BLANK_ID), "| " + OFFSET + msg });
            }
            
            if(full) {
                printMethods(entries, curId, c.methods, writer, OFFSET+OFFSET, print);
            }
            
            printDescriptors(entries, curId, c.descriptors, writer, full, print);
        }
    }
    
    private void printDescriptors(List<String[]> entries, String id, List<Descr> descriptors, PrintStream writer, boolean full, boolean print) {
        for (int i=0; i < descriptors.size(); i++) {
            Descr descriptor = descriptors.get(i);
            String msg = i + " '" + descriptor.descriptor.getAssignedName() + "'";
            String curId = id + ID_NODE + i;
            
            if(print) {
                writer.println(OFFSET+OFFSET + msg);
            }
            if(entries != null) {
                entries.add(new String[] { (DUMP_PARTIAL_ID  ? curId : BLANK_ID), "| " + OFFSET+OFFSET + msg });
            }
            
            if(full) {
                printMethods(entries, curId, descriptor.methods, writer, OFFSET+OFFSET+OFFSET, print);
            }
        }
    }
    
    /**
     * Printed lines show full signatures with modifiers and throws clauses. Rows in entries use
     * the compact form and a path ID, which is built only when entries is non-null.
     */
    private void printMethods(List<String[]> entries, String id, List<Method> methods, PrintStream writer, String offset, boolean print) { 
        for(int i = 0; i < methods.size(); i++) {
            Method m = methods.get(i);

            if(print) {
                String msg = "" + i + " " + Utils.methodToString(m);
                writer.println(offset + msg);
            }
            
            if(entries != null) {
                String curId = id + ID_NODE + i;
                String descr = offset + i + " " + Utils.methodToString(m, true);
                entries.add( new String[] { curId, "| "+descr } );
            }
        }
    }
    
    /**
     * The service, characteristic and method arguments are parsed and range-checked in that order.
     * The first failure prints a message and returns without invoking anything. On success the
     * method runs on the characteristic itself.
     */
    public void execute(String serviceParam, String characteristicParam, String methodParam, String[] params, PrintStream writer) {
        int serviceIndex = -1;
        try {
            serviceIndex = Integer.parseInt(serviceParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid service ID value! : " + serviceParam);
            return;
        }
        
        // A parse failure echoes the raw text, while this check echoes the parsed number; for
        // example, "-1" parses but is rejected here.
        if(serviceIndex < 0 || serviceIndex >= services.size()) {
            writer.println("Invalid service ID value! : " + serviceIndex);
            return;
        }
        
        Serv s = services.get(serviceIndex);
        int characteristicIndex = -1;
        try {
            characteristicIndex = Integer.parseInt(characteristicParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid characteristic ID value! : " + characteristicParam);
            return;
        }
        
        if(characteristicIndex < 0 || characteristicIndex >= s.characteristics.size()) {
            writer.println("Invalid characteristic ID value! : " + characteristicIndex);
            return;
        }
        
        Char c = s.characteristics.get(characteristicIndex);
        int methodIndex = -1;
        try {
            methodIndex = Integer.parseInt(methodParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid method ID value! : " + methodParam);
            return;
        }
        
        if(methodIndex < 0 || methodIndex >= c.methods.size()) {
            writer.println("Invalid method ID value! : " + methodIndex);
            return;
        }
        
        Method method = c.methods.get(methodIndex);
        
        writer.println(device.getName() + "/" + s.service.getAssignedName() + "/" + c.characteristic.getAssignedName());
        writer.println("--------------------------------------------");
        
        writer.println(Utils.methodToString(method));
        Class<?>[] paramTypes = method.getParameterTypes();
        // A null params array is rejected only when the method takes arguments. For a no-argument
        // method, convertTypes returns null, and invoke accepts null.
        if(paramTypes.length > 0 && params == null) {
            writer.println("Missing parameters!");
            return;
        }
        
        try {
            // Conversion errors and InvocationTargetException from the method itself are both
            // caught below and printed as stack traces to writer instead of being thrown.
            Object result = method.invoke(c.characteristic, Utils.convertTypes(paramTypes, params));
            Class<?> returnType = method.getReturnType();
            
            // A null result from a non-void method prints as "Method result: null", because
            // resultToString returns null.
            if( returnType.equals(Void.TYPE)) {
                writer.println("Method has been executed successfully!");
            } else {
                writer.println("Method result: " + Utils.resultToString(returnType, result));
            }
        } catch(Exception e) {
            e.printStackTrace(writer);
        }
    }
    
    /**
     * Does the same as the characteristic overload with a descriptor index between the
     * characteristic and the method. The method is taken from the descriptor's list and invoked on
     * the descriptor.
     */
    public void execute(String serviceParam, String characteristicParam, String descriptorParam, String methodParam, String[] params, PrintStream writer) {
        int serviceIndex = -1;
        try {
            serviceIndex = Integer.parseInt(serviceParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid service ID value! : " + serviceParam);
            return;
        }
        
        if(serviceIndex < 0 || serviceIndex >= services.size()) {
            writer.println("Invalid service ID value! : " + serviceIndex);
            return;
        }
        
        Serv s = services.get(serviceIndex);
        int characteristicIndex = -1;
        try {
            characteristicIndex = Integer.parseInt(characteristicParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid characteristic ID value! : " + characteristicParam);
            return;
        }
        
        if(characteristicIndex < 0 || characteristicIndex >= s.characteristics.size()) {
            writer.println("Invalid characteristic ID value! : " + characteristicIndex);
            return;
        }
        
        Char c = s.characteristics.get(characteristicIndex);
        int descriptorIndex = -1;
        try {
            descriptorIndex = Integer.parseInt(descriptorParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid descriptor ID value! : " + descriptorParam);
            return;
        }
        
        if(descriptorIndex < 0 || descriptorIndex >= c.descriptors.size()) {
            writer.println("Invalid descriptor ID value! : " + descriptorIndex);
            return;
        }
        
        Descr d = c.descriptors.get(descriptorIndex);
        int methodIndex = -1;
        try {
            methodIndex = Integer.parseInt(methodParam);
        } catch(NumberFormatException ne) {
            writer.println("Invalid method ID value! : " + methodParam);
            return;
        }
        
        if(methodIndex < 0 || methodIndex >= d.methods.size()) {
            writer.println("Invalid method ID value! : " + methodIndex);
            return;
        }
        
        Method method = d.methods.get(methodIndex);
        
        writer.println(device.getName() + "/" + s.service.getAssignedName() + "/" + c.characteristic.getAssignedName() + "/" + d.descriptor.getAssignedName());
        writer.println("--------------------------------------------");
        
        writer.println(Utils.methodToString(method));
        Class<?>[] paramTypes = method.getParameterTypes();
        if(paramTypes.length > 0 && params == null) {
            writer.println("Missing parameters!");
            return;
        }
        
        try {
            Object result = method.invoke(d.descriptor, Utils.convertTypes(paramTypes, params));
            Class<?> returnType = method.getReturnType();
            
            if( returnType.equals(Void.TYPE)) {
                writer.println("Method has been executed successfully!");
            } else {
                writer.println("Method result: " + Utils.resultToString(returnType, result));
            }
        } catch(Exception e) {
            e.printStackTrace(writer);
        }
    }

}
