/*
 * Holds a bounded list of the most recent items. add() inserts at the head and trims the oldest
 * from the tail, so index 0 is the newest. getCenterItem reads from the middle of the list, offset
 * by an optional amount.
 */
package com.draderen.stc.data.datastructure;

import java.util.LinkedList;

public class Pipe <E> extends LinkedList<E>
{
	private static final long serialVersionUID = 1L;
	private int pipeSize;
	
	/**
	 * Pipe is a fixed size linked list.
	 * @param pipeSize represents size of the pipe
	 */
	public Pipe(int pipeSize)
	{
		this.pipeSize = pipeSize;
	}
	
	@Override
	public boolean add(E e)
	{
		// Goes through addFirst so the size limit is applied.
		addFirst(e);
		return true;
	}
	
	@Override
	public void addFirst(E e)
	{
		super.addFirst(e);
		if(size() > pipeSize)
			removeLast();
	}
	
	@Override
	public void addLast(E e)
	{
		super.addLast(e);
		// Items added at the tail push out the head instead, the reverse of addFirst.
		if(size() > pipeSize)
			removeFirst();
	}
	
	public E getCenterItem()
	{
		return getCenterItem(0);
	}
	
	public E getCenterItem(int i)
	{
		// size()/2 is integer division, so the offset is floored: size 5 gives 2, and with i = 1
		// the result is get(3); an index past the end returns null.
		i += (int)Math.ceil((size() / 2));
		if(i < size())
			return get(i);
		return null;
	}
	
	public boolean isPipeFull()
	{
		return size() >= pipeSize;
	}
}
