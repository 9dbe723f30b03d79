/*
 * Stand-in for the ACS USB card-reader library, which no registry serves, and for the
 * reader with a tag lying on it (a device: a plain stand-in that lets the code run).
 * Only the members that ReaderTransferApi calls are here.
 *
 * The tag is a 296x128 e-paper NFC tag. Its Type 2 memory of 4-byte pages holds the
 * UID in pages 0 to 2 and an empty NDEF message (03 00 FE) at page 4; its display
 * takes a picture through the AA 55 commands. Both last as long as this Reader.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * Unlike the library's Reader, which exchanges commands with the USB device, this one answers
 * transmit and control itself from the tag kept in its fields.
 */
public class Reader {
	public static final int CARD_UNKNOWN = 0;
	public static final int CARD_ABSENT = 1;
	public static final int CARD_PRESENT = 2;
	public static final int CARD_SPECIFIC = 6;
	public static final int PROTOCOL_T0 = 1;
	public static final int PROTOCOL_T1 = 2;
	public static final int IOCTL_GET_FEATURE_REQUEST = 3400;

	private static final int IOCTL_ESCAPE = 3500;
	private static final int VENDOR_ACS = 0x072F;
	private static final int NDEF_START = 16;
	private static final byte[] UID = { 0x04, 0x5A, 0x6B, 0x7C, (byte) 0x8D, (byte) 0x9E, (byte) 0xA0 };
	private static final byte[] ATR = { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C,
			(byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x68 };
	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
	private static final byte[] SW_FAILED = { 0x63, 0x00 };

	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	private final UsbManager manager;
	private OnStateChangeListener listener;
	private UsbDevice device;

	private final byte[] memory = new byte[2048];
	private byte[] picture = new byte[0];
	private int received = 0;
	private int beeps = 0;

	public Reader(UsbManager manager) {
		this.manager = manager;
		System.arraycopy(UID, 0, memory, 0, 3);
		memory[3] = (byte) (0x88 ^ UID[0] ^ UID[1] ^ UID[2]);
		System.arraycopy(UID, 3, memory, 4, 4);
		memory[8] = (byte) (UID[3] ^ UID[4] ^ UID[5] ^ UID[6]);
		memory[12] = (byte) 0xE1;
		memory[13] = 0x10;
		memory[14] = (byte) ((memory.length - NDEF_START) / 8);
		memory[NDEF_START] = 0x03;
		memory[NDEF_START + 2] = (byte) 0xFE;
	}

	public boolean isSupported(UsbDevice device) {
		return device.getVendorId() == VENDOR_ACS;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Only checks support and permission, keeps the device and reports the card present at once;
	 * the library's open connects to the USB device.
	 */
	public void open(UsbDevice device) {
		if (!isSupported(device) || !manager.hasPermission(device)) {
			throw new IllegalArgumentException("Cannot open " + device.getDeviceName());
		}
		this.device = device;
		if (listener != null) {
			listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
		}
	}

	public boolean isOpened() {
		return device != null;
	}

	public UsbDevice getDevice() {
		return device;
	}

	public String getReaderName() {
		return device == null ? null : "ACS reader " + device.getDeviceName();
	}

	public int getNumSlots() {
		// Always 1 here; the library reports the slots of the attached reader.
		return 1;
	}

	public void close() {
		device = null;
	}

	public byte[] power(int slotNum, int action) throws ReaderException {
		checkSlot(slotNum);
		// Returns the same fixed answer for every action and changes nothing, where the library
		// carries out the action on the card in the slot.
		return ATR.clone();
	}

	public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
		checkSlot(slotNum);
		if ((preferredProtocols & PROTOCOL_T1) == 0) {
			throw new ReaderException("The tag speaks T=1 only");
		}
		return PROTOCOL_T1;
	}

	public synchronized int transmit(int slotNum, byte[] command, int commandLength,
			byte[] response, int responseLength) throws ReaderException {
		checkSlot(slotNum);
		return answer(withStatusWord(tagAnswer(Arrays.copyOf(command, commandLength))), response, responseLength);
	}

	public synchronized int control(int slotNum, int controlCode, byte[] command, int commandLength,
			byte[] response, int responseLength) throws ReaderException {
		checkSlot(slotNum);
		// Escape command E0 00 00 28 01 dd: sound the buzzer for dd times 10 ms
		if (controlCode != IOCTL_ESCAPE || commandLength != 6 || command[0] != (byte) 0xE0
				|| command[3] != 0x28 || command[4] != 0x01) {
			throw new ReaderException("Unsupported control command");
		}
		beeps++;
		return answer(new byte[] { (byte) 0xE1, 0x00, 0x00, 0x00, 0x01, command[5] }, response, responseLength);
	}

	private void checkSlot(int slotNum) throws ReaderException {
		if (device == null) {
			throw new ReaderException("The reader is not opened");
		}
		if (slotNum != 0) {
			throw new ReaderException("No slot " + slotNum);
		}
	}

	private static int answer(byte[] answer, byte[] response, int responseLength) throws ReaderException {
		if (answer.length > responseLength) {
			throw new ReaderException("The response buffer is too small");
		}
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	private static byte[] withStatusWord(byte[] data) {
		if (data == null) {
			return SW_FAILED.clone();
		}
		byte[] result = Arrays.copyOf(data, data.length + 2);
		System.arraycopy(SW_OK, 0, result, data.length, 2);
		return result;
	}

	// The tag's answer to a pseudo-APDU, without the status word; null when it refuses
	private byte[] tagAnswer(byte[] apdu) {
		if (apdu.length < 5 || apdu[0] != (byte) 0xFF) {
			return null;
		}
		switch (apdu[1] & 0xFF) {
		case 0xCA:
			return UID.clone();
		case 0xB0:
			int start = (apdu[3] & 0xFF) * 4;
			int length = apdu[4] & 0xFF;
			return start + length > memory.length ? null : Arrays.copyOfRange(memory, start, start + length);
		case 0x00:
			byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
			if (data.length == 6 && data[0] == (byte) 0xA2) {
				return writePage(data[1] & 0xFF, data);
			}
			if (data.length >= 4 && data[0] == (byte) 0xAA && data[1] == 0x55) {
				return display(data);
			}
			return null;
		default:
			return null;
		}
	}

	// Type 2 WRITE: pages below 4 (UID, lock and capability bytes) are read-only
	private byte[] writePage(int page, byte[] data) {
		if (page < 4 || page * 4 + 4 > memory.length) {
			return null;
		}
		System.arraycopy(data, 2, memory, page * 4, 4);
		return new byte[] { 0x0A };
	}

	// The e-paper commands: AA 55 cmd len data...; answered AA 55 (cmd | 0x80) ...
	private byte[] display(byte[] data) {
		boolean whole = received == picture.length;
		switch (data[2] & 0xFF) {
		case 0x09:
			picture = new byte[0];
			received = 0;
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0x89, 0x01, 0x00 };
		case 0x01:
			if (data.length < 9) {
				return null;
			}
			picture = new byte[(data[4] & 0xFF) << 8 | (data[5] & 0xFF)];
			received = 0;
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0x81, 0x01, 0x00 };
		case 0x02:
			int count = data[3] & 0xFF;
			if (data.length < 4 + count || received + count > picture.length) {
				return new byte[] { (byte) 0xAA, 0x55, (byte) 0x82, 0x01 };
			}
			System.arraycopy(data, 4, picture, received, count);
			received += count;
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0x82, 0x00 };
		case 0x03:
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0x83, 0x01, (byte) (whole ? 0x00 : 0x01) };
		case 0x04:
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0x84, 0x01, (byte) (whole ? 0x00 : 0x01) };
		case 0x10:
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0x90, 0x01, (byte) (whole ? 0x00 : 0x01) };
		case 0x4A:
			int address = (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | (data[6] & 0xFF);
			int size = (data[3] & 0xFF) - 3;
			if (size < 0 || data.length < 7 + size || NDEF_START + address + size > memory.length) {
				return new byte[] { (byte) 0xAA, 0x55, (byte) 0xDA, 0x01, 0x01 };
			}
			System.arraycopy(data, 7, memory, NDEF_START + address, size);
			return new byte[] { (byte) 0xAA, 0x55, (byte) 0xDA, 0x01, 0x00 };
		default:
			return null;
		}
	}
}
