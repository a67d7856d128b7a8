/*
 * Serializes and deserializes collections, arrays and string-keyed maps of Externalizable items,
 * and converts ConvertableExternalizable containers into their converted forms. Every writer emits
 * an int element count through PDataStream and then each element in iteration order. The matching
 * reader reads that count first and then the same number of elements, so each write must be paired
 * with its own read in the same order. Readers build empty instances through an InstanceFactory
 * and let each one fill itself from the stream. String keys and values read back are interned.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable.util;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ExternalizableUtil
{
    /**
     * Throws even when reached through reflection, so the class is never instantiated.
     */
    private ExternalizableUtil()
    {
        throw new AssertionError();
    }
    
    public static void writeExternalizableCollection( Collection<? extends Externalizable> col, OutputStream oStream )
    throws Exception
    {
        int size = col.size();
        PDataStream.writeInt( size, oStream );
        for(Externalizable item : col)
        {
            item.writeObject( oStream );
        }
    }
    
    /**
     * The caller supplies and receives back the same collection, so elements are appended to
     * whatever it already holds; a count of zero adds nothing.
     */
    public static <C extends Collection<E>, E extends Externalizable>  C readExternalizableCollection( C col, InstanceFactory<E> factory, InputStream iStream )
    throws Exception
    {
        int size = PDataStream.readInt( iStream );
        for(int i=0;i<size;i++)
        {
            // A fresh instance per element is required because readObject fills the object in
            // place from the stream.
            E instance = factory.newInstance();
            instance.readObject( iStream );
            col.add(instance);
        }
        return col;
    }
    
    /**
     * Values are read with readUTF and interned; the count must come from writeStringCollection or
     * from a writer using the same int-then-UTF layout.
     */
    public static <C extends Collection<String>> C readStringCollection( C collection, InputStream iStream )
    throws IOException
    {
        int size = PDataStream.readInt( iStream );
        for(int i=0;i<size;i++)
            collection.add( PDataStream.readUTF( iStream ).intern() );
        return collection;
    }
    
    public static void writeStringCollection( Collection<String> collection, OutputStream oStream )
    throws IOException
    {
        int size = collection.size();
        PDataStream.writeInt( size, oStream);
        for(String item : collection)
            PDataStream.writeUTF( item, oStream );
    }
    
    public static <T extends Externalizable> void writeExternalizableArray( T[] values, OutputStream oStream )
            throws Exception
        {
            int size = values.length;
            PDataStream.writeInt( size, oStream );
            for(T value : values)
            {
                value.writeObject( oStream );
            }
        }
    
    /**
     * The factory's newArray supplies the typed array, since generic T[] cannot be created
     * directly; for a count of 3 it is asked for a length-3 array.
     */
    public static <T extends Externalizable> T[] readExternalizableArray( InstanceFactory<T> factory, InputStream iStream )
    throws Exception
    {
        int size = PDataStream.readInt( iStream );
        T[] retval = factory.newArray(size);
        for(int i=0;i<size;i++)
        {
            T instance = factory.newInstance();
            instance.readObject( iStream );
            retval[i] = instance;
        }
        return retval;
    }
    
    /**
     * Each entry is written as its UTF key immediately followed by the value's own serialized
     * form, in the map's iteration order.
     */
    public static <E extends Externalizable> void writeExternalizableMap( Map<String, E> map, OutputStream oStream )
    throws Exception
    {
        int size = map.size();
        PDataStream.writeInt( size, oStream );
        for(Map.Entry<String, E> entry : map.entrySet())
        {
            PDataStream.writeUTF( entry.getKey(), oStream );
            entry.getValue().writeObject( oStream );
        }
    }
    
    public static <E extends Externalizable> Map<String, E> readExternalizableMap( InstanceFactory<? extends E> factory, InputStream iStream )
    throws Exception
    {
        int size = PDataStream.readInt( iStream );
        // A load factor of 1.0 means the table never resizes while filling: for 5 entries the
        // capacity rounds up to 8, giving a threshold of 8. The result is a HashMap, so the
        // written order is not kept.
        Map<String, E> retval = new HashMap<String, E>( size, 1.0f );
        for( int i=0; i<size; i++ )
        {
            String key = PDataStream.readUTF( iStream );
            E instance = factory.newInstance();
            instance.readObject( iStream );
            retval.put( key.intern(), instance);
        }
        return retval;
    }
    
    /**
     * @param <R> the return type
     * @param <T> the type the convertables convert to
     * @param col collection the converted elements are added to
     * @param convertables collection of convertables {@linkplain ConvertableExternalizable}
     * @return collection of the converted elements
     */
    @SuppressWarnings("unchecked")
    public static <R extends Collection<T>, T, C extends ConvertableExternalizable<? extends T>> R convertCollection( R col , Collection<C> convertables )
    {
        // When the source is null or empty, the given collection is returned untouched.
        if(convertables == null || convertables.isEmpty())
            return col;
        
        for(ConvertableExternalizable<? extends T> convertable : convertables)
            col.add( (T) convertable.convert() );        
        return col;
    }
    
    /**
     * The argument must not be null, because entrySet() is called on it directly. Keys are copied
     * as they are, without interning.
     */
    public static <T, C extends ConvertableExternalizable<? extends T>> Map<String, T> convertMap( Map<String, C> convertables )
    {
        Map<String, T> retval = new HashMap<String, T>(16, 0.75f);
        for(Map.Entry<String, C> convertable : convertables.entrySet())
            retval.put(convertable.getKey(), convertable.getValue().convert());
        
        // When there are no entries, the value from CommonUtility.emptyMap() is returned instead
        // of the freshly built map.
        return retval.isEmpty() ? CommonUtility.<String, T>emptyMap() : retval;
    }
}
