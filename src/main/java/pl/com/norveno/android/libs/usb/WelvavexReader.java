/*
 * Background thread that reads raw bytes from a DirectGps device and either forwards them to a TCP
 * socket on port 5617 or cuts them into NMEA sentences for NmeaParser, optionally copying every
 * chunk to a timestamped file on external storage. Start opens the device and starts the thread.
 * run then waits one second, and RunDirectConnection asks LocationManager for GPS updates, writes
 * two start-up commands and loops on read until _isRunning goes false or a read throws
 * IOException. The getters read the parser's latest GGA, GSA, GSV and VTG data and return zeros or
 * empty results until such a sentence has been parsed.
 */
package pl.com.norveno.android.libs.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;

import com.welvavex.mcs.gps.DirectGps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.VTG;
import pl.com.norveno.android.libs.rtk.Position;

public class WelvavexReader extends Thread
					implements LocationListener {

	private DirectGps _directGps;
	private Context _context;
	/**
	 * StopReadingAsync writes this from the caller's thread and the read loop reads it, so it is
	 * volatile; the loop checks it only between reads.
	 */
	private volatile boolean _isRunning;
	/**
	 * True sends each read chunk to the socket; false appends it to _usbRawData and parses it
	 * instead. Both the constructor and Start set it to true.
	 */
	private boolean _writeToSocket;
	private NmeaParser _nmeaParser;
	/**
	 * Holds received text not yet cut into a complete sentence; TryParseRawData consumes it from
	 * the front.
	 */
	private String _usbRawData;
	private boolean _debugToFile;

	public WelvavexReader(Context context, boolean debugToFile) {
		_context = context;
		// Starts true so that IsRunning, called by Start while run is still in its first sleep,
		// can report true.
		_isRunning = true;
		_nmeaParser = new NmeaParser(context.getResources());
		_writeToSocket = true;
		_usbRawData = "";
		_debugToFile = debugToFile;
	}

	/**
	 * Needs _directGps set, which RunDirectConnection checks before calling. Without a context it
	 * returns before requesting updates or writing the commands.
	 */
	private void WakeUpGps() {
		if(_context == null)
			return;

		// The finally block of RunDirectConnection builds an equal PendingIntent (same action,
		// request code 0) so that removeUpdates matches this registration.
		Intent in = new Intent("KEY_LOCATION_CHANGED");
		PendingIntent pi = PendingIntent.getBroadcast(_context, 0, in, 0);

		LocationManager lm = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		// Requests GPS fixes at a minimum interval of 500 ms and a minimum distance of 1 m.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, pi);

		byte[] cmd1 = new byte[] { (byte) 0xB5, 0x62, 0x06, 0x01, 0x03, 0x00, 0x02, 0x10, 0x01, 0x1D, 0x66};
		byte[] cmd2 = new byte[] { (byte) 0xB5, 0x62, 0x06, 0x01, 0x03, 0x00, 0x02, 0x11, 0x01, 0x1E, 0x68};
		
		// The two commands go out 500 ms apart; an interrupted sleep is printed and the second
		// command is still written, but a failed first write skips the second.
		try {
			_directGps.write(cmd1, 0, cmd1.length);
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			_directGps.write(cmd2, 0, cmd2.length);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {

		try {
			// Start checks the state 500 ms after starting the thread, while this sleep still
			// keeps it TIMED_WAITING.
			sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (_directGps != null)
			RunDirectConnection();
		
	}

	private void RunDirectConnection() {
		if (_directGps == null)
			return;
		
		WakeUpGps();
		
		Socket socket = null;
		OutputStream outputStream = null;
		FileOutputStream fileStream = null;
		try {
			_isRunning = true;
			byte[] buffer = new byte[4096];

			// A failed connect throws to the outer catch, so nothing is read, yet the finally
			// block still releases the location request and the device.
			if (_writeToSocket) {
				socket = new Socket();
				socket.setReuseAddress(true);
				SocketAddress socketAddress = new InetSocketAddress(5617);
				socket.connect(socketAddress);
				outputStream = socket.getOutputStream();
			}

			if (_debugToFile) {
				File sdcard = Environment.getExternalStorageDirectory();

				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DATE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				int seccond = cal.get(Calendar.SECOND);
				
				// Fields are zero-padded. Year 2021, MONTH 2, DATE 5, HOUR_OF_DAY 9, MINUTE 7
				// and SECOND 3 give GpsDebug_20210205090703.txt. An existing file of that name is
				// overwritten.
				File file = new File(sdcard, String.format("GpsDebug_%04d%02d%02d%02d%02d%02d.txt",
								year, month, day, hour, minute, seccond));
				if(!file.exists())
					file.createNewFile();
				fileStream = new FileOutputStream(file);
			}

			int bytesRead = 0;
			while (_isRunning) {
				try {
					// Only positive counts are forwarded. An I/O exception is printed and ends the
					// loop; any other exception is printed and the loop goes on.
					bytesRead = _directGps.read(buffer, 0, 4096);
					if(bytesRead > 0) {
						if (_writeToSocket)
							outputStream.write(buffer, 0, bytesRead);
						else{
							// Only this branch feeds the parser; while the socket branch is in use
							// the getters keep returning their defaults.
							String s = new String(buffer, 0, bytesRead);

							_usbRawData += s;

							TryParseRawData();
						}

						if (_debugToFile) {
							fileStream.write(buffer, 0, bytesRead);
						}
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					_isRunning = false;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {

			// Runs even when the socket or file setup failed, undoing the request made in
			// WakeUpGps.
			if (_context != null) {
				PendingIntent pi = PendingIntent.getBroadcast(_context, 0, new Intent("KEY_LOCATION_CHANGED"), 0);
				((LocationManager)_context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(pi);
			}

			if (fileStream != null)
				try {
					fileStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			if (outputStream != null)
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (socket != null){
				try {
					socket.shutdownInput();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					socket.shutdownOutput();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try { 
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Nulling the field makes a later run skip the closed device. Stop may already have
			// closed it, so this close can be a second one.
			try {
				if (_directGps != null)
					_directGps.close();
				_directGps = null;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public NmeaFixTypes GetFixQuality() {
		GSA gsa = _nmeaParser.getGsa();
		if(gsa != null) {
			char type = gsa.getFixType();
			// The char is compared by its numeric value: 0 to 3 map through NmeaFixTypes.valueOf,
			// while any other value, or no GSA yet, gives INVALID.
			if (type >= 0 && type <= 3)
				return NmeaFixTypes.valueOf((int) type);
			else
				return NmeaFixTypes.INVALID;
		}
		else
        	return NmeaFixTypes.INVALID;
	}

	public double GetBearing() {
		VTG vtg = _nmeaParser.getVtg();
		if(vtg == null)
			return 0;
		else
			return vtg.getBearing();
	}

	public double GetSpeed() {
		VTG vtg = _nmeaParser.getVtg();
		if(vtg == null)
			return 0;
		else
			return vtg.getSpeedKm();
	}

	public double GetPDOP() {
		GSA gsa = _nmeaParser.getGsa();
		if(gsa != null)
			return gsa.getPdop();
		else
			return 0;
	}

	/**
	 * Each GSV entry becomes one Satellite; with no GSA every one is marked not fixed. Before any
	 * GSV arrives the list is empty, not null.
	 */
	public ArrayList<Satellite> GetSatelites() {
		GSV[] gsv = _nmeaParser.getGsv();
		GSA gsa = _nmeaParser.getGsa();

		ArrayList<Satellite> satelites = new ArrayList<Satellite>();
		if (gsv != null)
			for (int i = 0; i < gsv.length; ++i)
				satelites.add(new Satellite(gsv[i], gsa != null ? NmeaHelper.isSatFixed(gsv[i], gsa) : false));

		return satelites;
	}

	public long GetLocationTime() {
		GGA gga = _nmeaParser.getGga();

		if(gga == null)
			return 0;
		else
			return gga.getUpdateTime();
	}
	
	public double GetAltitude() {
		GGA gga = _nmeaParser.getGga();

		if(gga == null)
			return 0;
		else
			return gga.getAlt();
	}

	/**
	 * Before the first GGA this is Position(0, 0). Position takes longitude first.
	 */
	public Position GetPosition() {
		GGA gga = _nmeaParser.getGga();
		if (gga == null){
			return new Position(0, 0);
		}
		else{
			double lng = gga.getLon(), lat = gga.getLat();

			lng = Gps2Wgs(lng);
			lat = Gps2Wgs(lat);

			return new Position(lng, lat);
		}
	}
	
	// NMEA ddmm.mmmm -> stopnie dziesietne
	private double Gps2Wgs(final double gpsDegrees) {

		// Example: 5212.3456 / 100 = 52.123456, truncated to 52 degrees; the remaining 12.3456
		// minutes / 60 = 0.20576, giving 52.20576.
		double gpsDeg = gpsDegrees / 100;
		int wgsDegrees = (int) (gpsDeg);

		return wgsDegrees + (gpsDegrees - (wgsDegrees * 100)) / 60;
	}

	private void TryParseRawData() {
		while(true) {
			// A sentence ends at '*' plus two checksum characters. nmeaEnd must lie inside the
			// buffer, so at least one character after the checksum must have arrived before the
			// cut.
			int i = _usbRawData.indexOf("*");

			int nmeaEnd = i + 3;
			if(i < 0 || nmeaEnd >= _usbRawData.length())
				break;

			String nmeaSz = _usbRawData.substring(0, nmeaEnd);
			// Drops one character after the checksum. For "$A*12\r\n": i = 2, nmeaEnd = 5,
			// sentence "$A*12", remainder "\n"; that line feed is removed later by the
			// lastIndexOf("$") step.
			_usbRawData = _usbRawData.substring(nmeaEnd + 1);

			int startIndex = nmeaSz.lastIndexOf("$");

			// Text before the last '$' is discarded, which removes noise and leftover line
			// endings. Without any '$' the loop stops, and the text after this cut stays buffered.
			if (startIndex < 0 || startIndex >= nmeaSz.length())
				break;

			nmeaSz = nmeaSz.substring(startIndex);

			if(nmeaSz.startsWith("$GPGSV,") && nmeaSz.length() >= 10) {
				String seccondChar = nmeaSz.substring(9, 10);
			}

			_nmeaParser.parseSentence(nmeaSz);
		}
	}

	public void StopReadingAsync() {
		_isRunning = false;
	}
	
	public void Stop() {
		// This close does not null the field; the finally block of RunDirectConnection closes the
		// device again and nulls it.
		StopReadingAsync();
		try {
			if (_directGps != null)
				_directGps.close();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One call per instance only, since Thread.start throws IllegalThreadStateException on a
	 * second call. If DirectGps construction throws or the device is not open, it returns false
	 * without starting.
	 */
	public boolean Start(boolean debugToFile) {
		_debugToFile = debugToFile;

		try {
			_directGps = new DirectGps();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		_writeToSocket = true;

		if (_directGps != null &&_directGps.isOpen()) {
			start();
			try {
				// Waits on the calling thread and then reports IsRunning. At this point run is
				// still in its one-second sleep.
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return IsRunning();
		}
		return false;
	}
	
	public boolean IsRunning() {
		if(_isRunning == false)
			return false;
		
		Thread.State ts = getState();
		// A sleeping or reading thread counts as running; NEW, BLOCKED, WAITING and TERMINATED
		// give false.
		if (ts.compareTo(Thread.State.RUNNABLE) == 0 || ts.compareTo(Thread.State.TIMED_WAITING) == 0)
			return true;
		
		return false;
	}

	/**
	 * These listener callbacks are empty; the updates requested in WakeUpGps go to a broadcast
	 * PendingIntent, not to this object.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
