/*
 * Checks that NFCDataCompare finds the bytes of new display data that differ from data saved as
 * 0.txt in external storage. They come grouped into runs of adjacent bytes, with their start
 * positions, run lengths and new values.
 */
package com.example.LHCZ_Ind.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NFCDataCompareTest {

	@Test
	public void changedBytesAreGroupedInRuns() throws IOException {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		byte[] saved = new byte[4000];
		saved[20] = 0x44;
		try (FileOutputStream out = new FileOutputStream(new File(dir, "0.txt"))) {
			out.write(saved);
		}
		byte[] data = new byte[4736];
		data[1] = 0x11;
		data[2] = 0x22;
		data[10] = 0x33;
		NFCDataCompare compare = new NFCDataCompare();

		compare.compareResult(data);

		// Byte 20 changed to zero: a change too
		assertEquals(3, NFCDataCompare.getPosAndOrderLength());
		assertEquals(1, NFCDataCompare.getStartPos()[0]);
		assertEquals(10, NFCDataCompare.getStartPos()[1]);
		assertEquals(20, NFCDataCompare.getStartPos()[2]);
		assertArrayEquals(new byte[] { 2, 1, 1 }, NFCDataCompare.getOrderCount());
		// Each start position as two bytes, high first: 1 gives 0 1, and 20 gives 0 20.
		assertArrayEquals(new byte[] { 0, 1, 0, 10, 0, 20 }, NFCDataCompare.getBStartPos());
		// The new value of every changed byte, run after run.
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x00 }, NFCDataCompare.getNFCData());

		// A second comparison counts its own changes alone
		data = new byte[4736];
		data[10] = 0x33;
		data[20] = 0x44;
		// The results come from static getters, so all instances share them. Only position 10 fits
		// a comparison against the same saved bytes: byte 20 equals its saved 0x44, and bytes 1
		// and 2 are zero in both.
		compare.compareResult(data);

		assertEquals(1, NFCDataCompare.getPosAndOrderLength());
		assertEquals(10, NFCDataCompare.getStartPos()[0]);
		assertArrayEquals(new byte[] { 1 }, NFCDataCompare.getOrderCount());
		assertArrayEquals(new byte[] { 0x33 }, NFCDataCompare.getNFCData());
	}
}
