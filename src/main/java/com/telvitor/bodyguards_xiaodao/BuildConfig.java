package com.telvitor.bodyguards_xiaodao;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
