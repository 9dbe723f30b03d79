/*
 * Compares 4000 bytes against the first 4000 bytes of "0.txt" in external storage and encodes the
 * differences as runs. Each run is recorded by its start index and length, and the changed bytes
 * are concatenated. compareResult drives the sequence: ReaderAndCompare marks changed indices,
 * pointStatistics builds the run tables, and startPos is serialized into bStartPos. The run tables
 * are static, so every instance reads and overwrites the same shared state, and the getters trim
 * it to the lengths from the last statistics pass.
 */
package com.example.LHCZ_Ind.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class NFCDataCompare {
	private static final String tag = "NFCDataCompare";
	/**
	 * Per-instance diff of the last comparison; result holds the new byte only at indices whose
	 * changed flag is true.
	 */
	private byte[] result = new byte[4000];
	private boolean[] changed = new boolean[4000];

	private static short[] startPos = new short[2000];
	private static byte[] bStartPos = new byte[2000];
	private static byte[] orderCount = new byte[2000];
	
	private static short posAndOrderLength = 0;
	private static short NFCDataLength = 0;
	
	private static byte[] NFCData = new byte[4000];	

	public static short[] getStartPos() {
		return startPos;
	}

	public static short getPosAndOrderLength() {
		return posAndOrderLength;
	}

	public static short getNFCDataLength() {
		return NFCDataLength;
	}

	/**
	 * Returns two big-endian bytes per run start, trimmed to the runs counted by the last
	 * pointStatistics pass.
	 */
	public static byte[] getBStartPos() {
		byte[] result = new byte[posAndOrderLength*2];
		
		System.arraycopy(bStartPos, 0, result, 0, result.length);
		
		return result;
	}

	public static byte[] getNFCData() {
		byte[] result = new byte[NFCDataLength];
		
		System.arraycopy(NFCData, 0, result, 0, result.length);
		
		return result;
	}

	public static byte[] getOrderCount() {
		byte[] result = new byte[posAndOrderLength];
		
		System.arraycopy(orderCount, 0, result, 0, result.length);
		
		return result;
	}

	/**
	 * If the file is missing or unreadable the statistics are not recomputed, yet bStartPos is
	 * still rebuilt from the existing startPos.
	 */
	public void compareResult(byte[] toCmpData){
		if (ReaderAndCompare(Environment.getExternalStorageDirectory().getPath() + "/" + 0 + ".txt", toCmpData)) {			
			pointStatistics(result);
		}

		bStartPos = toByteArray(startPos);
	}

	/**
	 * Returns false only when the file is missing or reading throws; otherwise it returns true
	 * even when nothing differs. compareData must hold at least 4000 bytes.
	 */
	public boolean ReaderAndCompare(String imagefile, byte[] compareData) {
		File srcData = new File(imagefile);
		FileInputStream fsSrc = null;
		byte bf[] = new byte[4000];
		int differntcount = 0; 
		

		if (!srcData.exists()) {
			Log.i(tag, "bmp file is not exist!");
			return false;
		}
		try {
			fsSrc = new FileInputStream(srcData);
			fsSrc.read(bf, 0, 4000);
			fsSrc.close();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		for (int i = 0; i < 4000; i++) {
			changed[i] = bf[i] != compareData[i];
			if (changed[i]) {
				result[i] = compareData[i];
				differntcount++;
				Log.i(tag, ""+i);
				
				String hex = Integer.toHexString(0xff & result[i]);
	            if (hex.length() == 1) {
	            	hex = '0' + hex;
	            }
	            
				Log.i(tag, "******result[]=" + hex);
			}
		}
		Log.i(tag, "******differntcount=" + differntcount);
		
		return true;
	}

	/**
	 * Example: changes at indices 5, 6, 7 and 10 give startPos [5, 10], orderCount [3, 1] and 4
	 * bytes in NFCData.
	 */
	private void pointStatistics(byte[] result) {
		short posIndex = 0, NFCDataIndex = 0;
		// Starting posTmp at -2 makes the first changed index, even index 0, give a stride above 1
		// and open a new run.
		int stride = 0, posTmp = -2;
		
		for (short i = 0; i < result.length; i++) {
			if (changed[i]) {
				NFCData[NFCDataIndex] = result[i];
				NFCDataIndex++;
				
				stride = i - posTmp;

				if (stride > 1) {
					startPos[posIndex] = i;
					orderCount[posIndex] = 1;
					posIndex++;
				}
				
				if (stride == 1) {
					orderCount[posIndex - 1]++;
				}
				
				if (stride == 0) {
					startPos[posIndex] = 0;
					orderCount[posIndex]++;
					posIndex++;
				}

				posTmp = i;
			}
		}

		posAndOrderLength = posIndex;
		NFCDataLength = NFCDataIndex;
		Log.i(tag, "posAndOrderLength =" + posAndOrderLength + "NFCDataLength =" + NFCDataLength);
	}

	/**
	 * Big-endian split, e.g. 0x0125 becomes 0x01 then 0x25; all 2000 entries are converted, not
	 * just the used ones.
	 */
	public  byte[] toByteArray(short[] src) {  
    	int count = src.length;
         
    	byte[] dest = new byte[count*2];  

    	for (int i=0; i<count; i++) {  
    		dest[i*2] = (byte) (src[i]>>8);  
    		dest[i*2+1] = (byte) (src[i]>>0);  
        }  
    	
        return dest;  
    }

	/**
	 * Replaces the named file in the external storage root with data, and does nothing unless
	 * storage is mounted.
	 */
	private void writeData2SD(byte[] data, String fileName) {
		RandomAccessFile raf;
		System.out.println("");
		// 判断SD卡是否已挂载
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			try {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File file = new File(sdCardDir, fileName);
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

}
