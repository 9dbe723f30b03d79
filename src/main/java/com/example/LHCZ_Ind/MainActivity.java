/*
 * Lets the user pick one of six operations on a tag with a display and shows what happens: read
 * its UID, write or read NDEF text, send a BMP to the display alone or with NDEF, or by the
 * quick-clear path. A ReaderTransferApi built in onCreate posts messages to the main-looper
 * handler. The handler answers operation messages by calling back into that api with the text
 * field, BMP path and check boxes. It turns progress and result messages into the progress bar and
 * into lines of the result view. The run button asks the api to post the chosen operation again,
 * and onDestroy closes the reader.
 */
package com.example.LHCZ_Ind;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.LHCZ_Ind.utils.BmpParse29;

import java.util.Arrays;

public class MainActivity extends Activity
{
	// The message each operation of the spinner waits for, in the spinner's order
	private static final int[] OPERATION_CMDS = { ReaderTransferApi.READ_UID_CMD,
			ReaderTransferApi.WRITE_ONLY_NDEF_CMD, ReaderTransferApi.READ_ONLY_NDEF_CMD,
			ReaderTransferApi.UPDATE_ONLY_TAG_LCD_CMD, ReaderTransferApi.UPDATA_TAG_LCD_AND_WRITE_NDEF_CMD,
			ReaderTransferApi.QUICK_CLEAR_UPDATE_WRITE_NDEF_CMD };

	/**
	 * Package-private: the tests reach it, and its private field mReader, directly.
	 */
	ReaderTransferApi api;
	private Spinner operation;
	private EditText ndefText;
	private EditText bmpPath;
	private CheckBox highSpeed;
	private CheckBox invert;
	private ProgressBar progress;
	private TextView result;

