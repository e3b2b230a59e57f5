/*
 * Maps selectors 0 to 3 to fixed strings and returns an empty string for any other value.
 */
package com.lanretec.silentstore;

public class Variants
{
	public static String getVariant(int v)
	{
	    switch (v)
	    {
	    case 0:
	        return "1.05.54";
	    case 1:
	        return "SC";
	    case 2:
	        return "1.00";
	    case 3:
	        return "khrtf245e";
	    }
	    
	    return "";
	}
}
