/*
 * Writes BMP files byte by byte and checks that BmpParse29 accepts only 1-bit ones. It also checks
 * that it turns them into 4736 bytes of display data: one byte per column for each band of eight
 * rows.
 */
package com.example.LHCZ_Ind.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class BmpParse29Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A bottom-up 296x128 BMP of the given depth; pixels (x, y from the top) set to palette index 1
	public static File bmp(File file, int bitCount, int[][] pixels) throws IOException {
		// Rows are padded to whole 4-byte words: 1 bit gives (296 + 31) / 32 * 4 = 40 bytes, and
		// 24 bits give 888.
		int rowSize = (296 * bitCount + 31) / 32 * 4;
		int palette = bitCount == 1 ? 8 : 0;
		// 54 bytes of file and info headers, then the two-colour palette for 1 bit, then the rows.
		ByteBuffer b = ByteBuffer.allocate(54 + palette + rowSize * 128).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54 + palette);
		// A positive height of 128 means the rows are stored bottom-up.
		b.putInt(40).putInt(296).putInt(128).putShort((short) 1).putShort((short) bitCount)
				.putInt(0).putInt(rowSize * 128).putInt(0).putInt(0).putInt(0).putInt(0);
		if (bitCount == 1) {
			b.putInt(0).putInt(0xFFFFFF);
		}
		byte[] data = b.array();
		for (int[] p : pixels) {
			// Row 127 - y in file order, bit 0x80 >> (x % 8): for (9, 0) this is the last row in
			// the file, byte 1, bit 0x40.
			data[54 + palette + (127 - p[1]) * rowSize + p[0] / 8] |= 0x80 >> (p[0] % 8);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	@Test
	public void oneBitBmpBecomesDisplayDataEightRowsToAByte() throws IOException {
		String path = bmp(folder.newFile("a.bmp"), 1, new int[][] { { 9, 0 }, { 10, 7 }, { 295, 127 } }).getPath();
		BmpParse29 parse = BmpParse29.getInstance();
		assertTrue(parse.IsOneDeepBmp(path));
		assertTrue(parse.Reader(path));
		// 296 columns times 16 bands of eight rows. Pixel (x, y) lands in byte x + 296 * (y / 8),
		// bit 0x80 >> (y % 8): (10, 7) gives byte 10, bit 0x01, and (295, 127) gives byte 295 + 15
		// * 296, bit 0x01.
		byte[] expected = new byte[4736];
		expected[9] = (byte) 0x80;
		expected[10] = 0x01;
		expected[295 + 15 * 296] = 0x01;
		assertArrayEquals(expected, parse.getNFTData());
	}

	@Test
	public void bmpOfMoreThanOneBitIsRefused() throws IOException {
		String path = bmp(folder.newFile("b.bmp"), 24, new int[0][]).getPath();
		assertFalse(BmpParse29.getInstance().IsOneDeepBmp(path));
		assertFalse(BmpParse29.getInstance().Reader(path));
	}
}
