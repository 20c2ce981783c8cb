package com.lorvono.optimize_oem9;

public final class BuildConfig
{
	public static final boolean	DEBUG	= true;
}
