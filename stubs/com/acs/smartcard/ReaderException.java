/*
 * Stand-in for the ACS USB card-reader library, which no registry serves: a plain
 * replacement with only the members that ReaderTransferApi calls.
 */
package com.acs.smartcard;

public class ReaderException extends Exception {

	public ReaderException(String message) {
		super(message);
	}
}
