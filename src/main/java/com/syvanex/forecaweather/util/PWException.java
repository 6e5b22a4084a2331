/*
 * Checked exception that carries no message or cause.
 */
package com.syvanex.forecaweather.util;

public class PWException extends Exception {

	public PWException() {
	}
}