	/**
	 * Bound to the main looper, so every message is handled on the UI thread and may touch the
	 * views, whichever thread posted it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Drops an operation message whose operation is not the selected one; for example,
			// with position 2 selected a READ_UID_CMD returns here. Messages not in
			// OPERATION_CMDS, such as progress and results, always pass.
			for (int cmd : OPERATION_CMDS) {
				if (msg.what == cmd && cmd != OPERATION_CMDS[operation.getSelectedItemPosition()]) {
					return;
				}
			}
			switch (msg.what) {
			case ReaderTransferApi.INITIAL_STATUS_BAR_CMD:
				progress.setMax(msg.arg1);
				progress.setProgress(0);
				break;
			case ReaderTransferApi.REFRESH_STATUS_BAR_CMD:
				progress.setProgress(msg.arg1);
				break;
			case ReaderTransferApi.READ_UID_CMD:
				readUid();
				break;
			case ReaderTransferApi.WRITE_ONLY_NDEF_CMD:
				api.writeNdefData(ndefText.getText().toString());
				break;
			case ReaderTransferApi.RESULT_FOR_WRITE_NDEF:
				// arg1 is used as an index into write_ndef_results, so it must lie within that
				// array.
				show(getResources().getStringArray(R.array.write_ndef_results)[msg.arg1]);
				break;
			case ReaderTransferApi.READ_ONLY_NDEF_CMD:
				readNdef();
				break;
			case ReaderTransferApi.READ_NDEF_RESULT_CMD:
				show(getString(R.string.ndef_text, msg.obj));
				break;
			case ReaderTransferApi.UPDATE_ONLY_TAG_LCD_CMD:
			case ReaderTransferApi.UPDATA_TAG_LCD_AND_WRITE_NDEF_CMD:
			case ReaderTransferApi.QUICK_CLEAR_UPDATE_WRITE_NDEF_CMD:
				updateTag(msg.what);
				break;
			case ReaderTransferApi.PLAY_COMPLETE_SOUND_CMD:
				// The completion line comes first, then one beep through the reader; the tests
				// count beeps to see it.
				show(getString(R.string.update_complete, api.TotalTime));
				api.readerBeep((byte) 10);
				break;
			case ReaderTransferApi.UPDATE_HAND_FAIL_CMD:
				show(getString(R.string.update_hand_fail));
				break;
			case ReaderTransferApi.SEND_DATA_FAIL_CMD:
				// arg1 and arg2 fill the two places of send_data_fail, as in the tests' "frame 0
				// of 40".
				show(getString(R.string.send_data_fail, msg.arg1, msg.arg2));
				break;
			case ReaderTransferApi.UPDATE_TAG_LCD_FAIL_CMD:
				show(getString(R.string.update_tag_lcd_fail));
				break;
			case ReaderTransferApi.DEBUG_CMD:
				show((String) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		operation = (Spinner) findViewById(R.id.operation);
		ndefText = (EditText) findViewById(R.id.ndef_text);
		bmpPath = (EditText) findViewById(R.id.bmp_path);
		highSpeed = (CheckBox) findViewById(R.id.high_speed);
		invert = (CheckBox) findViewById(R.id.invert);
		progress = (ProgressBar) findViewById(R.id.progress);
		result = (TextView) findViewById(R.id.result);
		findViewById(R.id.run).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOperation();
			}
		});
		// Created last: the handler reads the spinner and the other views, so they have to be
		// bound before the api can post anything.
		api = new ReaderTransferApi(this, handler);
	}

	@Override
	protected void onDestroy() {
		// The tests expect the reader closed and the app's USB permission receiver gone once this
		// has run.
		api.closeReader(this);
		super.onDestroy();
	}

	// Posts the chosen operation again, as placing a tag does
	private void runOperation() {
		// Without a tag only a line is shown and nothing is posted.
		if (!api.checkCardOnReader()) {
			show(getString(R.string.no_tag));
			return;
		}
		// Positions follow OPERATION_CMDS; default takes position 5, the quick-clear path.
		switch (operation.getSelectedItemPosition()) {
		case 0:
			api.readUidMSG();
			break;
		case 1:
			api.writeStrNdfMSG();
			break;
		case 2:
			api.readNdefMSG();
			break;
		case 3:
			api.readerUpdateTagMSG();
			break;
		case 4:
			api.updateLcdAndWriteNdfMSG();
			break;
		default:
			api.quickClrUpdateWriteNdefMSG();
			break;
		}
	}

	private void readUid() {
		// The answer ends in a two-byte status word, which is cut off: with the test reader, 7 UID
		// bytes plus 90 00 give length 9, and 7 bytes are shown.
		byte[] response = new byte[300];
		int length = api.readerReadTagUid(response);
		// A length of 2 or less holds no UID, only a status word or nothing.
		if (length > 2) {
			show(getString(R.string.uid, ReaderTransferApi.toHexString(Arrays.copyOf(response, length - 2))));
		} else {
			show(getString(R.string.uid_failed));
		}
	}

	private void readNdef() {
		StringBuffer text = new StringBuffer();
		int code = api.readNdef(text);
		// 0 means success. Any other code n shows entry n - 1 of read_ndef_failures, so failure
		// codes start at 1. The text read is handed to api.returnNdefMSG rather than shown here.
		if (code == 0) {
			api.returnNdefMSG(text.toString());
		} else {
			show(getResources().getStringArray(R.array.read_ndef_failures)[code - 1]);
		}
	}

	private void updateTag(int cmd) {
		String path = bmpPath.getText().toString();
		BmpParse29 bmp = BmpParse29.getInstance();
		// Reader(path) parses into the shared BmpParse29 instance and returns false for anything
		// but a 1-bit BMP (the tests refuse a 24-bit file). In that case nothing is sent to the
		// tag.
		if (!bmp.Reader(path)) {
			show(getString(R.string.not_one_bit_bmp, path));
			return;
		}
		// getNFTData gives what the Reader call just above parsed on the same instance, so the two
		// calls must stay in this order.
		byte[] data = bmp.getNFTData();
		String text = ndefText.getText().toString();
		if (cmd == ReaderTransferApi.UPDATE_ONLY_TAG_LCD_CMD) {
			api.readerUpdateTag(data, highSpeed.isChecked(), invert.isChecked());
		} else if (cmd == ReaderTransferApi.UPDATA_TAG_LCD_AND_WRITE_NDEF_CMD) {
			api.readerUpdateTagAndWriteNdef(data, highSpeed.isChecked(), invert.isChecked(), text);
		} else {
			api.quickClrUpdateWriteNdefTag(data, data.length, 0, highSpeed.isChecked(), invert.isChecked(), text);
		}
	}

	private void show(String line) {
		// Lines are only appended and never cleared, so the tests can count how often a line has
		// appeared.
		result.append(line + "\n");
	}
}
