/*
 * A string-to-string map with typed readers, where number getters turn a missing or malformed
 * entry into zero.
 */
package com.evvalia.ambasdk;

import java.util.HashMap;

public class AmbaData extends HashMap<String, String>
{
	public void setKeyValue(String key, String string)
	{
		this.put(key, string);
	}
    public void setString(String key, String string)
	{
		this.put(key, string);
	}
	
    public String getString(String key)
    {
    	return this.get(key);
    }
    
	/**
	 * Both number getters print the exception and return 0 when the key is absent or the text does
	 * not parse, so a stored "0" and a missing key look the same.
	 */
	public int getInt(String key)
	{
    	String string = getString(key);
    	int result = 0;
    	try
    	{
    		result = Integer.parseInt(string);
    		return result;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return result;
    }
	
	public double getDouble(String key)
	{
    	String string = getString(key);
    	double result = 0;
    	try
    	{
    		result = Double.valueOf(string);
    		return result;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return result;
    }
	

}
