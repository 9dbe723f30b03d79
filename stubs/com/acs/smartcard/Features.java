/*
 * Stand-in for the ACS USB card-reader library, which no registry serves: a plain
 * replacement with only the members that ReaderTransferApi calls.
 * Keeps the control codes of the PC/SC features that the reader reports
 * (each as a tag, a length of 4 and a big-endian control code).
 */
package com.acs.smartcard;

import java.util.HashMap;
import java.util.Map;

public class Features {
	private final Map<Integer, Integer> controlCodes = new HashMap<Integer, Integer>();

	public void clear() {
		controlCodes.clear();
	}

	public void fromByteArray(byte[] buffer, int bufferLength) {
		for (int i = 0; i + 6 <= bufferLength; i += 6) {
			if (buffer[i + 1] != 4) {
				break;
			}
			int code = (buffer[i + 2] & 0xFF) << 24 | (buffer[i + 3] & 0xFF) << 16
					| (buffer[i + 4] & 0xFF) << 8 | (buffer[i + 5] & 0xFF);
			controlCodes.put(buffer[i] & 0xFF, code);
		}
	}

	public int getControlCode(int featureTag) {
		Integer code = controlCodes.get(featureTag);
		return code == null ? -1 : code;
	}
}
