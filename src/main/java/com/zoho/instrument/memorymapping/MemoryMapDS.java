package com.zoho.instrument.memorymapping;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 *	Used to create file for data manipulation request information logs
 *		
 */
public class MemoryMapDS
{
	static File mmFile = null;

	static MappedByteBuffer mbb = null;

	/**
	 * One file per process, named by its pid, mapped at 10000 × 300 = 3,000,000 bytes.
	 */
	static void createMemoryMap() throws Exception
	{
		String pid = getPid();
		mmFile = new File("/tmp/mi_mm/" + pid + "_MemMap");
		File path = new File("/tmp/mi_mm");
		
		if(!path.exists())
		{
			path.mkdir();
		}
		
		//set permission: sticky, as /tmp, so every user may add a file but only its owner may remove or replace it
		try
		{
			Files.setAttribute(path.toPath(), "unix:mode", 01777);
		}
		catch(IOException excp)
		{
			// another user created the directory and set its mode
		}
		
		Path mmPath = mmFile.toPath();
		// A link here could send the writes to another user's file, and NOFOLLOW_LINKS below
		// refuses a link made after this check. The rw------- mode applies only when the file is
		// created; an existing file keeps its mode.
		if(Files.isSymbolicLink(mmPath))
		{
			throw new IOException("Memory map file is a symbolic link: " + mmPath);
		}
		
		//set permission: only the owner reads and writes the request data
		FileChannel fc = FileChannel.open(mmPath, Set.of(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, FreeSlotAllocator.TOTAL_SLOTS * FreeSlotAllocator.SIZE_OF_SLOT);
		// the mapping stays valid once its channel is closed
		fc.close();
	}

	private static String getPid() throws Exception
	{
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Takes the part before '@' in the runtime name, as in "1234@host".
		String pid[] = name.split("\\@");
		return pid[0];
	}

	static MappedByteBuffer getByteBuffer()
	{
		return mbb;
	}
}
