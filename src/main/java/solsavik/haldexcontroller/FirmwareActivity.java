/*
 * Flashes a firmware image picked from the app's firmware folder onto the controller over
 * Bluetooth. It also shows the controller's version, serial and hardware version, and can replace
 * the folder's images with a fresh set from a download server. An update starts with a start
 * command. The controller's "#8" reply loads the file and sends chunk 0, and each "#9"
 * acknowledgement moves on to the next chunk until an end command goes out. A one-second timer
 * resends the current chunk until it is acknowledged, and incoming lines also feed a shared
 * ControllerSetting.
 */
package solsavik.haldexcontroller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import solsavik.library.ControllerSetting;

public class FirmwareActivity extends ParentActivity {
	//Firmware related
	Spinner Spinner_firmware;
	/**
	 * Spinner entries: each file in the firmware folder without its last four characters, or the
	 * single entry "None" when no file is there.
	 */
	ArrayList<String> firmwarefiles = new ArrayList<>();
	byte[] fileBytes;
	/**
	 * Index of the 8-byte chunk being sent, not a byte offset; chunk n covers bytes 8n to 8n+7.
	 */
	int currentSendingPosition = 0;
	int firmwareSize = 0;
	TextView TextView_Status;

	//Controller related
	TextView TextView_Version;
	TextView editText_Serial;
	TextView editText_HaldexType;
	TextView editText_HWVersion;
	TextView textView_SelectedFirmware;
	
