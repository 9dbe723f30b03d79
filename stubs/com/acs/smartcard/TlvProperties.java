/*
 * Stand-in for the ACS USB card-reader library, which no registry serves: a plain
 * replacement with only the members that ReaderTransferApi calls.
 * Reads the PC/SC TLV properties: tag, length, value; values of 1, 2 or 4 bytes
 * are little-endian integers, longer ones are kept as bytes.
 */
package com.acs.smartcard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TlvProperties {
	private final Map<Integer, Object> properties = new HashMap<Integer, Object>();

	public TlvProperties(byte[] buffer, int bufferLength) {
		int i = 0;
		while (i + 2 <= bufferLength) {
			int tag = buffer[i] & 0xFF;
			int length = buffer[i + 1] & 0xFF;
			i += 2;
			if (i + length > bufferLength) {
				break;
			}
			if (length == 1 || length == 2 || length == 4) {
				int value = 0;
				for (int k = length - 1; k >= 0; k--) {
					value = value << 8 | (buffer[i + k] & 0xFF);
				}
				properties.put(tag, value);
			} else {
				properties.put(tag, Arrays.copyOfRange(buffer, i, i + length));
			}
			i += length;
		}
	}

	public Object getProperty(int propertyTag) {
		return properties.get(propertyTag);
	}
}
