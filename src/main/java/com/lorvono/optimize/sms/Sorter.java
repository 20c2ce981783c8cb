/*
 * Supplies comparators that order SMS entries newest first, either all together or with contacts
 * or strangers grouped at the front. SmsMgrAdapter sorts its list in place with them, so the
 * chosen group comes first.
 */
package com.lorvono.optimize.sms;

import java.util.Comparator;

public class Sorter 
{
	public final static int TYPE_ALL=0;
	public final static int TYPE_CONTRACT=1;
	public final static int TYPE_STRANGER=2;
	
	/**
	 * Any code other than the three known types falls back to the newest-first comparator.
	 */
	public static Comparator<SmsExecuter.Entry> getComparator( int type )
	{
		Comparator<SmsExecuter.Entry> comparator = null;
		
		switch (type) 
		{
			case TYPE_ALL:
				comparator = new SortAllComparator();
				break;
			case TYPE_CONTRACT:
				comparator = new SortContractComparator();
				break;
			case TYPE_STRANGER:
				comparator = new SortStrangerComparator();
				break;
		default:
			comparator = new SortAllComparator() ;
			break;
		}
		
		return comparator;
	}
	
	static class SortAllComparator implements Comparator<SmsExecuter.Entry>
	{
		@Override
		public int compare(SmsExecuter.Entry lhs, SmsExecuter.Entry rhs) {
			// A larger date sorts first, so the list runs from newest to oldest. Dates 200 and 100
			// compare as -1.
			return lhs.date==rhs.date?0:lhs.date<rhs.date?1:-1;
		}
	}
	
	static class SortContractComparator implements Comparator<SmsExecuter.Entry>
	{
		@Override
		public int compare(SmsExecuter.Entry lhs, SmsExecuter.Entry rhs) {
			// The starting -1 is kept when only lhs has a contact name, which puts contacts ahead
			// of strangers. Entries within the same group are ordered newest first.
			int result = -1;
			
			boolean lHasContract = lhs.hasContractName();
			boolean rHasContract = rhs.hasContractName();
			
			if( lHasContract )
			{
				if( rHasContract )
				{
					result = lhs.date==rhs.date?0:lhs.date<rhs.date?1:-1;
				}
			}
			else
			{
				if( rHasContract )
				{
					result = 1;
				}
				else
				{
					result = lhs.date==rhs.date?0:lhs.date<rhs.date?1:-1;
				}
			}
			return result;
		}
	}
	
	static class SortStrangerComparator implements Comparator<SmsExecuter.Entry>
	{
		@Override
		public int compare(SmsExecuter.Entry lhs, SmsExecuter.Entry rhs) {
			// Mirror of the contacts comparator: an entry without a contact name goes ahead of one
			// with a name, and ties within a group fall back to newest first.
			int result = -1;
			
			boolean lHasContract = lhs.hasContractName();
			boolean rHasContract = rhs.hasContractName();
			
			if( lHasContract )
			{
				if( rHasContract )
				{
					result = lhs.date==rhs.date?0:lhs.date<rhs.date?1:-1;
				}
				else
				{
					result = 1;
				}
			}
			else
			{
				if( rHasContract )
				{
					result =-1;
				}
				else
				{
					result = lhs.date==rhs.date?0:lhs.date<rhs.date?1:-1;
				}
			}
			return result;
		}
	}
}
