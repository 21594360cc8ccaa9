package com.dorvanor;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
