package com.zoho.instrument.memorymapping;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 *	The allocator manages free slots and it prevents overriding data in existing
 *	slot. Once all slots have been handed out, only slots marked as free are reused.
 */
public class FreeSlotAllocator
{
	static int TOTAL_SLOTS = 10000;

	static int SIZE_OF_SLOT = 300;

	private AtomicInteger counter = new AtomicInteger(0);

	private LinkedBlockingQueue<Integer> freeSlots = new LinkedBlockingQueue<Integer>(TOTAL_SLOTS);

	private boolean counterExhausted = false;

	private static Logger logger = Logger.getLogger(FreeSlotAllocator.class.getName());

	/**
	 * Slots are numbered from 1. Once the counter passes TOTAL_SLOTS, only freed slots are handed
	 * out, and 0 means none is free.
	 */
	private int getSlot()
	{
		Integer slot = counterExhausted ? getFromFreeSlot() : counter.incrementAndGet();
		if(slot > TOTAL_SLOTS)
		{
			counterExhausted = true;
			return getFromFreeSlot();
		}
		else
		{
			return slot;
		}
	}

	// returns 0 when no free slot is available
	private Integer getFromFreeSlot()
	{
		Integer slot = freeSlots.poll();
		return slot != null ? slot : 0;
	}

	/**
	 * Example: start pointer 600 gives slot 600 / 300 + 1 = 3.
	 */
	public void markSlotAsFree(int startPointer)
	{
		int slot = (startPointer / SIZE_OF_SLOT) + 1;
		freeSlots.offer(slot);
	}

	public int getStartPointer()
	{
		// Slot 0 gives -300, which addRequest reads as no free slot.
		int slot = getSlot();
		return (slot - 1) * SIZE_OF_SLOT;
	}

	public int getEndPointer(int startPointer)
	{
		return startPointer + SIZE_OF_SLOT;
	}
}
