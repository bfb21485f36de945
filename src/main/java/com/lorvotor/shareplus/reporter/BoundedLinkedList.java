package com.lorvotor.shareplus.reporter;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A bounded {@link java.util.LinkedList}.
 * <P>
 * Only <code>add</code>, <code>addLast</code>, 
 * <code>addAll</code>, <code>toString</code> methods
 * can be used with this implementation.<br>
 * Note that when number of added elements will exceed <code>maxSize</code> 
 * the first element added will be removed.
 */
public final class BoundedLinkedList<E> extends LinkedList<E>
{
	
	/**
	 * maxSize must be at least 1, since add on an empty list with maxSize 0 calls removeFirst.
	 */
	private final int maxSize;
	
	/**
	 * Constructs a new BoundedLinkedList object
	 * @param maxSize maximum size of this list
	 */
	public BoundedLinkedList(int maxSize)
	{
		this.maxSize = maxSize;
	}
	
    /**
     * @see java.util.LinkedList#add(java.lang.Object) 
     */
	@Override
	public boolean add(E object)
	{
		// The head is evicted only when exactly full, which holds as long as elements enter
		// through these overrides.
		if ( size() == maxSize) removeFirst();
		return super.add(object);
	}

    /**
     * @see java.util.LinkedList#add(int, java.lang.Object) 
     */
	@Override
	public void add(int index, E object)
	{
		// The head is evicted before inserting, so index applies to the already shortened list.
		if ( size() == maxSize) removeFirst();
		super.add(index, object);
	}
	
    /**
     * @see java.util.LinkedList#addAll(java.util.Collection) 
     */
	@Override
	public boolean addAll(Collection<? extends E> collection)
	{
		// For example, size 8 plus 5 new elements with maxSize 10 removes the first 3 before
		// appending.
		int numToRemove = size() + collection.size() - maxSize;
		if ( numToRemove > 0)
			removeRange(0, Math.min(numToRemove, size()));
		
		boolean changed = super.addAll(size(), collection);
		if ( size() > maxSize)
			removeRange(0, size() - maxSize);
		return changed;
	}
	
    /**
     * Unsupported operation.
     * 
     * @see java.util.LinkedList#addAll(int, java.util.Collection) 
     */
	@Override
	public boolean addAll(int index, Collection<? extends E> collection)
	{
		// Eviction always drops the head, so inserting at arbitrary positions is not supported.
		throw new UnsupportedOperationException();
	}
	
    /**
     * Unsupported operation.
     * 
     * @see java.util.LinkedList#addFirst(java.lang.Object) 
     */
	@Override
	public void addFirst(E object)
	{
		// Eviction drops the head, so an element added at the front would be the next one evicted.
		throw new UnsupportedOperationException();
	}
	
    /**
     * @see java.util.LinkedList#addLast(java.lang.Object) 
     */
	@Override
	public void addLast(E object)
	{
		add(object);
	}

    /**
     * @see java.util.LinkedList#toString(); 
     */
	@Override
	public String toString()
	{
		// Elements are joined with no separator, so callers end each element with "\n".
		StringBuilder stringBuilder = new StringBuilder();
		for (E object : this)
			stringBuilder.append(object.toString());

		return stringBuilder.toString();
	}
}
