/*
 * Helpers that bring the test Reader within the app's reach as the system would. attach registers
 * a USB device of the vendor id the Reader accepts, and grant broadcasts the permission answer.
 * idleUntil runs the main looper until a condition holds. Tests call attach before building the
 * code under test and grant afterwards.
 */
package com.example.LHCZ_Ind;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Attaches the stand-in reader as the system would, and waits for the app's work. */
final class TestReader {

	private TestReader() {
	}

	static UsbDevice attach() {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		// 0x072F is the vendor id that the test Reader's isSupported accepts.
		ReflectionHelpers.setField(device, "mVendorId", 0x072F);
		// true gives the app permission to the device at once, which Reader.open checks.
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	// The system's answer to requestPermission: the app's own action, granted
	static void grant(UsbDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}

	static void idleUntil(BooleanSupplier condition) {
		// Twenty seconds at most, then the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs everything posted to the main looper, where the app's handler lives, before
			// each check; the 10 ms sleep between checks gives other threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
