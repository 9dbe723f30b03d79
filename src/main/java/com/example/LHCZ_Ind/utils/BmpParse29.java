/*
 * Reads a 1-bit-per-pixel BMP file and converts its pixel rows into a 4736-byte buffer that
 * getNFTData returns. The 14-byte file header is skipped and the 40-byte info header is decoded
 * little-endian. Reader then copies the padded scan lines into a 5120-byte raw buffer. It reverses
 * their order with bmpRAWDataOrient and repacks them with bmpRAWData2NFCData into bytes that each
 * hold eight vertically stacked pixels. Both IsOneDeepBmp and Reader overwrite srcImage, so
 * instances from the constructors or from getInstance share the same parsing path.
 */
package com.example.LHCZ_Ind.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class BmpParse29 {
	private static final String tag = "BmpParse";
	/**
	 * Result of the last successful Reader call; 4736 bytes is 16 bands × 37 byte columns × 8 bit
	 * positions, the exact layout bmpRAWData2NFCData produces.
	 */
	private byte[] NFTData = new byte[4736];
	private  File srcImage;

	public BmpParse29(String imagefile) {
		srcImage = new File(imagefile);
	}

	public BmpParse29(File imagefile) {
		srcImage = imagefile;
	}
	
	private BmpParse29() {

	}
	
	private static BmpParse29 bmpparse = null;
	
	/**
	 * Lazily creates one shared instance through the private constructor; its srcImage stays null
	 * until IsOneDeepBmp or Reader assigns it.
	 */
	public static BmpParse29 getInstance(){
		if(bmpparse == null){
			bmpparse = new  BmpParse29();
		}
		return bmpparse;
	}

	/**
	 * Returns true only when the info header's bit count is 1; a missing file or any exception
	 * while reading gives false.
	 */
	public boolean IsOneDeepBmp(String imagefile) {
		srcImage = new File(imagefile);
		if (!srcImage.exists()) {
			Log.i(tag, "bmp file is not exist!");
			return false;
		}
		try {
			FileInputStream fs = new FileInputStream(srcImage);
			byte bf[] = new byte[14];
			fs.read(bf, 0, 14);
			int nwidth, nheight, nbitcount, nsizeimage, nclrused;
			byte bi[] = new byte[40];
			fs.read(bi, 0, 40);
			// Width is the little-endian int at info-header offset 4, assembled byte by byte with
			// & 0xff so sign extension of negative bytes does not corrupt the higher bits.
			nwidth = ((int) bi[7] & 0xff) << 24 | ((int) bi[6] & 0xff) << 16
					| ((int) bi[5] & 0xff) << 8 | ((int) bi[4] & 0xff) << 0;
			Log.i(tag, "Width:" + nwidth);
			nheight = ((int) bi[11] & 0xff) << 24 | ((int) bi[10] & 0xff) << 16
					| ((int) bi[9] & 0xff) << 8 | ((int) bi[8] & 0xff) << 0;
			Log.i(tag, "Heigth:" + nheight);
			// Bit count is a 16-bit little-endian field at info-header offset 14.
			nbitcount = ((int) bi[15] & 0xff) << 8 | ((int) bi[14] & 0xff) << 0;
			Log.i(tag, "Bits Count:" + nbitcount);
			nsizeimage = ((int) bi[23] & 0xff) << 24
					| ((int) bi[22] & 0xff) << 16 | ((int) bi[21] & 0xff) << 8
					| ((int) bi[20] & 0xff) << 0;
			Log.i(tag, "Size:" + nsizeimage);
			nclrused = ((int) bi[35] & 0xff) << 24
					| ((int) bi[34] & 0xff) << 16 | ((int) bi[33] & 0xff) << 8
					| ((int) bi[32] & 0xff) << 0;
			Log.i(tag, "Colors used are :" + nclrused);

			/** 判断BMP是否为单色位图 **/
			if (nbitcount == 1) {
				fs.close();
				return true;
			} else {
				fs.close();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true and replaces NFTData only for a 1-bit BMP whose header passes the checks below
	 * and whose rows fit the 5120-byte raw buffer; every other path leaves NFTData unchanged.
	 */
	public boolean Reader(String imagefile) {
		srcImage = new File(imagefile);
		if (!srcImage.exists()) {
			Log.i(tag, "bmp file is not exist!");
			return false;
		}
		try {
			FileInputStream fs = new FileInputStream(srcImage);
			byte bf[] = new byte[14];
			fs.read(bf, 0, 14);
			int nwidth, nheight, nbitcount, nsizeimage, nclrused;

			byte bi[] = new byte[40];
			fs.read(bi, 0, 40);
			nwidth = ((int) bi[7] & 0xff) << 24 | ((int) bi[6] & 0xff) << 16
					| ((int) bi[5] & 0xff) << 8 | ((int) bi[4] & 0xff) << 0;
			Log.i(tag, "Width:" + nwidth);
			nheight = ((int) bi[11] & 0xff) << 24 | ((int) bi[10] & 0xff) << 16
					| ((int) bi[9] & 0xff) << 8 | ((int) bi[8] & 0xff) << 0;
			Log.i(tag, "Heigth:" + nheight);
			nbitcount = ((int) bi[15] & 0xff) << 8 | ((int) bi[14] & 0xff) << 0;
			Log.i(tag, "Bits Count:" + nbitcount);
			nsizeimage = ((int) bi[23] & 0xff) << 24
					| ((int) bi[22] & 0xff) << 16 | ((int) bi[21] & 0xff) << 8
					| ((int) bi[20] & 0xff) << 0;
			Log.i(tag, "Size:" + nsizeimage);
			nclrused = ((int) bi[35] & 0xff) << 24
					| ((int) bi[34] & 0xff) << 16 | ((int) bi[33] & 0xff) << 8
					| ((int) bi[32] & 0xff) << 0;
			Log.i(tag, "Colors used are :" + nclrused);
	
			if (nbitcount == 1) {
				// A 1-bit palette can hold at most 2 colours, so a colours-used value above 1 << 1
				// = 2 is rejected along with negative sizes.
				if (nwidth < 0 || nheight < 0 || nclrused < 0 || nclrused > (1 << nbitcount)) {
					Log.i(tag, "invalid bitmap header, failed!");
					fs.close();
					return false;
				}
				byte[] bmpRawData = new byte[5120];
				// Rows are padded to 32-bit boundaries. For example, width 296 gives (296 + 31) &
				// ~31 = 320 bits, or 40 bytes, and 128 such rows exactly fill the 5120-byte
				// buffer.
				long scanLineSize = (((long) nwidth * nbitcount + 31) & ~31L) / 8;
				if (scanLineSize > bmpRawData.length || scanLineSize * nheight > bmpRawData.length) {
					Log.i(tag, "bitmap too large, failed!");
					fs.close();
					return false;
				}

				int nNumColors = 0;
				if (nclrused > 0) {
					nNumColors = nclrused;
				} else {
					nNumColors = (1 << nbitcount);
				}
				Log.i(tag, "The number of Colors is" + nNumColors);
	
				int[] npalette = new int[nNumColors];
				byte[] bpalette = new byte[nNumColors * 4];
				// Palette entries follow the info header as 4-byte blue, green, red, reserved
				// groups; nclrused of 0 means the full 2-entry palette.
				fs.read(bpalette, 0, nNumColors * 4);
	
				int nindex1 = 0;
				for (int n = 0; n < nNumColors; ++n) {
					// Builds opaque ARGB from the BGR bytes, e.g. entry FF FF FF 00 becomes
					// 0xFFFFFFFF.
					npalette[n] = 255 << 24 | ((int) bpalette[nindex1 + 2] & 0xff) << 16
							| ((int) bpalette[nindex1 + 1] & 0xff) << 8
							| ((int) bpalette[nindex1] & 0xff) << 0;
					nindex1 += 4;
				}
	
				int nbytecount = ((nwidth * nbitcount + 31) & ~31) / 8;
				int[] ndata1 = new int[nwidth * nheight];
				
				Log.i(tag, "" + nwidth);
				Log.i(tag, "---------nheight:" + nheight);
				Log.i(tag, "---------nbitcount:" + nbitcount);
				Log.i(tag, "---------scanLineSize:" + nbytecount);
				
				byte[] blinedata = new byte[nbytecount];
				nindex1 = 0;
				
				// 读取像素信息；
				for (int j1 = 0; j1 < nheight; ++j1) {
					fs.read(blinedata, 0, nbytecount);
					
					// Rows land in bmpRawData in file order, which for a positive BMP height is
					// bottom row first.
					System.arraycopy(blinedata, 0, bmpRawData, j1*nbytecount, nbytecount);
					
					nindex1 = 0;
					for (int i1 = 0; i1 < nwidth; ++i1) {
						if ((nwidth * (nheight - j1 - 1) + i1 > nwidth * nheight - 1)) {
							break;
						}
						if (nindex1 > nbytecount * nheight - 1) {
							break;
						}
						

						// Unpacks one byte most-significant bit first; i1 is advanced here as
						// well, so the outer loop's own ++i1 steps past the last pixel of the
						// byte.
						for (int k = 0; k < 8; ++k) {
							ndata1[nwidth * (nheight - j1 - 1) + i1] = npalette[((int) blinedata[nindex1] >> (8 - k - 1)) & 0x1];
							if (k != 7) {
								if (++i1 >= nwidth) {
									break;
								}
							}
						}

						nindex1++;
					}
				}
				
				// Orientation must run before packing so that band 0 of the output comes from the
				// image's top rows.
				NFTData = bmpRAWData2NFCData(bmpRAWDataOrient(bmpRawData), false, false);
				fs.close();
				return true;
			} else {
				Log.i(tag, "not 1 bit bitmap, failed!");
				fs.close();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public byte[] getNFTData() {
		return NFTData;
	}

	public void setNFTData(byte[] nFTData) {
		NFTData = nFTData;
	}

	/**
	 * Deletes and recreates hello.txt in the external storage root, then writes data at the file's
	 * length, which is 0 after recreation; it does nothing unless storage is mounted.
	 */
	private void writeData2SD(byte[] data) {
		RandomAccessFile raf;
		System.out.println("");
		// 判断SD卡是否已挂载
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			try {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File file = new File(sdCardDir, "hello.txt");
				file.delete();
				// 判断文件是否存在
				if (!file.exists()) {
					System.out.println("");
					file.createNewFile(); // 创建文件
				} else {
					System.out.println("");
				}
				
				
				raf = new RandomAccessFile(file, "rw");
				// 获取读写位置
				long offset = file.length();
				
				raf.seek(offset); // 定位读写位相
				raf.write(data); // 在文件的指定位相写入数据

				raf.close();
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}

	/**
	 * Reverses whole 40-byte rows, so for a 5120-byte input row 0 of the output is the input's row
	 * 127; the fixed 40 assumes the 296-pixel-wide row size.
	 */
	protected byte[] bmpRAWDataOrient(byte[] data) {
		byte[] bmpOrientData = new byte[data.length];

		for (int line = 0; line < data.length / 40; line++) {
			System.arraycopy(data, data.length - (line + 1) * 40 , bmpOrientData, line * 40, 40);
		}

		return bmpOrientData;
	}

	/**
	 * Each output byte gathers one pixel column across eight consecutive source rows (j × 320
	 * bytes = 8 rows per band). Output index ab + i × 8 + j × 296 places band j's 296 column bytes
	 * together.
	 */
	public byte[] bmpRAWData2NFCData(byte[] data, boolean bwrFlg, boolean reverColor) {
		byte[] NFCData = new byte[4736];

		// 发黑或者发白
		for (int ini = 0; ini < 4736; ini++) {
			if (bwrFlg == false) {
				NFCData[ini] = (byte) 0xff;
			} else if (bwrFlg == true) {
				NFCData[ini] = (byte) 0x00;
			}
		}

		// 反色标记
		if (reverColor == false) {
			for (int j = 0; j < 16; j++) {
				for (int i = 0; i < 37; i++) {
					for (int ab = 0; ab < 8; ab++) {
						// Because >> binds tighter than &, each term masks bit ab of a source
						// byte, shifts it up to bit 7 and then down by the row's offset. Row 0
						// ends in bit 7 and row 7 in bit 0.
						NFCData[ab + i * 8 + j * 296] = (byte) (
							((( data[  0 + i + j * 320] & 0x80 >> ab) << ab)) | 
							((( data[ 40 + i + j * 320] & 0x80 >> ab) << ab) >>> 1) | 
							((( data[ 80 + i + j * 320] & 0x80 >> ab) << ab) >>> 2) | 
							((( data[120 + i + j * 320] & 0x80 >> ab) << ab) >>> 3) | 
							((( data[160 + i + j * 320] & 0x80 >> ab) << ab) >>> 4) | 
							((( data[200 + i + j * 320] & 0x80 >> ab) << ab) >>> 5) | 
							((( data[240 + i + j * 320] & 0x80 >> ab) << ab) >>> 6) | 
							((( data[280 + i + j * 320] & 0x80 >> ab) << ab) >>> 7)
						);
					}
				}
			}
			
			return NFCData;
		} else if (reverColor == true) {
			for (int j = 0; j < 16; j++) {
				for (int i = 0; i < 37; i++) {
					for (int ab = 0; ab < 8; ab++) {
						// Same packing with every bit complemented, swapping which pixel value
						// maps to a set bit.
						NFCData[ab + i * 8 + j * 296] = (byte) ~(
							((( data[  0 + i + j * 320] & 0x80 >> ab) << ab)) | 
							((( data[ 40 + i + j * 320] & 0x80 >> ab) << ab) >>> 1) | 
							((( data[ 80 + i + j * 320] & 0x80 >> ab) << ab) >>> 2) | 
							((( data[120 + i + j * 320] & 0x80 >> ab) << ab) >>> 3) | 
							((( data[160 + i + j * 320] & 0x80 >> ab) << ab) >>> 4) | 
							((( data[200 + i + j * 320] & 0x80 >> ab) << ab) >>> 5) | 
							((( data[240 + i + j * 320] & 0x80 >> ab) << ab) >>> 6) | 
							((( data[280 + i + j * 320] & 0x80 >> ab) << ab) >>> 7)
						);
					}
				}
			}
			
			return NFCData;
		} else {
			return NFCData;
		}
	}
}
