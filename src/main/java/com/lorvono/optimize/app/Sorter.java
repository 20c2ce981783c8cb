/*
 * Maps a sort type from 1 to 3 to a comparator for app rows: code size, largest first; label in
 * the default locale's collation order; or install time, newest first. Any other type throws
 * IllegalArgumentException.
 */
package com.lorvono.optimize.app;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class Sorter {
    static final int BY_SIZE = 1;
    static final int BY_NAME = 2;
    static final int BY_INSTALL = 3;
    
    public static Comparator<AppView> getSorter(int type) {
        Comparator<AppView> comparator;
        switch (type) {
        case BY_SIZE:
            comparator = new SizeComparator();
            break;
        case BY_NAME:
            comparator = new NameComparator();
            break;
        case BY_INSTALL:
        	comparator = new InstallTimeComparator();
        	break;
        default:
            throw new IllegalArgumentException("no such comparator");
        }
        return comparator;
    }
    
    static class SizeComparator implements Comparator<AppView> {
        @Override
        public int compare(AppView lhs, AppView rhs) {
            // Descending by code size, with only the sign returned. Example: lhs 2 MB and rhs 5 MB
            // give a positive value, so lhs sorts after rhs.
            long res = rhs.getCodeSize() - lhs.getCodeSize();
            return res > 0 ? 1 : ((res < 0) ? -1 : 0);
        }
    }
    
    static class NameComparator implements Comparator<AppView> {
        private RuleBasedCollator mCollator;
        public NameComparator() {
            // The collator is taken once, for the default locale at construction time.
            mCollator = (RuleBasedCollator)Collator.getInstance(Locale.getDefault());
        }
        
        @Override
        public int compare(AppView lhs, AppView rhs) {
            // The result is the collator's ordering of the two labels, so accents and case follow
            // locale rules rather than raw character codes.
            CollationKey lc = mCollator.getCollationKey(lhs.getLabel());
            CollationKey rc = mCollator.getCollationKey(rhs.getLabel());
            
            return mCollator.compare(lc.getSourceString(), rc.getSourceString());
        }
    }
    
    static class InstallTimeComparator implements Comparator<AppView> {

		@Override
		public int compare(AppView lhs, AppView rhs) {
			// Newest install first. The sign is taken rather than the difference cast to int,
			// because a gap of 3,000,000,000 ms cast directly would wrap to a negative value.
			long res = rhs.getInstallTime() - lhs.getInstallTime();
			return res > 0 ? 1 : ((res < 0) ? -1 : 0);
		}
    	
    }
}
