package com.fenriza.adventure.youxijidi;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
