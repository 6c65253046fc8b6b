/*
 * Converts IPv4 addresses between dotted text, a packed int and byte arrays, and tests names
 * against a dotted-quad pattern.
 */
package com.zoho.instrument;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstrumentUtil
{
	
	private static Pattern ipPattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})");

	public static int getIpAsInteger(String ip)
	{
	    String num[] = ip.split("\\.");
	    
	    int returnVal = 0,shift=24;
	    for(int i=0;i<4;i++) 
	    {
	        returnVal |= Integer.valueOf(num[i]) << shift-i*8;
	    }
	    return returnVal;
	}

	public static String getIntIpAsString(int ipNum){
		int shift=24;
		StringBuilder builder=new StringBuilder();
	    for(int j=0;j<4;j++ )
	    {
	    	// The 0xff mask removes sign extension from the arithmetic shift, so the high octet
	    	// prints as 192 rather than -64.
	    	builder.append((ipNum >> shift-j*8) & 0xff);
	    	if(j!=3)
	    		builder.append(".");
	    }
	    return builder.toString();
	}
	
	public static boolean checkIsIP(String name)
	{
		try{
			Matcher matcher = ipPattern.matcher(name);
			return matcher.matches();
		}
		catch(Exception excp)
		{
			// not a valid IP
		}
		return false;
	}
	public static String getByteArrayAsIP(byte[] address){
		StringBuilder builder = new StringBuilder();
		if(address.length==0)
			return null;
		appendInBuilder(address[0],builder);
		for(int i=1;i<address.length;i++)
		{
			builder.append(".");
			appendInBuilder(address[i],builder);
		}
		return builder.toString();
	}
	private static void appendInBuilder(byte b,StringBuilder builder)
	{
		// Masking makes bytes above 127 print as 128–255 instead of negative numbers.
		int i = b & 0xff;
		builder.append(i);
	}
}
