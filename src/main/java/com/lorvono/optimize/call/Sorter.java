/*
 * Supplies comparators that order CallExecuter.Entry items newest date first, optionally putting
 * entries with or without a contract name ahead of the rest. Callers pass one of the TYPE_
 * constants to getComparator, and each comparator reads only hasContractName() and the date field.
 */
package com.lorvono.optimize.call;

import java.util.Comparator;

public class Sorter
{
	public static final int TYPE_ALL			= 0;
	public static final int TYPE_CONTRACT		= 1;
	public static final int TYPE_STRANGER		= 2;
	
	static class SortContractComparator implements Comparator<CallExecuter.Entry>
	{
		@Override
		public int compare(CallExecuter.Entry lhs, CallExecuter.Entry rhs)
		{
			// -1 puts lhs first and 1 puts rhs first. Entries with a contract name go ahead of
			// those without; within the same group the later date goes first, equal dates give 0.
			int ret = -1;
			boolean blhs = lhs.hasContractName();
			boolean brhs = rhs.hasContractName();
			if (blhs)
			{
				if (brhs)
					ret = lhs.date == rhs.date ? 0 : (lhs.date < rhs.date ? 1 : -1);
			} else {
				if (brhs)
					ret = 1;
				else
					ret = lhs.date == rhs.date ? 0 : (lhs.date < rhs.date ? 1 : -1);
			}
			return ret;
		}
	}

	/**
	 * Mirrors the contract ordering. ret starts at -1, so an entry without a contract name goes
	 * ahead of one with a name, and two entries in the same group fall back to newest date first.
	 */
	static class SortStrangerComparator implements Comparator<CallExecuter.Entry>
	{
		@Override
		public int compare(CallExecuter.Entry lhs, CallExecuter.Entry rhs)
		{
			int ret = -1;
			boolean blhs = lhs.hasContractName();
			boolean brhs = rhs.hasContractName();
			if (!blhs)
			{
				if (!brhs)
				{
					ret = lhs.date == rhs.date ? 0 : (lhs.date < rhs.date ? 1 : -1);
				}
			} else {
				if (!brhs)
					ret = 1;
				else
					ret = lhs.date == rhs.date ? 0 : (lhs.date < rhs.date ? 1 : -1);
			}
			return ret;
		}
	}
	
	/**
	 * Orders by date alone, newest first: for dates 5 and 3 the test 5 < 3 fails, so -1 is
	 * returned and the entry dated 5 comes first.
	 */
	static class SortAllComparator implements Comparator<CallExecuter.Entry>
	{
		@Override
		public int compare(CallExecuter.Entry lhs, CallExecuter.Entry rhs)
		{
			return lhs.date == rhs.date ? 0 : (lhs.date < rhs.date ? 1 : -1);
		}
	}
	
	public static Comparator<CallExecuter.Entry> getComparator(int type)
	{
		Comparator<CallExecuter.Entry> com;
		switch (type)
		{
			case TYPE_ALL:
				com = new SortAllComparator();
				break;
			case TYPE_CONTRACT:
				com = new SortContractComparator();
				break;
			case TYPE_STRANGER:
				com = new SortStrangerComparator();
				break;
			// Any value other than the three TYPE_ constants falls back to date-only ordering, and
			// every call builds a new comparator instance.
			default:
				com = new SortAllComparator();
		}
		
		return com;
	}
	
}
