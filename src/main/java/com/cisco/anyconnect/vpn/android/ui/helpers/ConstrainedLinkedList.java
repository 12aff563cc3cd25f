package com.cisco.anyconnect.vpn.android.ui.helpers;

import java.util.LinkedList;

/**
 * A LinkedList holding at most a given number of elements; adding to a full
 * list drops the oldest element.
 */
public class ConstrainedLinkedList<E> extends LinkedList<E>
{
	private static final long serialVersionUID = 1L;

	private final int mMaxSize;

	public ConstrainedLinkedList(int maxSize)
	{
		if (maxSize < 1) {
			throw new IllegalArgumentException("invalid max size");
		}
		mMaxSize = maxSize;
	}

	@Override
	public boolean add(E e)
	{
		boolean ret = super.add(e);
		while (size() > mMaxSize) {
			removeFirst();
		}
		return ret;
	}
}
