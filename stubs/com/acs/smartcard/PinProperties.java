/*
 * Stand-in for the ACS USB card-reader library, which no registry serves: a plain
 * replacement with only the members that ReaderTransferApi calls.
 * Reads the PC/SC IFD PIN properties: wLcdLayout (little-endian),
 * bEntryValidationCondition and bTimeOut2.
 */
package com.acs.smartcard;

public class PinProperties {
	private int lcdLayout;
	private int entryValidationCondition;
	private int timeOut2;

	public PinProperties(byte[] buffer, int bufferLength) {
		if (bufferLength >= 4) {
			lcdLayout = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8;
			entryValidationCondition = buffer[2] & 0xFF;
			timeOut2 = buffer[3] & 0xFF;
		}
	}
}
