package com.syvanex.forecaweather.util;

/**
 * An exception thrown in case decode failed.
 */
public class Base64DecoderException extends Exception {

	/**
	 * Carries no message or cause; the type alone signals the failure.
	 */
	public Base64DecoderException() {
	}
}
