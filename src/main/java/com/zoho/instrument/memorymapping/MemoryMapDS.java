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

/**
 *	Used to create file for data manipulation request information logs
 *		
 */
public class MemoryMapDS
{
	static File mmFile = null;

	static MappedByteBuffer mbb = null;

	static void createMemoryMap() throws Exception
	{
		String pid = getPid();
		mmFile = new File("/tmp/mi_mm/" + pid + "_MemMap");
		File path = new File("/tmp/mi_mm");
		
		if(!path.exists())
		{
			path.mkdir();
		}
		
		//set permission
		path.setExecutable(true,false);
		path.setReadable(true,false);
		path.setWritable(true,false);
		
		Path mmPath = mmFile.toPath();
		if(Files.isSymbolicLink(mmPath))
		{
			throw new IOException("Memory map file is a symbolic link: " + mmPath);
		}
		
		//set permission
		mmFile.setReadable(true,false);
		mmFile.setWritable(true,false);
		
		FileChannel fc = FileChannel.open(mmPath, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
		mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, FreeSlotAllocator.TOTAL_SLOTS * FreeSlotAllocator.SIZE_OF_SLOT);
	}

	private static String getPid() throws Exception
	{
		String name = ManagementFactory.getRuntimeMXBean().getName();
		String pid[] = name.split("\\@");
		return pid[0];
	}

	static MappedByteBuffer getByteBuffer()
	{
		return mbb;
	}
}
