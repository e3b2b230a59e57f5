/*
 * A string-keyed store of values in which every value is kept as text, with typed getters that
 * parse on demand and return a caller's default when the key is absent or the text can't be
 * parsed. Each set or remove also records the key in a second table of locally changed keys, which
 * merge checks so that values pulled from another collection never overwrite local edits.
 * serialize writes every key and value as a pair of strings, and assign reads pairs back until the
 * input is used up, replacing the current contents.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ValuesCollection
{
	static final String LOG_TAG = "FW";
	
    /**
     * Live key to ValueKeeper entries; every getter, serialize and copy read from here.
     */
    private Hashtable softFieldsHash = new Hashtable();
    /**
     * Keys changed locally by setValue or remove, so merge leaves them alone; a removed key keeps
     * its last value here, which only marks the key.
     */
    private Hashtable dirtyHash = new Hashtable();
    
    @Override
	public String toString() 
    {
    	return softFieldsHash.toString();
	}
    
    public void setValue(String name, int value)
    {
    	internalSetValue(name, new ValueKeeper(value));
    }
    
    public void setValue(String name, long value)
    {
    	internalSetValue(name, new ValueKeeper(value));
    }
    
    public void setValue(String name, String value)
    {
    	internalSetValue(name, new ValueKeeper(value));
    }
    
    public void setValue(String name, byte[] data)
    {
    	internalSetValue(name, new ValueKeeper(data));
    }
    
    /**
     * Byte arrays are stored as Base64 text; a missing key gives the default, while a stored empty
     * or undecodable value gives an empty array, not the default.
     */
    public byte[] getValue(String name, byte[] defaultVal)
    {
        ValueKeeper v = internalGetValue(name);
        if (v != null)
        	try
        	{
        		defaultVal = v.toByteArray();
        	}
        	catch (Exception e)
        	{
        	}
        return defaultVal;
    }
    
    /**
     * A parse failure is swallowed and the default returned, for example a key set to the long
     * 5000000000 overflows parseInt, so getValue(name, -1) gives -1.
     */
    public int getValue(String name, int defaultVal)
    {
        ValueKeeper v = internalGetValue(name);
        if (v != null)
        	try
        	{
        		defaultVal = v.toInt();
        	}
        	catch (Exception e)
        	{
        	}
        return defaultVal;
    }
    
    public long getValue(String name, long defaultVal)
    {
        ValueKeeper v = internalGetValue(name);
        if (v != null)
        	try
        	{
        		defaultVal = v.toLong();
        	}
        	catch (Exception e)
        	{
        	}
        return defaultVal;
    }

    /**
     * Works for any stored type because each value keeps its text form, for example after
     * setValue("n", 42) this returns "42".
     */
    public String getValue(String name, String defaultVal)
    {
    	ValueKeeper v = internalGetValue(name);
		return (v == null) ? defaultVal : v.toString();
    }
    
    public Enumeration getKeys()
    {
    	return softFieldsHash.keys();
    }
    
    /**
     * Recording the removed key as dirty stops a later merge from bringing the old value back.
     */
    public void remove(String key)
    {
    	Object o = softFieldsHash.get(key);
    	if (o != null)
    		dirtyHash.put(key, o);
    	softFieldsHash.remove(key);
    }
    
    /**
     * Clearing dirtyHash too means a later merge may restore every key from the other collection.
     */
    public void removeAll()
    {
    	dirtyHash.clear();
    	softFieldsHash.clear();
    }
    
    /**
     * Returns null after logging if writing fails, so callers must check before storing the
     * result.
     */
    public byte[] serialize()
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] out = null;
        
        try
        {
			serialize(dos);
	        // Bytes are taken before closing; DataOutputStream writes straight into the byte
	        // stream, so nothing is still pending.
	        out = baos.toByteArray();
			dos.close();
			baos.close();
        }
        catch (Exception e)
        {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
            out = null;
        }
        
        return out;
    }
    
    public boolean assign(byte[] data)
    {
    	// A null array returns false at once and leaves the current contents untouched.
    	return (data != null) ? assign(data, 0, data.length) : false;
    }
    
    public boolean assign(byte[] data, int offset, int size)
    {
    	// Contents are cleared first, so on a read failure the collection holds only the pairs
    	// read before the error and false is returned.
    	removeAll();
    	boolean ok = false;
    	ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, size);
        DataInputStream dis = new DataInputStream(bais);
    	try
		{
        	assign(dis);
            dis.close();
            bais.close();
            ok = true;
		}
		catch (Exception e)
		{}
		return ok;
    }

    /**
     * Copies each key of old that is not dirty here, overwriting any clean local value and sharing
     * the same ValueKeeper object with old.
     */
    public void merge(ValuesCollection old)
    {
    	Enumeration eKeys = old.softFieldsHash.keys();
    	while (eKeys.hasMoreElements())
        {
    		String key = (String) eKeys.nextElement();
    		if (dirtyHash.get(key) == null)
    			softFieldsHash.put(key, old.softFieldsHash.get(key));
        }
    }
    
    protected void assign(DataInputStream dis) throws IOException
    {
    	// For a ByteArrayInputStream, available() is the count of unread bytes in the range, so
    	// pairs are read until it is used up; restored values are plain strings and their typed
    	// caches fill on first use.
    	while (dis.available() > 0)
        {
            String key = CommonUtils.safeReadString(dis);
            String value = CommonUtils.safeReadString(dis);
            softFieldsHash.put(key, new ValueKeeper(value));
        }
    }
    
    protected void serialize(DataOutputStream dos) throws IOException
    {
    	// Output order follows Hashtable enumeration, not insertion order; ints and longs are
    	// written as decimal text and byte arrays as Base64.
    	Enumeration eKeys = softFieldsHash.keys();
        while (eKeys.hasMoreElements())
        {
            String key = (String) eKeys.nextElement();
            ValueKeeper value = (ValueKeeper) softFieldsHash.get(key);
            
            CommonUtils.safeWriteString(dos, key);
            CommonUtils.safeWriteString(dos, value.toString());
        }
    }
    
    protected ValueKeeper internalGetValue(String name)
    {
    	Object o = softFieldsHash.get(name);
    	return (ValueKeeper)o;
    }
    
    protected void internalSetValue(String name, ValueKeeper value)
    {
		dirtyHash.put(name, value);
		softFieldsHash.put(name, value);
    }

	/**
	 * Adds or overwrites keys with fresh string-only keepers; existing extra keys and dirtyHash
	 * are left as they were.
	 */
	public void copy(ValuesCollection orig)
	{
		Enumeration eKeys = orig.softFieldsHash.keys();
        while (eKeys.hasMoreElements())
        {
            String key = (String) eKeys.nextElement();
            ValueKeeper value = (ValueKeeper) orig.softFieldsHash.get(key);
            softFieldsHash.put(key, new ValueKeeper(value.toString()));
        }
	}
    
    /**
     * stringValue is the single stored form; the Integer and Long fields cache a parsed result so
     * that repeated toInt or toLong calls parse only once.
     */
    protected static class ValueKeeper
    {
    	private String stringValue;
    	private Integer intValue;
    	private Long longValue;
    	
    	public ValueKeeper(String value)
    	{
    		stringValue = value;
    	}
    	
    	public ValueKeeper(byte[] value)
    	{
    		// A null or empty array, or an encoding error, leaves the text empty, which
    		// toByteArray turns back into a zero-length array.
    		stringValue = "";
    		if ((value != null) && (value.length > 0))
    		{
    			Base64Encoder enc = new Base64Encoder();
	    		try
	    		{
					stringValue = new String(enc.encode(value, false));
				}
				catch (Exception e)
				{}
    		}
    	}
    	
    	public ValueKeeper(int value)
    	{
    		stringValue = String.valueOf(value);
    		intValue = new Integer(value);
    	}
    	
    	public ValueKeeper(long value)
    	{
    		stringValue = String.valueOf(value);
    		longValue = new Long(value);
    	}
    	
    	@Override
    	public String toString()
    	{
    		return stringValue;
    	}
    	
    	public byte[] toByteArray()
    	{
    		byte[] bytes;
    		if ((stringValue == null) || (stringValue.length() == 0))
    		{
    			bytes = new byte[0];
    		}
    		else
    		{
    			try
    			{
        			Base64Encoder dec = new Base64Encoder();
    				bytes = dec.decode(stringValue.getBytes());
    			}
				catch (Exception e)
				{
					bytes = new byte[0];
				}
    		}
    		
    		return bytes;
    	}
    	
    	public int toInt()
    	{
    		// Throws NumberFormatException on non-numeric, out-of-range or null text; the int
    		// getter catches it and returns its default.
    		if (intValue == null)
    			intValue = new Integer(Integer.parseInt(stringValue));
    		return intValue.intValue();
    	}
    	
    	public long toLong()
    	{
    		if (longValue == null)
    			longValue = new Long(Long.parseLong(stringValue));
    		return longValue.longValue();
    	}
    }
}
