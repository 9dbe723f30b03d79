/*
 * Calls ReaderTransferApi directly, without an activity, against the test reader. Raw command
 * lines are sent with readerTransmit and read back through readNdef, and the display state is
 * checked through check_Fresh_Flag. Each test starts from a placed tag, opened as in the app.
 */
package com.example.LHCZ_Ind;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTransferApiTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ReaderTransferApi api;

	@Before
	public void placeTag() {
		UsbDevice device = TestReader.attach();
		api = new ReaderTransferApi(app, new Handler(Looper.getMainLooper()));
		TestReader.grant(device);
		TestReader.idleUntil(api::checkCardOnReader);
	}

	@Test
	public void rawCommandLinesReachTheTag() {
		// Three page writes: an NDEF text record "hi" (language "zh") at page 4
		api.readerTransmit(0, "FF 00 00 00 06 A2 04 03 09 D1 01\n"
				+ "FF 00 00 00 06 A2 05 05 54 02 7A\n"
				+ "FF 00 00 00 06 A2 06 68 68 69 FE");
		StringBuffer text = new StringBuffer();
		// readNdef is polled until it succeeds with text.
		TestReader.idleUntil(() -> {
			text.setLength(0);
			return api.readNdef(text) == 0 && text.length() > 0;
		});
		assertEquals("hi", text.toString());
	}

	@Test
	public void freshFlagTellsReadyRefreshingAndNoAnswer() {
		// Before any handshake the test tag has received all of its empty picture, so the display
		// reports ready.
		assertEquals(0, api.check_Fresh_Flag());
		// A handshake announcing 4736 bytes, with none sent after it
		api.readerTransmit(0, "FF 00 00 00 09 AA 55 01 05 12 80 00 02 01");
		// The bytes 12 80 give the size 0x1280 = 4736 in the tag's handshake, and none are
		// received: refreshing.
		TestReader.idleUntil(() -> api.check_Fresh_Flag() == 1);
		api.closeReader(app);
		// A closed reader gives no answer, which reads as 2.
		assertEquals(2, api.check_Fresh_Flag());
	}
}
