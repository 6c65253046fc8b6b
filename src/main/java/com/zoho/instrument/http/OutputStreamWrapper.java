/*
 * Wraps an OutputStream so that every write first adds its byte count to an HTTPCall's transmitted
 * total and then delegates. Write, flush and close each report an IOException to the metric
 * through complete before rethrowing it. Because the count is added before the write, the bytes of
 * a failed write are still counted.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper  extends OutputStream{
	
	private OutputStream out ;
	private HTTPCall metric ;
	public OutputStreamWrapper(OutputStream out,HTTPCall metric) {
		this.out = out ;
		this.metric = metric ;
	}
	
	@Override
	public void write(int b) throws IOException {
		try
		{
			metric.addTx(1);
			out.write(b);
		}
		catch(IOException exc)
		{
			metric.complete(exc);
			throw exc ;
		}
	}

	
	@Override
	public int hashCode() {
		return out.hashCode();
	}
	
	public void write(byte b[]) throws IOException 
	{
		try
		{
			metric.addTx(b.length);
			out.write(b);
		}
		catch(IOException exc)
		{
			metric.complete(exc);
			throw exc ;
		}
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		try
		{
			// Counts len rather than b.length, so only the slice being written is tallied.
			metric.addTx(len);
			out.write(b, off, len);
		}
		catch(IOException exc)
		{
			metric.complete(exc);
			throw exc ;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		return out.equals(obj);
	}
	
	@Override
	public void flush() throws IOException {
		try
		{
			out.flush();
		}
		catch(IOException exc)
		{
			metric.complete(exc);
			throw exc ;
		}
	}
	
	@Override
	public void close() throws IOException {
		
		try
		{
			out.close();
		}
		catch(IOException exc)
		{
			metric.complete(exc);
			throw exc ;
		}
		
	}
	
	@Override
	public String toString() {
		return out.toString();
	}

}
