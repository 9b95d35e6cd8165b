/*
 * Reads NMEA sentences from a paired Bluetooth GPS receiver and feeds them into the inherited NMEA
 * parser. The receiver's address comes from the shared GPS preferences. startReading launches a
 * background task that resolves the device, opens an RFCOMM socket and polls the stream. Each line
 * is published as progress, so parsing happens on the UI thread in onProgressUpdate, together with
 * the formatted status messages. Reading ends when the readingGPS flag is cleared or the task is
 * cancelled. setAppContext must run before startReading, because it initialises the parser and the
 * task formats messages through the stored context.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public class GpsReaderBluetooth extends GpsComponentBaseNmea implements GpsReader {

	private static final boolean DEBUG = false;
	
	private static final String TAG = GpsReaderBluetooth.class.getSimpleName();

	/**
	 * Pause in milliseconds after each poll of the stream. With maxFailedReads at 10, the tenth
	 * consecutive empty poll comes after nine sleeps, about 18 s after the first, and throws
	 * TooManyBluetoothReadTriesException.
	 */
	private static final int READ_INTERVAL = 2 * 1000;
	
	private static final int maxFailedReads = 10;

	/**
	 * Set by startReading and cleared by stopReading. The read loop checks it on every pass, so
	 * clearing it ends reading even without cancelling the task.
	 */
	private boolean readingGPS = false;
	
	/**
	 * Reported by getState and attached to built packets. Only SEARCHING and NOT_SEARCHING are
	 * assigned in this class.
	 */
	private GpsComponentState state = GpsComponentState.STATE_NOT_SEARCHING;
	
	private BluetoothGpsReaderTask btReaderTask = null;

	private Context context;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void startReading() {
		// Without an adapter the method returns before touching state or readingGPS, so no task is
		// created.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(bluetoothAdapter == null) {
			Log.w(TAG, "There is no bluetooth device adapter");
			return;
		}
		
		state = GpsComponentState.STATE_SEARCHING;
		
		// Clears parsed data from an earlier session before the new task starts feeding sentences.
		resetNmea();
		readingGPS = true;
		
		btReaderTask = new BluetoothGpsReaderTask(bluetoothAdapter, getBluetootAddress());
		// From Honeycomb on, plain execute() runs tasks one at a time on a single thread. The
		// thread-pool executor keeps this long-running loop from holding up other AsyncTasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			btReaderTask.execute();
	}

	@Override
	public void stopReading() {
		state = GpsComponentState.STATE_NOT_SEARCHING;
		
		if(btReaderTask != null) {
			// cancel(true) interrupts the worker thread, which wakes it from Thread.sleep in the
			// read loop. The loop also checks isCancelled.
			if(btReaderTask.getStatus() != AsyncTask.Status.FINISHED && !btReaderTask.isCancelled()) {
	    		btReaderTask.cancel(true);
	    	}
		}
		
		readingGPS = false;
		// An AsyncTask can run only once, so a later startReading always builds a fresh task.
		btReaderTask = null;
	}

	@Override
	public GpsReaderAdapter.GpsReadingStatus isReading() {
		return readingGPS ? GpsReaderAdapter.GpsReadingStatus.READING : GpsReaderAdapter.GpsReadingStatus.NOT_READING;
	}
	
	@Override
	public GpsPacketData getLastGpsPacketData() {
		return createPacketDataFromNmea(state);
	}

	private String getBluetootAddress() {
		return pl.com.norveno.android.libs.gps.commons.GpsProperties.getInstance().getPreference(
				"gpsBluetoohtAddress");
	}

	@Override
	public ConfigType getConfigType() {
		return GpsReader.ConfigType.CONFIG_DIALOG;
	}

	@Override
	public DialogFragment getConfigDialog(Context ctx, GpsComponentConfigDialogFeedback feedback) {
		GpsComponentConfigDialogBlue dialog = new GpsComponentConfigDialogBlue();
		dialog.setGpsComponentConfigDialogFeedback(feedback);
		
		return dialog;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}

	@Override
	public boolean isConfigured() {
		// Needs both a non-empty stored address and an enabled adapter. It does not check whether
		// the device is reachable.
		return !StringUtils.isNullOrEmpty(pl.com.norveno.android.libs.gps.commons.GpsProperties.getInstance().
				getPreference("gpsBluetoohtAddress")) 
				&& isBluetoothAvailable();
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public boolean isAdvancedGps() {
		return false;
	}

	@Override
	public int getNameResId() {
		return R.string.bluetoothGPS;
	}

	@Override
	public void setAppContext(Context context) {
		this.context = context;
		// Must precede startReading, since the task's message formatting reads context.
		initNmeaParser(context);
	}
	
	private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/* -------------------------------------------------- */
	/* ------- class: TooManyBluetoothReadTriesException ---------- */
	/* -------------------------------------------------- */
	
	private class TooManyBluetoothReadTriesException extends Exception {
		private static final long serialVersionUID = 3088419708908454868L;

		public TooManyBluetoothReadTriesException() {
			super();
		}
	}
	
	/* -------------------------------------------------- */
	/* ------- class: BluetoothGpsReaderTask ------------ */
	/* -------------------------------------------------- */

	private class BluetoothGpsReaderTask extends AsyncTask<Void, String, String> {
		private final String deviceAddress;
		private final BluetoothAdapter bluetoothAdapter;
		/**
		 * Shared with closeBtGpsSocket under btGpsSocketLock. The local variable of the same name
		 * in doInBackground shadows this field.
		 */
		private BluetoothSocket btGpsSocket = null;
		private Object btGpsSocketLock = new Object();
		
		public BluetoothGpsReaderTask(BluetoothAdapter bluetoothAdapter, final String deviceAddress) {
			this.bluetoothAdapter = bluetoothAdapter;
			this.deviceAddress = deviceAddress;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Resolved once for all attempts. If it is null, createInsecureSocket returns null and
			// the loop publishes an error and breaks.
			BluetoothDevice btGpsDevice = discoverGpsDevice();
			// A failed connect and a read timeout each use up one attempt. For example, three
			// timeouts in a row take tries from 3 to 2 to 1 to 0, and the loop exits.
			int tries = 3;
			
			while(tries > 0 && !isCancelled()) {
				BluetoothSocket btGpsSocket = createInsecureSocket(btGpsDevice);
				if(btGpsSocket != null) {
			        try {
			        	synchronized (btGpsSocketLock) {
			        		// The field is set before connect(), under the lock shared with
			        		// closeBtGpsSocket, so a failed attempt still closes the socket.
			        		this.btGpsSocket = btGpsSocket;
			        		btGpsSocket.connect();
						}
					    publishProgress(getFormattedString(R.string.gpsservice_connection_was_established_format, btGpsDevice.getName()));
					    try {
					    	// Returns normally when reading is stopped, cancelled or the stream
					    	// fails, and the task then ends. Only a timeout leads to a retry with
					    	// a fresh socket.
					    	readGpsDataFromSocket(btGpsSocket);
					    } catch (TooManyBluetoothReadTriesException e) {
							tries--;
							// continue still runs the finally block, so the old socket is closed
							// before the next one is created.
							continue;
						}
					    return null;
			        } catch (IOException e) {
			        	Log.e(TAG, "doInBackground(...) - IOException: " + e.toString());
			        	e.printStackTrace();
			        	publishProgress(getFormattedString(R.string.gpsservice_connection_error));
			        	tries--;
			        	
			        	if(tries > 0) {
			        		try {
								// Short pause before the next attempt, skipped after the last
								// failure.
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								Log.w(TAG, "Sleep was interrupted: " + e1.getMessage());
							}
			        	}
			        } finally {
			        	// Runs on every exit from the try, including return and continue.
			        	closeBtGpsSocket();
					}
				} else {
					publishProgress(getFormattedString(R.string.gpsservice_connection_error));
					break;
				}
			}
			
			return null;
		}

		private BluetoothDevice discoverGpsDevice() {
	    	BluetoothDevice btGpsDevice = null;
	    	if (bluetoothAdapter != null) {
					if (bluetoothAdapter.isEnabled()){
						try {
							// getRemoteDevice throws IllegalArgumentException for a malformed
							// address. The finally still cancels discovery, and the exception
							// leaves doInBackground.
							btGpsDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
						} finally {
							// stop any running discovery before connecting
							if(bluetoothAdapter.cancelDiscovery() == false) {
								Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btGpsDevice=" + btGpsDevice);
							}
						}
						
						if (btGpsDevice == null) {
							publishProgress(getFormattedString(R.string.gpsservice_device_not_found));
						}
					} else {
						Log.w(TAG, "Brak wsparcia dla Bluetooth");
					}
			} else {
				Log.w(TAG, "Bluetooth wy\u0142\u0105czony");
			}
	    	return btGpsDevice;
		}

		private void readGpsDataFromSocket(BluetoothSocket btGpsSocket) throws TooManyBluetoothReadTriesException {
			// Counts consecutive polls that found nothing buffered. It is reset whenever lines are
			// read.
			int readTries = 0;
	    	try {
		    	// NMEA output is ASCII text, one sentence per line.
		    	InputStreamReader isReaderGps = new InputStreamReader(btGpsSocket.getInputStream(), "US-ASCII");
                BufferedReader is = null;
				try {
					is = new BufferedReader(isReaderGps);
					String nmeaSentence = null;
	                while(readingGPS && !isCancelled()) {
	                	// Checking ready() keeps readLine from blocking when nothing is buffered,
	                	// so the loop keeps re-checking readingGPS and isCancelled.
	                	if(is.ready()) {
	                		// Drains every line already available before sleeping again.
	                		do {
	                			nmeaSentence = is.readLine();
	                			if(nmeaSentence != null) {
	                				publishProgress(nmeaSentence);
	                			}
	                		} while(nmeaSentence != null && is.ready() && !isCancelled());
	                		readTries = 0;
	                	} else if(++readTries >= maxFailedReads) {
	                		publishProgress(getFormattedString(R.string.gpsservice_too_many_read_tries));
	                		throw new TooManyBluetoothReadTriesException();
	                	}
	            	    // Runs after both a drain and an empty poll, so every pass waits
	            	    // READ_INTERVAL.
	            	    Thread.sleep(READ_INTERVAL);
        	        }
	    	    } finally {
	    	    	if(is != null) {
						is.close();
	    	    	}
					isReaderGps.close();
				}
    		} catch (InterruptedException e) {
    			// The interruption comes from cancel(true). It ends reading without a retry.
    			Log.w(TAG, "readGpsDataFromSocket(...) - InterruptedException: " + e.getMessage());
 	    	} catch (IOException e) {
                Log.e(TAG, "readGpsDataFromSocket(...) - IOException: " + e.toString());
                e.printStackTrace();
            } 		
	    	// closeBtGpsSocket() will be in calling function
		}

		private String getFormattedString(int resId, Object...formatArgs) {
			// Uses the outer class's context, so setAppContext must have been called first.
			return String.format(context.getString(resId), formatArgs);
		}

		private BluetoothSocket createInsecureSocket(BluetoothDevice btGpsDevice) {
	    	BluetoothSocket btGpsSocket = null;
	    	if(btGpsDevice != null) {
				publishProgress(getFormattedString(R.string.gpsservice_connecting_with_format, btGpsDevice.getName()));
				try {
		    		// The advertised service UUIDs are only logged. The socket always uses the
		    		// fixed UUID below.
		    		ParcelUuid[] uuids = btGpsDevice.getUuids();
		        	if(uuids != null) {
		                for (ParcelUuid uuid : uuids) {
		                	Log.d("uuids", uuid.toString());
						}
		        	}

		        	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
					// A SecurityException or IOException is logged and null is returned, which
					// makes doInBackground stop without further attempts.
					btGpsSocket = btGpsDevice.createRfcommSocketToServiceRecord(uuid);
			    } catch (SecurityException e) {
			    	Log.e(TAG, e.toString());
			    	e.printStackTrace();
			    } catch (IOException e) {
			    	Log.e(TAG, e.toString());
			    	e.printStackTrace();
			    } 
 	    	}
	    	return btGpsSocket;
		}

		private void closeBtGpsSocket() {
			synchronized (btGpsSocketLock) {
				if (btGpsSocket != null) {
					try {
						btGpsSocket.close();
					} catch (IOException e) {
						Log.w(TAG, "BluetoothGpsReaderTask.onCancelled() - IOException: " + e.getMessage());
					}
					// Clearing the field makes a repeated call do nothing.
					btGpsSocket = null;
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// When the task finishes without being cancelled, stopReading resets state and
			// readingGPS, so isReading reports NOT_READING.
			if(!isCancelled()) {
				stopReading();
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// NMEA lines and status messages both arrive here on the UI thread. Blank ones are
			// dropped before parsing.
			String trimmedUpdate = values[0].trim();
			if(trimmedUpdate.length() < 1) {
				return;
			}
			
			parseNmeaSentence(trimmedUpdate);
		}
	}
}
