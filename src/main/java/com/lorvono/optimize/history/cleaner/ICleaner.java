/*
 * Lets a processer poll whether the work driving it has been cancelled.
 */
package com.lorvono.optimize.history.cleaner;

public interface ICleaner {
	public boolean isCancelled();
}
