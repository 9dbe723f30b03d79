/*
 * Drives MainActivity under Robolectric against the test Reader of com.acs.smartcard, which keeps
 * a tag's memory and display picture in its fields. Each test attaches the reader with TestReader,
 * builds the activity, chooses an operation and fills the inputs. It then grants USB permission,
 * which opens the reader and finds the tag, and that alone runs the chosen operation; later
 * operations go through the run button. Results are checked on the result text. The tag's state is
 * read by reflection from private fields, so the names mReader, picture and beeps tie these tests
 * to that code.
 */
package com.example.LHCZ_Ind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.example.LHCZ_Ind.utils.BmpParse29;
import com.example.LHCZ_Ind.utils.BmpParse29Test;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Spinner positions, in the order of OPERATION_CMDS.
	 */
	private static final int READ_UID = 0, WRITE_NDEF = 1, READ_NDEF = 2, UPDATE = 3, UPDATE_WRITE = 4, QUICK = 5;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private UsbDevice device;

	// Starts the app with the reader attached and chooses the operation
	private void start(int op, String text, String bmpPath) {
		device = TestReader.attach();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		choose(op, text);
		((EditText) activity.findViewById(R.id.bmp_path)).setText(bmpPath);
	}

	private void choose(int op, String text) {
		((Spinner) activity.findViewById(R.id.operation)).setSelection(op);
		((EditText) activity.findViewById(R.id.ndef_text)).setText(text);
	}

	// The system grants the USB permission: the reader opens and finds the tag on it
	private void placeTag() {
		TestReader.grant(device);
		// Waits until the api reports a card, so later steps start with the reader open.
		TestReader.idleUntil(activity.api::checkCardOnReader);
	}

	private void run() {
		activity.findViewById(R.id.run).performClick();
	}

	private String screen() {
		return ((TextView) activity.findViewById(R.id.result)).getText().toString();
	}

	private void waitForScreen(String text) {
		TestReader.idleUntil(() -> screen().contains(text));
	}

	private Reader reader() {
		// Reads the api's private reader by name; tagAnswersAnUnknownState swaps the same field.
		return ReflectionHelpers.getField(activity.api, "mReader");
	}

	private byte[] picture() {
		// The bytes the tag's display last received; empty until a handshake sizes it.
		return ReflectionHelpers.getField(reader(), "picture");
	}

	private String bmp(String name, int bitCount) throws IOException {
		// A 296x128 picture with two set pixels, in a file that TemporaryFolder deletes after the
		// test.
		return BmpParse29Test.bmp(folder.newFile(name), bitCount, new int[][] { { 0, 0 }, { 100, 50 } }).getPath();
	}

	private byte[] displayData(String path) {
		// The bytes the app should send for this file, got through the same parser.
		assertTrue(BmpParse29.getInstance().Reader(path));
		return BmpParse29.getInstance().getNFTData().clone();
	}

	private static String repeat(int count) {
		// count copies of 'x': a new char array holds only '\0', and each one is replaced.
		return new String(new char[count]).replace('\0', 'x');
	}

	@Test
	public void startsAndConnectsTheReader() {
		start(READ_UID, "", "");
		placeTag();
		assertTrue(reader().isOpened());
		waitForScreen("UID");
		System.out.println("The screen shows:\n" + screen());
	}

	@Test
	public void buttonReadsTheUidOfTheTagOnTheReader() {
		// Starting on READ_NDEF makes the run on placement read NDEF, so the UID line can only
		// come from the button.
		start(READ_NDEF, "", "");
		placeTag();
		choose(READ_UID, "");
		run();
		waitForScreen("UID: 045a6b7c8d9ea0");
	}

	@Test
	public void writesNdefTextAndRefusesTooLongText() {
		start(WRITE_NDEF, "hello", "");
		placeTag();
		waitForScreen("NDEF written");
		choose(WRITE_NDEF, repeat(1100));
		run();
		waitForScreen("The NDEF text is too long");
	}

	@Test
	public void readsTheNdefTextWrittenBefore() {
		start(WRITE_NDEF, "hello tag", "");
		placeTag();
		waitForScreen("NDEF written");
		choose(READ_NDEF, "");
		run();
		waitForScreen("NDEF: hello tag");
	}

	@Test
	public void updatesTheDisplayFromAOneBitBmp() throws IOException {
		String path = bmp("a.bmp", 1);
		start(UPDATE, "", path);
		((CheckBox) activity.findViewById(R.id.high_speed)).setChecked(true);
		placeTag();
		waitForScreen("Display updated in");
		ProgressBar progress = activity.findViewById(R.id.progress);
		// A finished update leaves the bar at its maximum.
		assertEquals(progress.getMax(), progress.getProgress());
		assertArrayEquals(displayData(path), picture());
		// The beep follows the completion line, so it is polled for rather than asserted at once.
		TestReader.idleUntil(() -> (int) ReflectionHelpers.getField(reader(), "beeps") == 1);
	}

	@Test
	public void refusesHarmlessMistakes() throws IOException {
		String path = bmp("b.bmp", 24);
		start(UPDATE, "", path);
		// Before the grant no tag is found, so the button only reports that.
		run();
		waitForScreen("No tag lies on the reader");
		placeTag();
		waitForScreen("Not a 1-bit BMP: " + path);
		// The refused file never reaches the display: no handshake sized the picture.
		assertEquals(0, picture().length);
	}

	@Test
	public void updatesTheDisplayInvertedAndWritesNdef() throws IOException {
		String path = bmp("c.bmp", 1);
		start(UPDATE_WRITE, "both", path);
		((CheckBox) activity.findViewById(R.id.invert)).setChecked(true);
		placeTag();
		waitForScreen("Display updated in");
		assertTrue(screen().contains("NDEF written"));
		byte[] inverted = displayData(path);
		// The expected bytes are the parsed data with every bit flipped.
		for (int i = 0; i < inverted.length; i++) {
			inverted[i] = (byte) ~inverted[i];
		}
		assertArrayEquals(inverted, picture());
		choose(READ_NDEF, "");
		run();
		waitForScreen("NDEF: both");
	}

	@Test
	public void quickClearUpdatesAndWritesNdefWithinItsLimit() throws IOException {
		String path = bmp("d.bmp", 1);
		start(QUICK, "quick", path);
		placeTag();
		waitForScreen("Display updated in");
		assertArrayEquals(displayData(path), picture());
		// Over the 1004 bytes that reading takes, within the 1858 that the quick path writes
		choose(QUICK, repeat(1500));
		run();
		// Two completion lines split the text into three pieces.
		TestReader.idleUntil(() -> screen().split("Display updated in").length == 3);
		choose(READ_NDEF, "");
		run();
		waitForScreen("The NDEF text is too long");
		choose(QUICK, repeat(1900));
		run();
		waitForScreen("Ndef data exceed the limit!");
	}

	@Test
	public void reportsTheStepsThatFail() throws IOException {
		start(UPDATE, "", bmp("e.bmp", 1));
		placeTag();
		// The reader goes away right after the handshake: the first frame gets no answer
		TestReader.idleUntil(() -> picture().length == 4736);
		reader().close();
		waitForScreen("Sending data failed after frame 0 of 40");
		waitForScreen("Updating the display failed");
		// The reader stays closed, so a further update ends at the handshake.
		run();
		waitForScreen("Handshake with the tag failed");
		// A display state the app doesn't know ends each kind of update as failed
		tagAnswersAnUnknownState();
		int[] ops = { UPDATE, UPDATE_WRITE, QUICK };
		for (int i = 0; i < ops.length; i++) {
			choose(ops[i], "");
			run();
			// One failure line is already there from the closed reader, so after op i there are i
			// + 2. With limit -1, split keeps a trailing empty piece, so n occurrences always give
			// n + 1 pieces.
			int failures = i + 2;
			TestReader.idleUntil(() -> screen().split("Updating the display failed", -1).length == failures + 1);
		}
	}

	// From now on the tag answers AA 55 04 (the display's state) with the code 03
	private void tagAnswersAnUnknownState() {
		// A fresh Reader whose transmit changes only the answers to the display-state command.
		Reader odd = new Reader((UsbManager) activity.getSystemService(Context.USB_SERVICE)) {
			@Override
			public synchronized int transmit(int slotNum, byte[] command, int commandLength, byte[] response,
					int responseLength) throws ReaderException {
				int length = super.transmit(slotNum, command, commandLength, response, responseLength);
				// A 9-byte command is the 5-byte header plus AA 55 04 and one byte, so command[7]
				// is the command code. In the answer AA 55 84 01 s, response[4] is the state s.
				if (commandLength == 9 && command[7] == 0x04) {
					response[4] = 0x03;
				}
				return length;
			}
		};
		// Opening relies on the permission the attached device already has; the api then gets this
		// reader by reflection.
		odd.open(device);
		ReflectionHelpers.setField(activity.api, "mReader", odd);
	}

	@Test
	public void closesTheReaderWhenDetachedAndOnDestroy() {
		start(READ_UID, "", "");
		placeTag();
		// The detach broadcast alone is expected to close the reader, before destroy is called.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		TestReader.idleUntil(() -> !reader().isOpened());
		controller.destroy();
		// After destroy no receiver is left for the app's permission action, and the reader is
		// still closed.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("com.android.example.USB_PERMISSION")).isEmpty());
		assertFalse(reader().isOpened());
	}
}
