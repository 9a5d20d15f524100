package com.ralvivan.obfuscation;

/**
 * Marker interfaces: a class that implements one is named in the shrinker's keep rules.
 */
public final class KeepMarkerInterfaces {

	/**
	 * Keeps the implementing class's name; its members may still be renamed.
	 */
	public interface KeepJustThisClass {
	}

	/**
	 * Never instantiated; the class only holds the marker interfaces.
	 */
	private KeepMarkerInterfaces() {
	}
}
