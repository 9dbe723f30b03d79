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
		try (FileOutputStream out = new FileOutputStream(new File(dir, "0.txt"))) {
			out.write(new byte[4000]);
		}
		byte[] data = new byte[4736];
		data[1] = 0x11;
		data[2] = 0x22;
		data[10] = 0x33;

		new NFCDataCompare().compareResult(data);

		assertEquals(2, NFCDataCompare.getPosAndOrderLength());
		assertEquals(1, NFCDataCompare.getStartPos()[0]);
		assertEquals(10, NFCDataCompare.getStartPos()[1]);
		assertArrayEquals(new byte[] { 2, 1 }, NFCDataCompare.getOrderCount());
		assertArrayEquals(new byte[] { 0, 1, 0, 10 }, NFCDataCompare.getBStartPos());
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, NFCDataCompare.getNFCData());
	}
}
