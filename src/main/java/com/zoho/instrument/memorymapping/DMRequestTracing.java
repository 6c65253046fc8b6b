/*
 * Writes request records into fixed-size slots of a memory-mapped file shared by the process.
 * Until initialize has created the mapping, the other methods write nothing and addRequest returns
 * -1. addRequest returns a slot's byte offset, which callers pass back to updateRequest and
 * deleteRequest.
 */
package com.zoho.instrument.memorymapping;

import com.zoho.instrument.Configuration;

import java.nio.MappedByteBuffer;
import java.util.logging.Logger;

/**
 *	Records the data manipulation request information in memory map
 *		
 */
public class DMRequestTracing
{
	static boolean memMapCreated = false;
	
	public static boolean enableMemoryMap = false;
	
	private FreeSlotAllocator slotAllocator = new FreeSlotAllocator();

	private static final String MARK_AS_NEW = "1";

	private static final String MARK_AS_DELETE = "2";

	private static final String DELIMITER = "$";

	private static Logger logger = Logger.getLogger(DMRequestTracing.class.getName());
	
	public static synchronized void initialize() throws Exception
	{
		enableMemoryMap = (Configuration.getFromConstantMap(Configuration.Constants.ENABLE_MEM_MAP).intValue() != -1);
		if(enableMemoryMap)
		{
			MemoryMapDS.createMemoryMap();
			memMapCreated = true;
			logger.info("Memory mapping enabled");
		}
	}
	
	public int addRequest(String[] request)
	{
		// When all slots are taken, the allocator gives slot 0 and so offset -300, and the request
		// is dropped with -1.
		int startPosition = slotAllocator.getStartPointer();
		if(startPosition >= 0 && memMapCreated)
		{
			MappedByteBuffer buff = MemoryMapDS.getByteBuffer();
			int endPosition = slotAllocator.getEndPointer(startPosition);
			// Slicing gives this call its own position and limit, so the shared buffer's stay
			// untouched.
			buff = buff.slice();
			byte[] byteArr = getBytesOfRequest(request);
			// Slot 3 spans bytes 600 to 899, and the limit keeps the write out of the next slot.
			buff = buff.position(startPosition).limit(endPosition);
			// a record longer than its slot is cut at the slot's end
			buff.put(byteArr, 0, Math.min(byteArr.length, buff.remaining()));
			return startPosition;
		}
		return -1;
	}

	public void updateRequest(int position, String[] request)
	{
		if(position >= 0 && memMapCreated)
		{
			MappedByteBuffer buff = MemoryMapDS.getByteBuffer();
			buff = buff.slice();
			int endPosition = slotAllocator.getEndPointer(position);
			buff = buff.position(position).limit(endPosition);
			byte[] byteArr = getBytesOfRequest(request);
			buff.put(byteArr, 0, Math.min(byteArr.length, buff.remaining()));
		}
	}

	public void deleteRequest(int position)
	{
		if(position >= 0 && memMapCreated)
		{
			MappedByteBuffer buff = MemoryMapDS.getByteBuffer();
			buff = buff.slice();
			int endPosition = slotAllocator.getEndPointer(position);
			buff = buff.position(position).limit(endPosition);
			// Overwrites only the leading 1 marker with 2, leaving the rest of the record in
			// place.
			buff.put(MARK_AS_DELETE.getBytes());
			slotAllocator.markSlotAsFree(position);
		}
	}

	private static byte[] getBytesOfRequest(String[] request)
	{
		StringBuilder builder = new StringBuilder();
		// A request {a, b} becomes 1$a$b$ plus a newline, 7 bytes in the platform default charset.
		builder.append(MARK_AS_NEW + DELIMITER);
		for(int i = 0; i < request.length; i++)
		{
			builder.append(request[i] + DELIMITER);
		}
		builder.append("\n");
		return builder.toString().getBytes();
	}
}