	//Controller Settings
	private ControllerSetting mSetting;
	/**
	 * These flags make the serial and hardware version fields take only the first value seen.
	 */
	boolean GetVersionLoaded;
	boolean GetSerialLoaded;
	boolean GetHaldexTypeLoaded;
	boolean GetHWVersionloaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate our UI from its XML layout description.
		getLayoutInflater().inflate(R.layout.layout_firmware, findViewById(R.id.content_frame));
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		TextView_Version = findViewById(R.id.TextView_Version);
		TextView_Status = findViewById(R.id.TextView_Status);
		editText_Serial = findViewById(R.id.editText_Serial);
		editText_HaldexType = findViewById(R.id.editText_HaldexType);
		editText_HWVersion = findViewById(R.id.editText_HWVersion);
		textView_SelectedFirmware = findViewById(R.id.textView_SelectedFirmwarevalue);
		final Button Button_FirmwareUpdate = findViewById(R.id.Button_FirmwareUpdate);
		Button_FirmwareUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Spinner_firmware == null) return;
				if (Spinner_firmware.getSelectedItem().toString() == "None") {
					TextView_Status.setText("No update version selected....");
				} else {
					// Only sends the start command; loading and sending wait for the controller's
					// "#8" reply.
					sendFirmwareStart();
				}
			}
		});
		final Button Button_Bootloader = findViewById(R.id.Button_Bootloader);
		Button_Bootloader.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no settings, the next received line builds a new ControllerSetting, whose
				// missing fields are then requested again.
				mSetting =null;
				SendBluetoothData("~system=flash=bootloader#");
			}
		});
		final Button ButoonFlash0 = findViewById(R.id.button);
		ButoonFlash0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSetting =null;
				SendBluetoothData("~system=flash=flash0#");
			}
		});
		final Button ButoonCheckUpdate = findViewById(R.id.button_CheckUpdate);
		ButoonCheckUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyAsyncFileReader myAsyncTask = new MyAsyncFileReader();
				myAsyncTask.execute("http://www.updates.example/haldexcontroller/filelist.php");
			}
		});

		Spinner_firmware = findViewById(R.id.spinner_firmware);
		readFiles();
		populateSpinnerfirmwarefiles();
	}

	@Override
	public void ProcessBluetoothData(Object ParsedObject) {
		if (ParsedObject instanceof ControllerSetting) {
			mSetting = (ControllerSetting) ParsedObject;
			if (mSetting.GetVersion() != null) TextView_Version.setText("" + mSetting.GetVersion());
			if (mSetting.GetSerial() != null && !GetSerialLoaded) {
				GetSerialLoaded = true;
				editText_Serial.setText(mSetting.GetSerial());
			}
			if (mSetting.GetHWVersion() != null && !GetHWVersionloaded) {
				GetHWVersionloaded = true;
				editText_HWVersion.setText(mSetting.GetHWVersion());
			}

			if (mSetting.GetData() != null && !GetHaldexTypeLoaded) {
				GetHaldexTypeLoaded = true;
			}
		}
	}

	/**
	 * Checks each line for the three firmware replies, then folds the same line into the settings.
	 * With no mSetting, a new ControllerSetting is parsed and returned, and ProcessBluetoothData
	 * stores it, so later lines update that object.
	 */
	@Override
	public Object GetBluetoothData(String recData) {
		// "#3+text~" is a controller message, shown without tildes; "#3+Done~" shows "Done".
		// Splitting must give exactly two parts or nothing is shown.
		if (recData.startsWith("#3")) {
			String[] values = recData.split("\\+");

			if (values.length == 2) {
				Toast.makeText(getBaseContext(), values[1].replace("~", ""), Toast.LENGTH_SHORT).show();
			}
		}
		// Load, start the timer, then send chunk 0, in that order so the chunk finds fileBytes and
		// a timer to reset.
		if (recData.startsWith("#8")) {
			String[] values = recData.split("\\+");
			if (values.length == 2) {
				TextView_Status.setText("Starting firmware update...");
				loadFirmware();
				doTimerTask();
				sendFirmwareChunk();
			}
		}
		// "#9+N~" acknowledges chunk N. The timer stops first; the next chunk sent restarts it.
		if (recData.startsWith("#9")) {
			String[] values = recData.split("\\+");
			if (values.length == 2) {
				stopTask();
				checkFirmwareLocation(Integer.parseInt(values[1].replace("~", "")));
			}
		}
		if (mSetting != null) {
			requestSettings(); //if null request them from HX
			mSetting.Update(recData);
			return mSetting;
		} else {
			return new ControllerSetting(recData);
		}
	}

	/**
	 * The IsRequested flag keeps a second request thread from starting while one runs; clearing it
	 * at the end lets a later line trigger another round for fields still missing.
	 */
	private void requestSettings() {
		if (mSetting.GetIsRequested() == false) {
			mSetting.SetIsRequested(true);
			// The buttons and the end of an update set mSetting to null, so the thread keeps its
			// own reference.
			final ControllerSetting setting = mSetting;
			Thread thread = (new Thread() {
				@Override
				public void run() {
					// Only missing fields are asked for, with 50 ms between commands.
					if (setting.GetVersion() == null) {
						SendBluetoothData("~get=info=version#");
						timeout();
					}
					if (setting.GetSerial() == null) {
						SendBluetoothData("~get=info=serial#");
						timeout();
					}
					if (setting.GetHWVersion() == null) {
						SendBluetoothData("~get=info=hwversion#");
						timeout();
					}
					setting.SetIsRequested(false);
				}

				private void timeout() {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						Log.i("error", "thread");
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Reads the whole file and rewinds to chunk 0. On an IOException only a toast is shown; while
	 * fileBytes is still null, sendFirmwareChunk stops the timer and sends nothing.
	 */
	void loadFirmware() {
		try {
			String filename = Spinner_firmware.getSelectedItem().toString();
			String path = getFilesDir().toString() + File.separator + "firmware/" + filename + ".bin";
			File file = new File(path);
			FileInputStream fin = new FileInputStream(file);
			fileBytes = new byte[fin.available()];
			fin.read(fileBytes);
			fin.close();
			Toast.makeText(getApplicationContext(), "File loaded, starting update...", Toast.LENGTH_LONG).show();
			firmwareSize = fileBytes.length;
			Log.d("Haldex", "Loaded firmware Size  " + firmwareSize);
			currentSendingPosition = 0;
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "Problems: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A matching index advances; any other index resends the current chunk unchanged.
	 */
	void checkFirmwareLocation(int location) {
		if (location == currentSendingPosition) {
			currentSendingPosition++;
			Log.d("HALDEX", "Current location: " + currentSendingPosition);
			// Continues while the next chunk starts inside the file and its index fits two bytes.
			// A 20-byte file sends chunks 0, 1 and 2; after chunk 2 is acknowledged the index is
			// 3, 24 is not below 20, and the end command follows.
			if (currentSendingPosition * 8 < firmwareSize && currentSendingPosition <= 0xFFFF) {
				ProgressBar Progressbar = findViewById(R.id.progressBarFirmware);
				// 800 times the chunk index over the size is the percentage of bytes sent: 100
				// chunks of a 1600-byte file give 50.
				Progressbar.setProgress((800 * (currentSendingPosition)) / firmwareSize);
				TextView_Status.setText("Loading... " + (800 * (currentSendingPosition)) / firmwareSize + "%");
				sendFirmwareChunk(); //In case of failure we will resend after timeout.
			} else {
				sendFirmwareEnding();
				ProgressBar Progressbar = findViewById(R.id.progressBarFirmware);
				Progressbar.setProgress(100);
				TextView_Status.setText("Ready!");
				// A fresh ControllerSetting is built from the next line, so the controller's info
				// is read again after flashing.
				mSetting=null;
			}
		} else {
			Log.d("HALDEX", "incorect location resending " + currentSendingPosition);
			sendFirmwareChunk(); //In case of failure we will resend after timeout.
		}
	}

	void sendFirmwareChunkTimeout() {
		sendFirmwareChunk(); //In case of failure we will resend after timeout.
	}

	void sendFirmwareStart() {
		SendBluetoothData("~system=flash=start#");
	}

	/**
	 * Packet as hex text: two index bytes low byte first, eight data bytes, and an XOR checksum
	 * over all ten, 22 digits in all. Resetting the timer makes it resend each second until
	 * acknowledged.
	 */
	void sendFirmwareChunk() {
		if (fileBytes == null) {
			stopTask();
			return;
		}
		int Position = currentSendingPosition * 8;
		byte[] location = {0x00, 0x00};

		// Index 0x0123 gives bytes 0x23 and 0x01, written "2301"; the checksum starts at 0x23 ^
		// 0x01 = 0x22.
		location[0] = (byte) (currentSendingPosition & 0xff);
		location[1] = (byte) ((currentSendingPosition >> 8) & 0xff);
		byte checksum = (byte) (0 ^ location[0] ^ location[1]);
		String msg="";
		if (firmwareSize - Position < 8) {
			Log.d("HALDEX", "Last remaining bytes: " + (firmwareSize - Position));
			// The remaining 1 to 7 bytes, padded with zeros to a whole chunk.
			byte[] last = Arrays.copyOf(fileBytes, Position + 8);
			for (int i = 0; i < 8; i++) {
				checksum ^= last[(Position + i)];
			}
			// %02X prints each byte as two hex digits, negative ones included: (byte) -1 gives
			// "FF".
			msg = String.format("%02X", location[0]) + String.format("%02X", location[1]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", last[(Position++)]) + String.format("%02X", checksum);
		} else {
			for (int i = 0; i < 8; i++) {
				checksum ^= fileBytes[(Position + i)];
			}
			msg = String.format("%02X", location[0]) + String.format("%02X", location[1]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", fileBytes[(Position++)]) + String.format("%02X", checksum & 0xff);
		}
		SendBluetoothData("~system=3=" + msg + "#");
		resetTask();
	}

	void sendFirmwareEnding() {
		SendBluetoothData("~system=flash=end#");
		stopTask();
	}

	//----- Timer -----//

	Timer t = new Timer();
	TimerTask mTimerTask;
	final Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer stops any pending resend once the activity is gone.
		t.cancel();
	}

	/**
	 * After one second and then every second, the current chunk is sent again until this task is
	 * cancelled.
	 */
	public void doTimerTask() {
		mTimerTask = new TimerTask() {
			public void run() {
				// The Timer thread only posts; the resend runs through handler on the thread that
				// created the activity, where the views and chunk state live.
				handler.post(new Runnable() {
					public void run() {
						Log.d("Haldex", "Send Timeout");
						sendFirmwareChunkTimeout();
					}
				});
			}
		};
		t.schedule(mTimerTask, 1000, 1000);
	}

	public void stopTask() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}

	/**
	 * Does nothing until doTimerTask has made a task. A cancelled TimerTask can't be scheduled
	 * again, so a new one is built.
	 */
	public void resetTask() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							Log.d("Haldex", "Send Timeout");
							sendFirmwareChunkTimeout();
						}
					});
				}
			};
			t.schedule(mTimerTask, 1000, 1000);
		}
	}

	//----- Files -----//

	private void populateSpinnerfirmwarefiles() {
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_dropdown_item, firmwarefiles);
		Spinner_firmware.setAdapter(dataAdapter);
		// Spinner click listener
		Spinner_firmware.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String item = Spinner_firmware.getSelectedItem().toString();
				textView_SelectedFirmware.setText("" + item);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * listFiles gives null for a missing folder, which is treated like an empty one.
	 */
	private void readFiles() {

		String path = getFilesDir().toString() + File.separator + "firmware";
		Log.d("Haldex", "Path: " + path);
		File directory = new File(path);
		File[] files = directory.listFiles();
		firmwarefiles.clear();
		if (files == null || files.length == 0) {
			firmwarefiles.add("None");
			return;
		}
		for (int i = 0; i < files.length; i++) {
			Log.d("Haldex", "FileName:" + files[i].getName() + " Size:" + files[i].length());
			// Drops the ".bin" that loadFirmware appends again; "v2.bin" becomes "v2".
			firmwarefiles.add(files[i].getName().substring(0, files[i].getName().length() - 4));
		}
	}

	/**
	 * Deletes every file in the firmware folder before a new set is downloaded; the list is
	 * refilled by readFiles after each download.
	 */
	private void deleteFiles() {

		String path = getFilesDir().toString() + File.separator + "firmware";
		Log.d("Haldex", "Path: " + path);
		File directory = new File(path);
		File[] files = directory.listFiles();
		firmwarefiles.clear();
		if (files == null) {
			firmwarefiles.add("None");
			return;
		}
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
			Log.d("Haldex", "FileName:" + files[i].getName() + " deleted");
		}
	}

	/**
	 * Downloads one URL into the firmware folder; the result holds the URL on failure and is empty
	 * on success.
	 */
	public class MyAsyncFileWriter extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... urls) {
			String url = urls[0];
			// Holds the URL when its download failed.
			List<String> response = new ArrayList<>();
			String[] b = url.split("/");
			String filename = b[6];
			HttpURLConnection c = null;
			InputStream is = null;
			FileOutputStream fos = null;
			File outputFile = null;
			try {
				URL u = new URL(url);
				c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.setRequestProperty("Accept-Encoding", "identity");
				c.connect();
				String PATH = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "firmware";
				File file = new File(PATH);
				if (!file.exists()) {
					Log.d("Haldex", "Directory created");
					file.mkdirs();
				}
				outputFile = new File(file, filename);
				if (outputFile.exists()) {
					Log.d("Haldex", "File is existing deleted");
					outputFile.delete();
				}
				outputFile.createNewFile();
				fos = new FileOutputStream(outputFile);

				is = c.getInputStream();
				// The content length is -1 when the server sends none; that never equals the byte
				// count, so such a download counts as failed.
				int FileSize = c.getContentLength();
				int total = 0;
				byte[] buffer = new byte[1024];
				int len1 = 0;
				Log.d("Haldex", "Url: " + url);
				while ((len1 = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
					total += len1;
				}
				Log.d("Haldex", "Write size: " + total);
				Log.d("Haldex", "Write done: " + url);
				fos.close();
				if (FileSize != total) {
					response.add(url);
				}
			} catch (MalformedURLException e) {
				Log.d("Haldex", "Error writeFile MalformedURLException");
				e.printStackTrace();
				response.add(url);
			} catch (IOException e) {
				Log.d("Haldex", "Error writeFile IOException");
				e.printStackTrace();
				response.add(url);
			} finally {
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (c != null) c.disconnect();
				// A failed or incomplete download is not kept, so it can't be flashed.
				if (!response.isEmpty() && outputFile != null) outputFile.delete();
			}
			return response.toArray(new String[response.size()]);
		}

		@Override
		protected void onPostExecute(String[] result) {
			for (String s : result) {
				//Do nothing
			}

			// Each download reports and re-reads the folder on its own, so the spinner grows as
			// files arrive.
			if (result.length > 0) {
				Toast.makeText(getBaseContext(), "Unable to download new firmware", Toast.LENGTH_SHORT).show();
				TextView_Status.setText("Unable to download new firmware");
			} else {
				TextView_Status.setText("New firmware file downloaded.");
			}
			readFiles();
			populateSpinnerfirmwarefiles();
		}
	}

	/**
	 * Fetches the firmware URL list, one per line. An exception ends reading but keeps the lines
	 * read so far; an empty result means failure.
	 */
	public class MyAsyncFileReader extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... urls) {
			String url = urls[0];
			List<String> response = new ArrayList<>();
			try {
				URL u = new URL(url);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				InputStream stream = c.getInputStream();
				BufferedReader reader = new BufferedReader(new
						InputStreamReader(stream));
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
				reader.close();
				Log.d("Haldex", "End async");
			} catch (Exception e) {
				Log.d("Haldex", "Error async");
				e.printStackTrace();
			}
			return response.toArray(new String[response.size()]);
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (result.length == 0) {
				Toast.makeText(getBaseContext(), "Unable to download new firmware", Toast.LENGTH_SHORT).show();
				TextView_Status.setText("Unable to download new firmware");
			} else {
				// Old images are deleted only after a non-empty list arrives.
				deleteFiles();
			}
			for (int i = 0; i < result.length; i++) {
				Log.d("Haldex", result[i]);
				MyAsyncFileWriter myAsyncTask = new MyAsyncFileWriter();
				myAsyncTask.execute(result[i]);
			}
		}
	}

}
