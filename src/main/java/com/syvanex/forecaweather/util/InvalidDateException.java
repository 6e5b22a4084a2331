package com.syvanex.forecaweather.util;

/**
 * Exception thrown when date string cannot be complete or partially parsed
 */
public class InvalidDateException extends Exception {

	/**
	 * The message becomes the Throwable detail message returned by getMessage().
	 */
	public InvalidDateException(String message) {
		super(message);
	}
}
