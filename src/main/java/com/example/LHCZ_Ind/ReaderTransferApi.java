package com.example.LHCZ_Ind;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.acs.smartcard.Features;
import com.acs.smartcard.PinProperties;
import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.acs.smartcard.TlvProperties;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class ReaderTransferApi
{
	private static final String tag = "ReaderTransferApi";
	public static final int INITIAL_STATUS_BAR_CMD	  	   		= 0x0111;
	public static final int REFRESH_STATUS_BAR_CMD				= 0x0222;
	public static final int READ_UID_CMD   						= 0x0333;
	public static final int WRITE_ONLY_NDEF_CMD					= 0x0444;
	public static final int PLAY_COMPLETE_SOUND_CMD				= 0x0555;
	public static final int UPDATE_ONLY_TAG_LCD_CMD				= 0x0666;
	public static final int UPDATE_HAND_FAIL_CMD				= 0x0777;
	public static final int SEND_DATA_FAIL_CMD					= 0x0888;
	public static final int UPDATE_TAG_LCD_FAIL_CMD				= 0x0999;
	public static final int UPDATA_TAG_LCD_AND_WRITE_NDEF_CMD	= 0x0AAA;
	public static final int RESULT_FOR_WRITE_NDEF				= 0x0BBB;
	public static final int READ_ONLY_NDEF_CMD					= 0x0CCC;
	public static final int READ_NDEF_RESULT_CMD				= 0x0DDD;
	public static final int DEBUG_CMD                           = 0x0EEE;
	public static final int QUICK_CLEAR_UPDATE_WRITE_NDEF_CMD   = 0x0FFF;
	
	private Handler mHandler;
	private UsbManager mManager;
	private Reader mReader;
	private int numSlots = 0;
	private PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private String deviceName;     
	
	private boolean invert = false;
	private boolean HighSpeed;
	
	private static final int DEFAULT_RESEND_COUNT = 3;
	private int reSendCnt = DEFAULT_RESEND_COUNT;
	private boolean updateTagFlg = false;

	private byte[] rNFTData = new byte[4736];
	private static volatile byte[] respAPDU = new byte[300];
	private int status = 0;
	private String strNdef = null;
	private byte[] bmpDataBuf;
	public long startTime;
	public long endTime;
	public long TotalTime;
	public long totalCnt=0;
	public long passCnt=0;
	public long fialCnt=0;

	public ReaderTransferApi(Context context,Handler handler){
		mHandler = handler;
		initialReaderTransfer(context);
	}
	
	private void initialReaderTransfer(Context context){
		
		cardOnReader = false;
		context.getApplicationContext();
		
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mReader = new Reader(mManager);
		
		for (UsbDevice device : mManager.getDeviceList().values()) 
		{
			if (mReader.isSupported(device)) {
				deviceName = device.getDeviceName();
			}
		}
		
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(mReceiver, filter);

		mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
			
			@Override
			public void onStateChange(int slotNum, int prevState, int currState) {
				if (prevState < Reader.CARD_UNKNOWN
						|| prevState > Reader.CARD_SPECIFIC) {
					prevState = Reader.CARD_UNKNOWN;
				}
				if (currState < Reader.CARD_UNKNOWN
						|| currState > Reader.CARD_SPECIFIC) {
					currState = Reader.CARD_UNKNOWN;
				}

				// A card was just placed on the reader: power it up, select T=1 and notify the handler
				if (stateStrings[prevState] == "Absent"&& stateStrings[currState] == "Present") {	
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					powerWarmReset(slotNum, 2);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					SetProtocol(slotNum, Reader.PROTOCOL_T1);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					tmpSlotNum = slotNum;
					numSlots =	mReader.getNumSlots();
					cardOnReader = true;
					
					readUidMSG();
					writeStrNdfMSG();
					readNdefMSG();
					readerUpdateTagMSG();
					readerUpdateTagAndWriteNdefMSG();
					quickClrUpdateWriteNdefMSG();
				}else if(currState <= Reader.CARD_ABSENT){
					cardOnReader = false;
				}
			}
		}
		);

		if (deviceName != null) {
			for (UsbDevice device : mManager.getDeviceList().values()) {
				if (deviceName.equals(device.getDeviceName())) {
					mManager.requestPermission(device, mPermissionIntent);

					break;
				}
			}
		}
	}
	
	public void initialBarMSG(int arg){
		Message msg = Message.obtain();
		msg.what = INITIAL_STATUS_BAR_CMD;
		msg.arg1 = arg;
		mHandler.sendMessage(msg);
	}
	
	public void refreshBarMSG(int arg){
		Message msg = Message.obtain();
		msg.what = REFRESH_STATUS_BAR_CMD;
		msg.arg1 = arg;
		mHandler.sendMessage(msg);
	}

	public void updateHandCmdFailMSG(){
		if (updateTagFlg){
			if(--reSendCnt > 0){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reSendQuickClrUpdateWriteNdefTag();
				return;
			}
			else{
				updateTagFlg = false;
			}
		}
		
		Message msg = Message.obtain();
		msg.what = UPDATE_HAND_FAIL_CMD;
		mHandler.sendMessage(msg);
	}
	
	public void sendDataCmdFailMSG(int sentNum , int total){
		Message msg = Message.obtain();
		msg.what = SEND_DATA_FAIL_CMD;
		msg.arg1 = sentNum;
		msg.arg2 = total;
		mHandler.sendMessage(msg);
	}
	
	public void updateTagLcdCmdFailMSG(){
		if (updateTagFlg){
			if(--reSendCnt > 0){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reSendQuickClrUpdateWriteNdefTag();
				return;
			}
			else{
				updateTagFlg = false;
			}
		}
		
		Message msg = Message.obtain();
		msg.what = UPDATE_TAG_LCD_FAIL_CMD;
		mHandler.sendMessage(msg);
	}
	
	public void playCompleteSoundMSG(){
		reSendCnt = DEFAULT_RESEND_COUNT;
		updateTagFlg = false;
		
		Message msg = Message.obtain();
		msg.what = PLAY_COMPLETE_SOUND_CMD;
		mHandler.sendMessage(msg);
	}
	
	public boolean checkCardOnReader(){
		return cardOnReader;
	}
	
	public void writeStrNdfMSG(){
		Message msg = Message.obtain();
		msg.what = WRITE_ONLY_NDEF_CMD;
		mHandler.sendMessage(msg);
	}
	
	public void updateLcdAndWriteNdfMSG(){
		Message msg = Message.obtain();
		msg.what = UPDATA_TAG_LCD_AND_WRITE_NDEF_CMD;
		mHandler.sendMessage(msg);
	}
	
	public void resultForWriteNdefMSG(int result){
		Message msg = Message.obtain();
		msg.what = RESULT_FOR_WRITE_NDEF;
		msg.arg1 = result;
		mHandler.sendMessage(msg);
	}
	
	public void readNdefMSG(){
		Message msg = Message.obtain();
		msg.what = READ_ONLY_NDEF_CMD;
		mHandler.sendMessage(msg);
	}
	
	public void returnNdefMSG(String strNdef){
		Message msg = Message.obtain();
		msg.what = READ_NDEF_RESULT_CMD;
		msg.obj = strNdef;
		mHandler.sendMessage(msg);
	}

	public void debugMSG(int what,String strDebug)
	{
		Message msg = Message.obtain();
		msg.what = DEBUG_CMD;
		msg.arg1 = what;
		msg.obj = strDebug;
		mHandler.sendMessage(msg);
	}

	public void quickClrUpdateWriteNdefMSG(){
		Message msg = Message.obtain();
		msg.what = QUICK_CLEAR_UPDATE_WRITE_NDEF_CMD;
		mHandler.sendMessage(msg);
	}

	public int writeNdefData(String userData)  {
		int res = 1;
		byte[] readerData = null;
		readerData = convertNdefData(userData);
		
		res = WriteNdef(tmpSlotNum, readerData);		
		resultForWriteNdefMSG(res);

		return res;
	}
	
	// Builds an NDEF TLV (03 FF len_hi len_lo + message) holding a single text record
	private byte[] convertNdefData(String userData){
		if(userData == null){
			userData = "\u0009";
		}
		byte[] readerData = null;
		
		NdefRecord[] records = new NdefRecord[1];
		records[0] = createTextRecord(userData);
		
		NdefMessage ndefMessage = new NdefMessage(records);
		byte[] NdefBuf =  ndefMessage.toByteArray();
		readerData = new byte[4+NdefBuf.length]; 
		
		readerData[0] = 0x03;  
		readerData[1] = (byte) 0xFF;  
		readerData[2] = (byte) (NdefBuf.length>>8 & 0xFF);  
		readerData[3] = (byte) (NdefBuf.length & 0xFF);  
		System.arraycopy(NdefBuf, 0, readerData, 4, NdefBuf.length);  
		
		return readerData;
	}
	
	public static NdefRecord createTextRecord(String text) {
		byte[] langBytes = Locale.CHINA.getLanguage().getBytes(
		            Charset.forName("US-ASCII"));

		Charset utfEncoding = Charset.forName("UTF-8");
		byte[] textBytes = text.getBytes(utfEncoding);
		int utfBit = 0;
		char status = (char) (utfBit +langBytes.length);
		byte[] data = new byte[1 + langBytes.length + textBytes.length];
		data[0] = (byte) status;
		System.arraycopy(langBytes, 0, data, 1, langBytes.length);
		System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
		
		NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
		return ndefRecord;
	}
	
	// Writes the data in 4-byte pages starting at page 4; returns 0 on success, 1 on write error, 2 if too long
	private int WriteNdef(int slotNum, byte[] block_data){
		int result = 1;
		int st = -1;
		byte index = (byte)0x04;
		int k=0;
		byte[] response = new byte[30];
		byte[] block_ww = new byte[4];

		for (int i = 0; i < block_data.length; i++)
		{
			block_ww[k] = block_data[i];
			k++;
			if (((i+1) % 4) == 0 && i != 0)
			{
				k = 0;
				if(index == (byte)0x04)
				{
					int ndefValLength = (block_ww[2]<<8 & 0xFF00)|(block_ww[3] & 0xFF);
					if(ndefValLength > 1004)
					{
						result = 2;
						return result;
					}
				}
				st = WriteType2Card(slotNum, index, block_ww, response);
				if (st != 0)
				{
					return 1;
				}
				index = (byte)(index+1);
			}
		}
		st = WriteType2Card(slotNum, index, block_ww, response);
		if (st != 0)
		{
			return 1;
		}
		result = 0;
		return result;
	}


	private int WriteType2Card(int slotNum, byte adr, byte[] sdata,byte[] response){
		int res = -1;
		int responseLength = 0;
		byte[] command = new byte[11];
		command[0] =(byte)0xFF;
		command[1] = (byte)0x00;
		command[2] = (byte)0x00;
		command[3] = (byte)0x00;
		command[4] = (byte)0x06;
		command[5] = (byte)0xA2;
		command[6] = adr;
		System.arraycopy(sdata, 0, command, 7, 4);

		responseLength = readerCheckSlotTransmitData(slotNum, command, response);

		String strRespApdu = null;
		try {
			strRespApdu = getHexString(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(responseLength == 0){
			res = -1;
		}
		if ((responseLength != 0) &&  ("90 00").equals(strRespApdu.substring(3, 8))) {

			res = 0;

		}else 
			if ((responseLength != 0) &&  ("68 00").equals(strRespApdu.substring(3, 8))){
			res =  -2;
		}				

		return res;
	}
	
	private boolean ReadType2Card(int slotNum, int adr, byte[] recdata){
		boolean res = false;
		int responseLength = 0;
		int readLenForOnce = 0x10;
		byte[] command = new byte[5];
		command[0] = (byte)0xFF;
		command[1] = (byte)0xB0;
		command[2] = (byte)0x00;
		command[3] = (byte)adr;
		command[4] = (byte)readLenForOnce;
		responseLength = readerCheckSlotTransmitData(slotNum, command, recdata);
		String strRespApdu = null;
		try {
			strRespApdu = getHexString(recdata);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(responseLength == 0){
			res = false;
		}
		
		if ((responseLength != 0)  &&  recdata[16] == (byte)0x90 && recdata[17] == (byte)0x00) {
			res =  true;
		}else if ((responseLength != 0) &&  recdata[16] == (byte)0x68 && recdata[17] == (byte)0x00){
			res = false;
		}				
		return res;
	}
	
	public int readNdef(StringBuffer strBuf_ndef){
		int symbol = check_Fresh_Flag();
		if(symbol != 0 ){
			if(1 == symbol ){
				return 1;
			}else if(2 == symbol ){
				return 2;
			}
		}

		int slotNum = tmpSlotNum;
		boolean flag = false;
		byte[] recdata = new byte[2000];
		flag = ReadType2Card(slotNum, 4, recdata);
		if(!flag){
			return 2;
		}
		
		// Short TLV form: one length byte
		if(recdata[1]!=(byte)0xFF){
			if(recdata[2]==(byte)0xFE){
				return 0;
			}
			int wholeLen = (recdata[1] & 0xff)+2;
			int readCnt = wholeLen/16+1;
			byte[] wholeRecData = new byte[readCnt*16];
			for(int i=0; i< readCnt; i++){
				flag = ReadType2Card(slotNum, (byte)((i+1)*4), recdata);
				if (!flag) 	{
					return 2;
				}
				try{
					System.arraycopy(recdata, 0, wholeRecData, i*16, 16);
				}catch (Exception e) {
				}
			}		
			
			NdefRecord mNdefRecord = null;
			byte[] messageByteArray = new byte[wholeLen-2];
			System.arraycopy(wholeRecData, 2, messageByteArray, 0, wholeLen-2);
			try {
				NdefMessage ndefMessage = new NdefMessage(messageByteArray);
				NdefRecord[] records = ndefMessage.getRecords();
				if (records != null && records.length > 0) {
					mNdefRecord = records[0];
				}
			} catch (FormatException e1) {
				e1.printStackTrace();
			}
			if (mNdefRecord == null) {
				return 2;
			}
			strBuf_ndef = strBuf_ndef.append(parseTextRecord(mNdefRecord));
			
			return 0;
		}
		
		// Long TLV form: FF followed by a two-byte length
		int wholeLen = ((recdata[2]<<8 & 0xFF00)|(recdata[3] & 0xFF)) +4;

		if((wholeLen-4)>1004)
		{
			return 3;
		}
		int readCnt = wholeLen/16+1;
		byte[] wholeRecData = new byte[readCnt*16];
		for(int i=0; i< readCnt; i++){
			flag = ReadType2Card(slotNum, (i+1)*4, recdata);
			if (!flag) 	{
				return 2;
			}
			try{
				System.arraycopy(recdata, 0, wholeRecData, i*16, 16);
			}catch (Exception e) {
			}
		}		
		
		NdefRecord mNdefRecord = null;
		byte[] messageByteArray = new byte[wholeLen-4];
		System.arraycopy(wholeRecData, 4, messageByteArray, 0, wholeLen-4);
		try {
			NdefMessage ndefMessage = new NdefMessage(messageByteArray);
			NdefRecord[] records = ndefMessage.getRecords();
			if (records != null && records.length > 0) {
				mNdefRecord = records[0];
			}
		} catch (FormatException e1) {
			e1.printStackTrace();
		}
		if (mNdefRecord == null) {
			return 2;
		}
		strBuf_ndef = strBuf_ndef.append(parseTextRecord(mNdefRecord));
		
		return 0;
	}
	
	private String parseTextRecord(NdefRecord ndefRecord)
	{
		
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }
 
        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
		
		
        try 
        {
            byte[] payload = ndefRecord.getPayload();
            if (payload == null || payload.length < 1) {
                return null;
            }
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            if (languageCodeLength + 1 > payload.length) {
                return null;
            }
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            String textRecord = new String(payload, languageCodeLength + 1,payload.length - languageCodeLength - 1, textEncoding);
            return textRecord;
        } 
        catch (Exception e) 
        {
            throw new IllegalArgumentException();
        }
	}
	
	public void readUidMSG(){
		Message msg = Message.obtain();
		msg.what = READ_UID_CMD;
		mHandler.sendMessage(msg);
	}
	
	private Features mFeatures = new Features();
	private int tmpSlotNum = 500;
	private volatile boolean cardOnReader = false;


	private static final String[] stateStrings = { "Unknown", "Absent",
			"Present", "Swallowed", "Powered", "Negotiable", "Specific" };
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							new OpenTask().execute(device);
						}
					} else {
						Log.i(tag, "Permission denied for device "
								+ device.getDeviceName());
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (device != null) {
						if (device.equals(mReader.getDevice())) {
							Log.i(tag, "Closing reader...");
							new CloseTask().execute();
						}
					}
				}
			}
		}
	};
	
	
	private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {

		@Override
		protected Exception doInBackground(UsbDevice... params) {
			Exception result = null;
			try {
				mReader.open(params[0]);
				if (!mReader.isOpened())
					mReader.open(params[0]);
			} catch (Exception e) {
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result != null) {
				Log.i(tag, result.toString());
			} else {
				Log.i(tag, "Reader name: " + mReader.getReaderName());
				int numSlots = mReader.getNumSlots();
				Log.i(tag, "Number of slots: " + numSlots);

				mFeatures.clear();
			}
		}
	}

	private class CloseTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			mReader.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	private class PowerParams {
		public int slotNum;
		public int action;
	}
	
	private class PowerResult {
		public Exception e;
		public byte[] atr;
	}
	
	private class PowerTask extends AsyncTask<PowerParams, Void, PowerResult> {

		@Override
		protected PowerResult doInBackground(PowerParams... params) {
			PowerResult result = new PowerResult();
			try {
				result.atr = mReader.power(params[0].slotNum, params[0].action);
			} catch (Exception e) {
				result.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(PowerResult result) {
			if (result.e != null) {
				Log.i(tag, result.e.toString());
			} else {
				if (result.atr != null) {
					Log.i(tag, "ATR:");
					logBuffer(result.atr, result.atr.length);
				} else {
					Log.i(tag, "ATR: None");
				}
			}
		}
	}

	private class SetProtocolParams {
		public int slotNum;
		public int preferredProtocols;
	}

	private class SetProtocolResult {
		public Exception e;
		public int activeProtocol;
	}
	
	private class SetProtocolTask extends AsyncTask<SetProtocolParams, Void, SetProtocolResult> {

		@Override
		protected SetProtocolResult doInBackground(SetProtocolParams... params) {
			SetProtocolResult result = new SetProtocolResult();
			try {
				result.activeProtocol = mReader.setProtocol(params[0].slotNum,
						params[0].preferredProtocols);
			} catch (Exception e) {
				result.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(SetProtocolResult result) {
			if (result.e == null) {
				String activeProtocolString = "Active Protocol: ";

				switch (result.activeProtocol) {
				case Reader.PROTOCOL_T0:
					activeProtocolString += "T=0";
					break;
				case Reader.PROTOCOL_T1:
					activeProtocolString += "T=1";
					break;
				default:
					activeProtocolString += "Unknown";
					break;
				}
			}
		}

	}
	
	private class TransmitParams {
		public int slotNum;
		public int controlCode;
		public String commandString;
	}
	
	public void powerWarmReset(int slotNum,int actionNum){
		PowerParams params = new PowerParams();
		params.slotNum = slotNum;
		params.action = actionNum;
		new PowerTask().execute(params);
	}

	public void SetProtocol(int slotNum,int preferProtocol){
		SetProtocolParams params = new SetProtocolParams();
		params.slotNum = slotNum;
		params.preferredProtocols = preferProtocol;
		new SetProtocolTask().execute(params);
	}
	
	public void readerTransmit(int slotNum,String transmitData){
		TransmitParams params = new TransmitParams();

		params.slotNum = slotNum;
		params.controlCode = -1;
		params.commandString = transmitData;

		new TransmitTask().execute(params);
	}
	
	public static String	toHexString(byte byteArray[]) {
		if (byteArray == null || byteArray.length < 1)
			throw new IllegalArgumentException("this byteArray must not be null or empty");

		final StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < byteArray.length; i++) {
			if ((byteArray[i] & 0xff) < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return hexString.toString().toLowerCase();
	}
	
	public void readerBeep(byte duration){

		byte[] tmp = new byte[1];
		tmp[0] = duration;
		String transmitData = "E000002801";
		
		transmitData = transmitData+toHexString(tmp);
		
		TransmitParams params = new TransmitParams();
		params.slotNum = tmpSlotNum;
		params.controlCode = 3500;
		params.commandString = transmitData;
		
		new TransmitTask().execute(params);
	}

	private class TransmitTask extends
			AsyncTask<TransmitParams, TransmitProgress, Void> {

		@Override
		protected Void doInBackground(TransmitParams... params) {
			TransmitProgress progress = null;
			byte[] command = null;
			byte[] response = null;
			int responseLength = 0;
			int index = 0;
			int pos = 0;

			// Each line of the command string is sent as a separate command
			do {
				index = params[0].commandString.indexOf('\n', pos);

				if (index >= 0) {
					command = toByteArray(params[0].commandString.substring(
							pos, index));
				} else {
					command = toByteArray(params[0].commandString
							.substring(pos));
				}

				pos = index + 1;

				response = new byte[300];
				progress = new TransmitProgress();
				progress.controlCode = params[0].controlCode;

				try {
					if (params[0].controlCode < 0) {
						responseLength = mReader.transmit(params[0].slotNum,
								command, command.length, response,
								response.length);
					} else {
						responseLength = mReader.control(params[0].slotNum,
								params[0].controlCode, command, command.length,
								response, response.length);
					}

					progress.command = command;
					progress.commandLength = command.length;
					progress.response = response;
					progress.responseLength = responseLength;
					progress.e = null;
				} catch (Exception e) {
					progress.command = null;
					progress.commandLength = 0;
					progress.response = null;
					progress.responseLength = 0;
					progress.e = e;
				}

				publishProgress(progress);
			} while (index >= 0);

			return null;
		}

		@Override
		protected void onProgressUpdate(TransmitProgress... progress) {
			if (progress[0].e != null) {
			} else {
				logBuffer(progress[0].response, progress[0].responseLength);
				if(progress[0].response != null && progress[0].responseLength > 0){
					int controlCode;
					if(progress[0].controlCode == Reader.IOCTL_GET_FEATURE_REQUEST){
						mFeatures.fromByteArray(progress[0].response,progress[0].responseLength);
						
						for(int i = 1; i <= 19; i++){
							controlCode = mFeatures.getControlCode(i);
						}
					}
					
					// Feature 10: IFD PIN properties
					controlCode = mFeatures.getControlCode(10);
					if(controlCode >= 0 && progress[0].controlCode == controlCode){
						PinProperties pinProperties = new PinProperties(progress[0].response,progress[0].responseLength);
					}
					
					// Feature 18: TLV properties
					controlCode = mFeatures.getControlCode(18);
					if(controlCode >= 0 && progress[0].controlCode == controlCode){
						TlvProperties readerProperties = new TlvProperties(progress[0].response,progress[0].responseLength);
						
						for(int i = 1; i <= 12; i++){
							readerProperties.getProperty(i);
						}
					}
				}
			}
		}
	}

	private class TransmitProgress {
		public int controlCode;
		public byte[] command;
		public int commandLength;
		public byte[] response;
		public int responseLength;
		public Exception e;
	}
	
	// Sends the command, moving on to the next slot until one of them answers
	private int readerCheckSlotTransmitData(int slotNum,byte[] command,byte[] response){
		int responseLength = 0;
		int tmpNumSlots = numSlots;
		for(int i=0;i<numSlots;i++){
			if (slotNum<numSlots){
				try {
					responseLength = mReader.transmit(slotNum, command, command.length,response, response.length);
				} catch (ReaderException e) {
					e.printStackTrace();
				}

				if(responseLength != 0){
					tmpSlotNum = slotNum;
					break;
				}

				tmpNumSlots--;
				if(tmpNumSlots != 0){
					slotNum = (slotNum+1)%numSlots;
				}
			}
		}
		return responseLength;
	}

	// Wraps the data in an FF 00 00 00 Lc pseudo-APDU for the reader
	private int readerTransmitData(int slotNum,byte[] sdata,int length,byte[] response){
		int responseLength = 0;
		byte[] command = new byte[5+length];


		command[0] = (byte) 0xFF;
		command[1] = (byte) 0x00; 
		command[2] = (byte) 0x00;
		command[3] = (byte) 0x00;
		command[4] = (byte) length;
		System.arraycopy(sdata, 0, command, 5, length);
		responseLength = readerCheckSlotTransmitData(slotNum,command,response);
		
		return responseLength;
	}
	
	public int readerReadTagUid(byte[] response){
		int responseLength = 0;
		byte[] command = new byte[5];
		command[0] = (byte) 0xFF;
		command[1] = (byte) 0xCA; 
		command[2] = (byte) 0x00;
		command[3] = (byte) 0x00;
		command[4] = (byte) 0x00;
		responseLength = readerCheckSlotTransmitData(tmpSlotNum, command, response);
		
		return responseLength;
	}

	public void readerUpdateTagMSG(){
		Message msg = Message.obtain();
		msg.what = UPDATE_ONLY_TAG_LCD_CMD;
		mHandler.sendMessage(msg);
	}

	public void readerUpdateTagAndWriteNdefMSG(){
		Message msg = Message.obtain();
		msg.what = UPDATA_TAG_LCD_AND_WRITE_NDEF_CMD;
		mHandler.sendMessage(msg);
	}
	
	// Sends the image to the tag: handshake (01), data frames (02), end of data (03), then polls the refresh state (04)
	public void readerUpdateTag(byte[] picNfcData,boolean iHighSpeed,boolean iInvert){
		HighSpeed = iHighSpeed;
		invert = iInvert;
		Thread readerUpdateTagThread = new Thread() {
			int bytesInOneFrame;
			int FrameNum;
			int leftBytes = 0;
			int bytesTemp = 0;
			byte sendOK = 0;
			String strRespApdu = null;
            public void run() {
            	byte tagSpeed = 0x01;
            	byte tagPower = 0x02;
            	
            	if(HighSpeed == false){
            		tagSpeed = 0x00;
            	}else if(HighSpeed == true){
            		tagSpeed = 0x01;
            	}
            	byte[] NFTData;
            	if(invert == true){
					for(int i=0; i<rNFTData.length; i++){
						rNFTData[i] = (byte)(~picNfcData[i]);
					}
					NFTData = rNFTData;
				}else{
					NFTData = picNfcData;
				}
            	startTime = System.currentTimeMillis();
        		byte[] byteAPDUMsg;
        		int recLen;
        		byteAPDUMsg = new byte[9];
        		byteAPDUMsg[0] = (byte) 0xAA;
        		byteAPDUMsg[1] = 0x55;
        		byteAPDUMsg[2] = 0x01;
        		byteAPDUMsg[3] = 0x05;
        		
        		byteAPDUMsg[4] = (byte) ((NFTData.length/256) & 0xff);
        		byteAPDUMsg[5] = (byte) (NFTData.length & 0xff);
        		byteAPDUMsg[6] = 0x00;
        		byteAPDUMsg[7] = tagPower;
        		byteAPDUMsg[8] = tagSpeed;
        		
        		recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
        		try {
    				strRespApdu = getHexString(respAPDU);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        		try {
        			Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		if ((recLen != 0) && ("AA 55 81 01 00").equals(strRespApdu.substring(0, 14))) {
                		int reSendTime = 0;
                		
                		bytesInOneFrame = 120;
                    	FrameNum = (NFTData.length + bytesInOneFrame - 1) / bytesInOneFrame;
        				leftBytes = NFTData.length;
        				bytesTemp = 0;
        				sendOK = 0;
        				
        				
        				initialBarMSG(FrameNum+2);
        				
        				int i;
        				for(i=0; i<FrameNum; i++)
        				{
                				if(leftBytes >= bytesInOneFrame){
                					bytesTemp = bytesInOneFrame;
                				}else{
                					bytesTemp = leftBytes;
                				}
                				status = i+1;
                				refreshBarMSG(status);
        						
        						byteAPDUMsg = new byte[bytesTemp + 4];
                		        byteAPDUMsg[0] = (byte) 0xAA;
                		        byteAPDUMsg[1] = 0x55;
                		        byteAPDUMsg[2] = 0x02;
                		        byteAPDUMsg[3] = (byte) bytesTemp;
                		        System.arraycopy(NFTData, i*bytesInOneFrame, byteAPDUMsg, 4, bytesTemp);
                		        
                		        recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
                		        
                		        if ((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == (byte)0x55) && (respAPDU[2] == (byte)0x82) && (respAPDU[3] == (byte)0x00))			
	        					{
	        						reSendTime = 0;
									leftBytes = leftBytes - bytesTemp;
	        					}else if((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == 0x66))
	        					{
	        						// AA 66: the tag asks for the frame again
	        						i--;
                				    reSendTime++;
                				    if(reSendTime >= 5){
                				    	updateTagLcdCmdFailMSG();
                				    	return;
                				    }
	        					}else{
                				    updateTagLcdCmdFailMSG();
                				    sendOK = 0;
                				    endTime = System.currentTimeMillis();
                		    	    TotalTime=endTime-startTime;
                		    	    sendDataCmdFailMSG(i, FrameNum);

                				    
                				    break;
	        					}
				        		if(i == (FrameNum-1)){
									sendOK = 1;
				        		}
        				}
        				if(i == FrameNum){
        					try {
    								sleep(100);
        					} catch (InterruptedException e1) {
    								e1.printStackTrace();
        					}
	        				byteAPDUMsg = new byte[4];
	       				    byteAPDUMsg[0] = (byte) 0xAA;
	       			        byteAPDUMsg[1] = 0x55;
	       			        byteAPDUMsg[2] = 0x03;
	       			        byteAPDUMsg[3] = 0x00;
	        				
	        				recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
	        				
	        				try {
	        					strRespApdu = getHexString(respAPDU);
	        				} catch (Exception e) {
	           					e.printStackTrace();
	        				}
	        				
	    	    			if ((recLen == 0) || ("AA 55 83 01 01").equals(strRespApdu.substring(0, 14))) {
								updateTagLcdCmdFailMSG();
	    	    			}else{
	    	    				if((recLen != 0) && ("AA 55 83 01 00").equals(strRespApdu.substring(0, 14))){
	    	    					
	    	    					try {
	    	    	    				sleep(500);
	    	    					} catch (InterruptedException e1) {
	    	    	    				e1.printStackTrace();
	    	    					}
	    	    					
	    	    					status++;
	    	    					refreshBarMSG(status);
	    	    				
	    	    				int updataWaitCnt = 100;
									while(true)
									{
		        						byteAPDUMsg = new byte[4];
		        			   		    byteAPDUMsg[0] = (byte) 0xAA;
		        			   	        byteAPDUMsg[1] = 0x55;
		        			   	        byteAPDUMsg[2] = 0x04;
		        			   	        byteAPDUMsg[3] = 0x00;
		        				
		        								recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
		        								try {
		        										strRespApdu = getHexString(respAPDU);
		        								} catch (Exception e) {
		        										e.printStackTrace();
		        								}
		        								
		        								if( recLen == 0)
		        								{
		        									updateTagLcdCmdFailMSG();
		        									return;
		        								}
		        								if ((recLen != 0) && ("AA 55 84 01 01").equals(strRespApdu.substring(0, 14))) {
		        										try {
		        											sleep(50);
		        										} catch (InterruptedException e1) {
		        											e1.printStackTrace();
		        										}
		           										
		           								if(--updataWaitCnt == 0){
													updateTagLcdCmdFailMSG();
		           									return;
		           								}
		        								}else{
		        										if((recLen != 0) && ("AA 55 84 01 00").equals(strRespApdu.substring(0, 14))){
		        												status++;
		        												refreshBarMSG(status);
                		                    		    	    
                		    			    				    endTime = System.currentTimeMillis();
                		    			    				    TotalTime=endTime-startTime;
                		    			    				    
			        										playCompleteSoundMSG();

		        												return;
														}else if((recLen != 0) && ("AA 55 84 01 02").equals(strRespApdu.substring(0, 14)))
														{
															updateTagLcdCmdFailMSG();
                 										return;
														}else{
															updateTagLcdCmdFailMSG();
															return;
														}
		        								}
									}
        						}
				        	}
        				}
            		}else{
						updateHandCmdFailMSG();
            		}	
            }
		};
		readerUpdateTagThread.start();
	}
	
	public int check_Fresh_Flag(){
		int res;
		byte[] byteAPDUMsg;
		int recLen;
		String strRespApdu = null;
		
		byteAPDUMsg = new byte[4];
		byteAPDUMsg[0] = (byte) 0xAA;
		byteAPDUMsg[1] = 0x55;
		byteAPDUMsg[2] = 0x10;
		byteAPDUMsg[3] = 0x00;
		recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
		try {
			strRespApdu = getHexString(respAPDU);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ((recLen != 0) && ("AA 55 90 01 00").equals(strRespApdu.substring(0, 14))) {
			res = 0;
		}else if((recLen != 0) && ("AA 55 90 01 01").equals(strRespApdu.substring(0, 14))){
			res = 1;
		}else{
			res = 2;
		}
		
		return res;
	}
	
	
	public void readerUpdateTagAndWriteNdef(byte[] bmpDataBuf,boolean iHighSpeed,boolean iInvert,String userData){
		HighSpeed = iHighSpeed;
		invert = iInvert;
		strNdef = userData; 
		this.bmpDataBuf = bmpDataBuf;
		Thread readerUpdateTagAndWriteNdefThread = new Thread() {
			int bytesInOneFrame;
			int FrameNum;
			int leftBytes = 0;
			int bytesTemp = 0;
			byte sendOK = 0;
			String strRespApdu = null;
            public void run() {
            	byte tagSpeed = 0x01;
            	byte tagPower = 0x02;
            	
            	if(HighSpeed == false){
            		tagSpeed = 0x00;
            	}else if(HighSpeed == true){
            		tagSpeed = 0x01;
            	}
            	byte[] NFTData;
            	if(invert == true){
					for(int i=0; i<rNFTData.length; i++){
						rNFTData[i] = (byte)(~bmpDataBuf[i]);
					}
					NFTData = rNFTData;
				}else{
					NFTData = bmpDataBuf;
				}
            	startTime = System.currentTimeMillis();
        		byte[] byteAPDUMsg;
        		int recLen;
        		byteAPDUMsg = new byte[9];
        		byteAPDUMsg[0] = (byte) 0xAA;
        		byteAPDUMsg[1] = 0x55;
        		byteAPDUMsg[2] = 0x01;
        		byteAPDUMsg[3] = 0x05;
        		
        		byteAPDUMsg[4] = (byte) ((NFTData.length/256) & 0xff);
        		byteAPDUMsg[5] = (byte) (NFTData.length & 0xff);
        		byteAPDUMsg[6] = 0x00;
        		byteAPDUMsg[7] = tagPower;
        		byteAPDUMsg[8] = tagSpeed;
        		
        		recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
        		try {
    				strRespApdu = getHexString(respAPDU);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        		try {
        			Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		if ((recLen != 0) && ("AA 55 81 01 00").equals(strRespApdu.substring(0, 14))) {
                		int reSendTime = 0;
                		
                		bytesInOneFrame = 120;
                    	FrameNum = (NFTData.length + bytesInOneFrame - 1) / bytesInOneFrame;
        				leftBytes = NFTData.length;
        				bytesTemp = 0;
        				sendOK = 0;
        				
        				
        				initialBarMSG(FrameNum+2);
        				
        				int i;
        				for(i=0; i<FrameNum; i++)
        				{
	        					if(leftBytes >= bytesInOneFrame){
	                					bytesTemp = bytesInOneFrame;
	                				}else{
	                					bytesTemp = leftBytes;
	                				}
	        						status = i+1;
	        						refreshBarMSG(status);
	        						
	        						byteAPDUMsg = new byte[bytesTemp + 4];
	                		        byteAPDUMsg[0] = (byte) 0xAA;
	                		        byteAPDUMsg[1] = 0x55;
	                		        byteAPDUMsg[2] = 0x02;
	                		        byteAPDUMsg[3] = (byte) bytesTemp;
	                		        System.arraycopy(NFTData, i*bytesInOneFrame, byteAPDUMsg, 4, bytesTemp);
	                		        
	                		        recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
	                		        
	                		        if ((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == (byte)0x55) && (respAPDU[2] == (byte)0x82) && (respAPDU[3] == (byte)0x00))			
		        					{
		        						reSendTime = 0;
										leftBytes = leftBytes - bytesTemp;
		        					}else if((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == 0x66))
		        					{
		        						i--;
                				    	reSendTime++;
                				    	if(reSendTime >= 5){
                				    		updateTagLcdCmdFailMSG();
                				    		return;
                				    	}
		        					}else{
				        				sendOK = 0;
				        				endTime = System.currentTimeMillis();
                		    	        TotalTime=endTime-startTime;
                		    	        sendDataCmdFailMSG(i, FrameNum);

				        				updateTagLcdCmdFailMSG();
				        				return;
		        					}
				        			if(i == (FrameNum-1)){
										sendOK = 1;
				        			}
        				}
        				if(i == FrameNum){
        					try {
    								sleep(100);
        					} catch (InterruptedException e1) {
    								e1.printStackTrace();
        					}
	        				byteAPDUMsg = new byte[4];
	       				    byteAPDUMsg[0] = (byte) 0xAA;
	       			        byteAPDUMsg[1] = 0x55;
	       			        byteAPDUMsg[2] = 0x03;
	       			        byteAPDUMsg[3] = 0x00;
	        				
	        				recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
	        				
	        				try {
	        					strRespApdu = getHexString(respAPDU);
	        				} catch (Exception e) {
	           					e.printStackTrace();
	        				}
	        				
	    	    			if ((recLen == 0) || ("AA 55 83 01 01").equals(strRespApdu.substring(0, 14))) {
								updateTagLcdCmdFailMSG();
	    	    	        	
	    				    	return;
	    	    			}else{
	    	    				if((recLen != 0) && ("AA 55 83 01 00").equals(strRespApdu.substring(0, 14))){
	    	    					
	    	    					status++;
	    	    					refreshBarMSG(status);
	    	    					
	    	    					try {
	    	    	    				sleep(500);
	    	    					} catch (InterruptedException e1) {
	    	    	    				e1.printStackTrace();
	    	    					}

	    	    					writeNdefData(strNdef);
	    	    					
	    	    					
                		    			int updataWaitCnt = 100;
                		    			while(true){
		        						byteAPDUMsg = new byte[4];
		        			   		    byteAPDUMsg[0] = (byte) 0xAA;
		        			   	        byteAPDUMsg[1] = 0x55;
		        			   	        byteAPDUMsg[2] = 0x04;
		        			   	        byteAPDUMsg[3] = 0x00;
		        				
		        								recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
		        								try {
		        									strRespApdu = getHexString(respAPDU);
		        								} catch (Exception e) {
		        									e.printStackTrace();
		        								}
		        								
		        								if( recLen == 0)
		        								{
		        									updateTagLcdCmdFailMSG();
		        									return;
		        								}
		        								if ((recLen != 0) && ("AA 55 84 01 01").equals(strRespApdu.substring(0, 14))) {
                		    			    	 
		        										try {
                		        						sleep(50);
		        										} catch (InterruptedException e1) {
		        											e1.printStackTrace();
		        										}
		           										
		           								if(--updataWaitCnt == 0){
													updateTagLcdCmdFailMSG();
		           									return;
		           								}
		           								continue;
		        								}else{
		        										if((recLen != 0) && ("AA 55 84 01 00").equals(strRespApdu.substring(0, 14)))
		        										{
		        												try {
		                		        							sleep(50);
		        												} catch (InterruptedException e1) {
		        													e1.printStackTrace();
		        												}
		        												
		        												status++;
		        												refreshBarMSG(status);
		        												
		        										    	endTime = System.currentTimeMillis();
               		    			    				    TotalTime=endTime-startTime;
               		    			    				    
		        												playCompleteSoundMSG();
		        												
				                 					    	return;
		        										}
		        										else if((recLen != 0) && ("AA 55 84 01 02").equals(strRespApdu.substring(0, 14)))
						                 			 	{
						                 			 		updateTagLcdCmdFailMSG();
														return;
						                 			 	}
		        								}
		           						try {
		        										sleep(50);
		        								} catch (InterruptedException e1) {
		        										e1.printStackTrace();
		    									}
		           						if(--updataWaitCnt == 0){
		           							updateTagLcdCmdFailMSG();
		           							return;
		           						}
	    	    						}		
	    	    					
	    	    					
	    	    				}
	    	    			}
        				}
            		}else{
            			updateHandCmdFailMSG();
            			return;
            		}	
            }
		};
		readerUpdateTagAndWriteNdefThread.start();
	}
	
	// Clears the tag display, sends the image, then writes the NDEF data to the tag through the reader (4A command)
	private void reSendQuickClrUpdateWriteNdefTag(){
		Thread quickClrUpdateWriteNdefThread = new Thread() {
			int bytesInOneFrame;
			int FrameNum;
			int leftBytes = 0;
			int bytesTemp = 0;
			byte sendOK = 0;
			String strRespApdu = null;
            public void run() {

                byte[] ndefDataBuf = convertNdefData(strNdef);
                
				if((ndefDataBuf.length-4)>1858)
				{
					debugMSG(0, "Ndef data exceed the limit!");
					return ;
				}
				
            	byte tagSpeed = 0x01;
            	byte tagPower = 0x02;
            	
            	if(HighSpeed == false){
            		tagSpeed = 0x00;
            	}else if(HighSpeed == true){
            		tagSpeed = 0x01;
            	}
            	byte[] NFTData;
            	if(invert == true){
					for(int i=0; i<rNFTData.length; i++){
						rNFTData[i] = (byte)(~bmpDataBuf[i]);
					}
					NFTData = rNFTData;
				}else{
					NFTData = bmpDataBuf;
				}
				
        		byte[] byteAPDUMsg;
        		int recLen;
        		
				byteAPDUMsg = new byte[6];
				byteAPDUMsg[0] = (byte)0xAA;
				byteAPDUMsg[1] = 0x55;
				byteAPDUMsg[2] = 0x09;
				byteAPDUMsg[3] = 0x02;
				byteAPDUMsg[4] = tagPower;
				byteAPDUMsg[5] = tagSpeed;
				
				recLen = readerTransmitData(tmpSlotNum, byteAPDUMsg, byteAPDUMsg.length, respAPDU);
				try {
					strRespApdu = getHexString(respAPDU);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if((recLen != 0) && ("AA 55 89 01 00").equals(strRespApdu.substring(0, 14))){
					
					try {
						sleep(700);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					byteAPDUMsg = new byte[10];
					byteAPDUMsg[0] = (byte)0xAA;
					byteAPDUMsg[1] = 0x55;
					byteAPDUMsg[2] = 0x4A;
					byteAPDUMsg[3] = 0x06;
					byteAPDUMsg[4] = (byte)0x00;
					byteAPDUMsg[5] = (byte)0x00;
					byteAPDUMsg[6] = (byte)0x00;
					byteAPDUMsg[7] = (byte)0x03;
					byteAPDUMsg[8] = (byte)0x00;
					byteAPDUMsg[9] = (byte)0xFE;
					
					recLen = readerTransmitData(tmpSlotNum, byteAPDUMsg, byteAPDUMsg.length, respAPDU);
					try {
						strRespApdu = getHexString(respAPDU);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if((recLen != 0) && ("AA 55 DA 01 00").equals(strRespApdu.substring(0, 14))){
								
						try {
							sleep(20);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						int updataWaitCnt = 60;
						while(true)
						{
							byteAPDUMsg = new byte[4];
							byteAPDUMsg[0] = (byte)0xAA;
							byteAPDUMsg[1] = 0x55;
							byteAPDUMsg[2] = (byte)0x04;
							byteAPDUMsg[3] = (byte)0x00;
							
							recLen = readerTransmitData(tmpSlotNum, byteAPDUMsg, byteAPDUMsg.length, respAPDU);
							try {
								strRespApdu = getHexString(respAPDU);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if( recLen == 0)
							{
								updateTagLcdCmdFailMSG();
								return;
							}
							if ("AA 55 84 01 01".equals(strRespApdu.substring(0, 14))) 
							{
								try {
									sleep(50);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								if(--updataWaitCnt == 0){
									updateTagLcdCmdFailMSG();
									return;
								}
								continue;
							}
							if(("AA 55 84 01 00").equals(strRespApdu.substring(0, 14))){
								try {
									sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								byteAPDUMsg = new byte[9];
								byteAPDUMsg[0] = (byte)0xAA;
								byteAPDUMsg[1] = 0x55;
								byteAPDUMsg[2] = 0x01;
								byteAPDUMsg[3] = 0x05;
								byteAPDUMsg[4] = (byte)((NFTData.length/256) & 0xff);
								byteAPDUMsg[5] = (byte)(NFTData.length & 0xff);
								byteAPDUMsg[6] = 0x00;
								byteAPDUMsg[7] = tagPower;
								byteAPDUMsg[8] = tagSpeed;
								
								recLen = readerTransmitData(tmpSlotNum, byteAPDUMsg, byteAPDUMsg.length, respAPDU);
								try {
									strRespApdu = getHexString(respAPDU);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if((recLen != 0) && ("AA 55 81 01 00").equals(strRespApdu.substring(0, 14)))
								{

									try {
										sleep(200);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									
									bytesInOneFrame = 120;
									FrameNum = (NFTData.length + bytesInOneFrame - 1) / bytesInOneFrame;
									leftBytes = NFTData.length;
									bytesTemp = 0;
									sendOK = 0;
									
									int reSendTime = 0;
									
									initialBarMSG(FrameNum+2);
									
									int i;
									for(i=0; i<FrameNum; i++)
									{
										if(leftBytes >= bytesInOneFrame){
											bytesTemp = bytesInOneFrame;
										}else{
											bytesTemp = leftBytes;
										}
										status = i+1;
										refreshBarMSG(status);
										
										byteAPDUMsg = new byte[bytesTemp + 4];
										byteAPDUMsg[0] = (byte) 0xAA;
										byteAPDUMsg[1] = 0x55;
										byteAPDUMsg[2] = 0x02;
										byteAPDUMsg[3] = (byte) bytesTemp;
										System.arraycopy(NFTData, i*bytesInOneFrame, byteAPDUMsg, 4, bytesTemp);
										
										recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
										
										if ((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == (byte)0x55) && (respAPDU[2] == (byte)0x82) && (respAPDU[3] == (byte)0x00))
										{
											reSendTime = 0;
											leftBytes = leftBytes - bytesTemp;
										}else if((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == 0x66))
										{
											i--;
											reSendTime++;
											if(reSendTime >= 5){
												updateTagLcdCmdFailMSG();
												return;
											}
										}else{
											sendOK = 0;

											endTime = System.currentTimeMillis();
											TotalTime=endTime-startTime;
											sendDataCmdFailMSG(i, FrameNum);

											updateTagLcdCmdFailMSG();
											return;
										}
										if(i == (FrameNum-1)){
											sendOK = 1;
										}
										
									}
									if(i == FrameNum){
										try {
											sleep(100);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										byteAPDUMsg = new byte[4];
										byteAPDUMsg[0] = (byte) 0xAA;
										byteAPDUMsg[1] = 0x55;
										byteAPDUMsg[2] = 0x03;
										byteAPDUMsg[3] = 0x00;
										
										recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,byteAPDUMsg.length,respAPDU);
										
										try {
											strRespApdu = getHexString(respAPDU);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										if ((recLen != 0) && !("AA 55 83 01 01").equals(strRespApdu.substring(0, 14))) {
											if((recLen != 0) && ("AA 55 83 01 00").equals(strRespApdu.substring(0, 14))){
												
												status++;
												refreshBarMSG(status);
												
												try {
													sleep(500);
												} catch (InterruptedException e1) {
													e1.printStackTrace();
												}

												
												int ndefDataLen = ndefDataBuf.length;
												
												int writeLen = 117;
												
												int writeAdd = 0;
												
												// 24-bit write address of the next NDEF chunk
												byte[] adr = new byte[3];
												
												byteAPDUMsg = new byte[writeLen+7] ;
												
												reSendTime = 0;

												while(ndefDataLen > 0){
													if(ndefDataLen < 117){
														writeLen = ndefDataLen;
													}
													byteAPDUMsg[0] = (byte)0xAA;
													byteAPDUMsg[1] = 0x55;
													byteAPDUMsg[2] = 0x4A;
													byteAPDUMsg[3] = (byte)(writeLen + 3);
													byteAPDUMsg[4] = adr[0];
													byteAPDUMsg[5] = adr[1];
													byteAPDUMsg[6] = adr[2];
													for(int ii=0; ii<writeLen; ii++){
														byteAPDUMsg[7+ii] = ndefDataBuf[writeAdd+ii];
													}
													
													recLen = readerTransmitData(tmpSlotNum,byteAPDUMsg,writeLen+7, respAPDU);
													
													try {
														strRespApdu = getHexString(respAPDU);
													} catch (Exception e) {
														e.printStackTrace();
													}
													
													if(recLen == 0 || ("AA 55 DA 01 01").equals(strRespApdu.substring(0, 14)))
													{
														updateTagLcdCmdFailMSG();
														return;
													}else if((recLen != 0) && ("AA 55 DA 01 00").equals(strRespApdu.substring(0, 14))){
														reSendTime = 0;
													}else
														if((recLen != 0) && (respAPDU[0] == (byte)0xAA) && (respAPDU[1] == 0x66))
													{
														reSendTime++;
														if(reSendTime >= 5){
															updateTagLcdCmdFailMSG();
															return;
														}
														continue;
													}
													ndefDataLen = ndefDataLen - writeLen;
													writeAdd = writeAdd + writeLen;
													
													adr[0] = (byte)((writeAdd>>16)&(0xFF));
													adr[1] = (byte)((writeAdd>>8)&(0xFF));
													adr[2] = (byte)(writeAdd&(0xFF));
													
													try {
														sleep(25);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}

												}
												
												updataWaitCnt = 60;
												
												while(true) 
												{
													byteAPDUMsg = new byte[4];
													byteAPDUMsg[0] = (byte)0xAA;
													byteAPDUMsg[1] = 0x55;
													byteAPDUMsg[2] = (byte)0x04;
													byteAPDUMsg[3] = (byte)0x00;
													
													recLen = readerTransmitData(tmpSlotNum, byteAPDUMsg, byteAPDUMsg.length, respAPDU);
													try {
														strRespApdu = getHexString(respAPDU);
													} catch (Exception e) {
														e.printStackTrace();
													}
													
													if( recLen == 0)
													{
														updateTagLcdCmdFailMSG();
														return;
													}
													if (!"AA 55 84 01 01".equals(strRespApdu.substring(0, 14))) 
													{
														break;
													}
													try {
														sleep(50);
													} catch (InterruptedException e1) {
														e1.printStackTrace();
													}
													if(--updataWaitCnt == 0){
														updateTagLcdCmdFailMSG();
														return;
													}
												}
												if(("AA 55 84 01 00").equals(strRespApdu.substring(0, 14))){

													status++;
													refreshBarMSG(status);
													
													endTime = System.currentTimeMillis();
													TotalTime=endTime-startTime;
													passCnt++;
													
													playCompleteSoundMSG();
													return;
												}
												if(("AA 55 84 01 02").equals(strRespApdu.substring(0, 14)))
												{
													updateTagLcdCmdFailMSG();
													return;
												}
												updateTagLcdCmdFailMSG();
												return;
											}
											updateTagLcdCmdFailMSG();
											return;
										}
										updateTagLcdCmdFailMSG();
										return;
									}
									return;
								}
								updateHandCmdFailMSG();
								return;
							}
							if(("AA 55 84 01 02").equals(strRespApdu.substring(0, 14)))
							{
								updateTagLcdCmdFailMSG();
								return;
							}
							updateTagLcdCmdFailMSG();
							return;
						}
					}
					updateTagLcdCmdFailMSG();
					return;
				}
				updateHandCmdFailMSG();
			}
          };
          quickClrUpdateWriteNdefThread.start();
	}
	
	public void quickClrUpdateWriteNdefTag(byte[] bmpDataBuf,int bmpDataBufLength,int lcdColor,boolean iHighSpeed,boolean iInvert,String strNdef){
		HighSpeed = iHighSpeed;
		invert = iInvert;
		this.bmpDataBuf = bmpDataBuf;
		reSendCnt = DEFAULT_RESEND_COUNT;
		updateTagFlg = true;
		this.strNdef = strNdef;
		totalCnt++;
		
		startTime = System.currentTimeMillis();
		
		reSendQuickClrUpdateWriteNdefTag();
	}

	protected static String getHexString(byte[] data) throws Exception {
		String szDataStr = "";
	
		for (int ii = 0; ii < data.length; ii++) {
			szDataStr += String.format("%02X ", data[ii] & 0xFF);
		}
		
		return szDataStr;
	}
	
	private void logBuffer(byte[] buffer, int bufferLength) {
		String bufferString = "";
		for (int i = 0; i < bufferLength; i++) {
			String hexChar = Integer.toHexString(buffer[i] & 0xFF);
			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}

			if (i % 16 == 0) {
				if (bufferString != "") {
					bufferString = "";
				}
			}

			bufferString += hexChar.toUpperCase() + " ";
		}
		
	}
	
	private byte[] toByteArray(String hexString) {
		int hexStringLength = hexString.length();
		byte[] byteArray = null;
		int count = 0;
		char c;
		int i;

		for (i = 0; i < hexStringLength; i++) {

			c = hexString.charAt(i);
			if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
					&& c <= 'f') {
				count++;
			}
		}

		byteArray = new byte[(count + 1) / 2];
		boolean first = true;
		int len = 0;
		int value;
		for (i = 0; i < hexStringLength; i++) {

			c = hexString.charAt(i);
			if (c >= '0' && c <= '9') {
				value = c - '0';
			} else if (c >= 'A' && c <= 'F') {
				value = c - 'A' + 10;
			} else if (c >= 'a' && c <= 'f') {
				value = c - 'a' + 10;
			} else {
				value = -1;
			}

			if (value >= 0) {

				if (first) {
					byteArray[len] = (byte) (value << 4);
				} else {
					byteArray[len] |= value;
					len++;
				}

				first = !first;
			}
		}

		return byteArray;
	}
	public void closeReader(Context context) {
		mReader.close();
		context.unregisterReceiver(mReceiver);
	}
}
