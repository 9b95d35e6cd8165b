/*
 * Base for GPS components that receive raw NMEA text. A subclass calls initNmeaParser once, feeds
 * each sentence to parseNmeaSentence and builds packets with createPacketDataFromNmea. Parsed GGA,
 * GSA, GSV, VTG and RMC results are cached under nmeaSync, keeping the last non-null value of
 * each. When parsing throws, the component writes a diagnostic header and then logs raw sentences
 * to nmea_log.txt instead of parsing them. After sixty logged sentences it stops, and every later
 * packet reports NMEA_ERROR.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.HDOPAccuracy;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GST;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.RMC;
import pl.com.norveno.android.libs.gps.nmea.VTG;

public abstract class GpsComponentBaseNmea {

    private final static String TAG = GpsComponentBaseNmea.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final boolean logToFile = false;

    public static final String NMEA_LOG_FILE = "nmea_log.txt";

    private static final String NMEA_LOG_SEPARATOR = "=== NMEA LOG ===";

    private static final String TAB_SIGN = "\t";

    private static final String NEW_LINE = "\n";

    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Guards the five cached results shared by the parsing thread and createPacketDataFromNmea.
     */
    private final Object nmeaSync = new Object();

    private Context context;
    private NmeaParser nmeaParser;

    private GGA gga;
    private GSA gsa;
    private GSV[] gsv;
    private VTG vtg;
    private RMC rmc;

    private File nmeaFileLog = null;

    /**
     * Once set, every later sentence goes to the log file and is no longer parsed; nothing in this
     * class clears it.
     */
    private boolean saveToFile = false;

    private boolean stopGpsComponent = false;

    /**
     * Counts the sentences still to log after a parse failure. The failing sentence counts too, so
     * sixty sentences in total are logged before the component stops.
     */
    private int sentenceCounter = 60;

    /**
     * Must run before parseNmeaSentence, which uses nmeaParser and, on failure, nmeaFileLog. The
     * log lives in the app's external files directory.
     */
    protected void initNmeaParser(Context context){
        this.context = context;
        nmeaParser = new NmeaParser(context.getResources());
        nmeaFileLog = new File(context.getExternalFilesDir(null), NMEA_LOG_FILE);
    }

    protected void initNmeaParser(Context context, NmeaParser nmeaParser){
        this.context = context;
        this.nmeaParser = nmeaParser;
        nmeaFileLog = new File(context.getExternalFilesDir(null), NMEA_LOG_FILE);
    }

    /**
     * Called with each new GGA while nmeaSync is held, so an override should return quickly and
     * must not wait on a thread that needs that lock.
     */
    protected void onGGA(GGA gga){
        //do nothing, this method could be override
    }

    /**
     * Nmea is parsed here. Every gps component need to call this method when new nmea sentence will be catched.
     *
     * @param sentence
     *            - nmea sentence
     */
    protected  boolean parseNmeaSentence(String sentence) {
        final String sentenceWithoutWhitespaces = sentence.trim();

        // Once the log quota is used up, every sentence is rejected.
        if(stopGpsComponent){
            return false;
        }

        // After trimming, the input must start with '$'; anything else, including an empty string,
        // returns false.
        if (!sentenceWithoutWhitespaces.startsWith("$")) {
            return false;
        }

        if(!saveToFile){
            try {
                // When the parser rejects the sentence, false is returned and the cached results
                // stay as they were.
                if(!nmeaParser.parseSentence(sentenceWithoutWhitespaces )){
                    return false;
                }

                synchronized (nmeaSync){
                    // A getter that returns null keeps the previous cached value, so one packet
                    // can combine results from different sentences.
                    if (nmeaParser.getGga() != null) {
                        gga = nmeaParser.getGga();
                        onGGA(gga);
                    }
                    if (nmeaParser.getGsa() != null) {
                        gsa = nmeaParser.getGsa();
                    }
                    if (nmeaParser.getGsv() != null) {
                        gsv = nmeaParser.getGsv();
                    }

                    if (nmeaParser.getVtg() != null) {
                        vtg = nmeaParser.getVtg();
                    }
                    if (nmeaParser.getRmc() != null) {
                        rmc = nmeaParser.getRmc();
                    }
                }

            } catch (Exception e) {
                // Any exception from parsing or from onGGA switches the component to logging. The
                // header with the stack trace is written first, then the raw, untrimmed sentence.
                if(DEBUG)
                Log.d(TAG, "Exception when parsing nmea; sentence: "+sentenceWithoutWhitespaces +"...");
                // keep the failing sentence and the following ones in the log file
                prepareNmeaFile(e);
                saveToFile = true;
                appendNmeaSentence(sentence);
                sentenceCounter --;
            }
        } else {
            appendNmeaSentence(sentence);
            sentenceCounter --;
        }
        // Example: the failing sentence leaves the counter at 59, fifty-nine more logged sentences
        // bring it to 0, and the component stops.
        if(saveToFile && sentenceCounter <= 0){
            stopGpsComponent = true;
        }

        return true;
    }

    private void prepareNmeaFile(Exception ex){
        // An existing log is deleted so each failure starts a fresh file, and missing parent
        // directories are created.
        if (nmeaFileLog.isFile() && nmeaFileLog.exists()){
            nmeaFileLog.delete();
        }

        if(!nmeaFileLog.getParentFile().exists()){
            nmeaFileLog.getParentFile().mkdirs();
        }

        FileWriter fileWriter = null;
        StringWriter exceptionWriter = null;
        try {
            // sb for output strings
            exceptionWriter = new StringWriter();

            // The header is written in this order: date, app info, device info, stack trace, then
            // the separator line. After it, appendNmeaSentence adds the raw sentences.
            fileWriter = new FileWriter(nmeaFileLog, false);

            fileWriter.write(TAB_SIGN);
            fileWriter.write("Date: ");
            fileWriter.write(getNowDateTime(LOG_DATE_TIME_FORMAT));
            fileWriter.write(NEW_LINE);
            fileWriter.write(DeviceInfoHelper.prepareAppInfo(context));
            fileWriter.write(NEW_LINE);
            fileWriter.write(NEW_LINE);
            fileWriter.write(DeviceInfoHelper.prepareDeviceInfo(context));
            fileWriter.write(NEW_LINE);
            fileWriter.write(NEW_LINE);
            fileWriter.write(NEW_LINE);

            ex.printStackTrace(new PrintWriter(exceptionWriter));
            fileWriter.write(exceptionWriter.toString());

            fileWriter.write(NEW_LINE);
            fileWriter.write(NEW_LINE);
            fileWriter.write(NMEA_LOG_SEPARATOR);
            fileWriter.write(NEW_LINE);
        } catch (IOException e) {
            // Write failures are only printed, so logging problems never interrupt parsing.
            e.printStackTrace();
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }

                if (exceptionWriter != null) {
                    exceptionWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void appendNmeaSentence(String nmeaSentence) {
        FileWriter writer = null;
        try {

            // The file is opened in append mode and closed for every sentence, so each line is on
            // disk once the call returns.
            writer = new FileWriter(nmeaFileLog, true);

            writer.write(nmeaSentence);
            writer.write(NEW_LINE);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getNowDateTime(String dateTimeFormat) {
        // Locale.ENGLISH keeps the date text independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    /**
     * Builds a packet from the cached results. Fields start at zero, null or INVALID_ACCURACY and
     * are filled only from results that exist, so without a GGA the position is 0,0 with update
     * time 0. defaultState is kept when neither GSA nor GGA supplies a state.
     */
    protected GpsPacketData createPacketDataFromNmea(GpsComponentState defaultState) {
        GpsAccuracy accuracy = NmeaAccuracy.INVALID_ACCURACY;
        double latitude = 0.0;
        double longitude = 0.0;
        double altitude = 0.0;
        double geoAltitude = 0.0;
        double dgpsAge = 0.0;

        Float speed = null;
        Float bearing = null;

        long updateTime = 0;

        GpsComponentState currentState = defaultState;
        ArrayList<Satellite> satellites = new ArrayList<>();
        // A stopped component returns an NMEA_ERROR state with a zeroed position and no
        // satellites.
        if (stopGpsComponent) {
			return new GpsPacketData(
					new GpsComponentState(GpsComponentStateType.NMEA_ERROR,
							"error"), 0, 0, 0, 0, accuracy, null, null, satellites,
					updateTime, dgpsAge);
        }

        synchronized (nmeaSync) {

            if (gsa != null) {
				// The fix type is a digit character, and getNumericValue turns '1' into 1. That
				// number is compared with the NO_FIX id and used to look up the fix-type name.
				if (Character.getNumericValue(gsa.getFixType()) == NmeaFixTypes.NO_FIX.id) {
					currentState = new GpsComponentState(GpsComponentStateType.SEARCHING, 	NmeaFixTypes.NO_FIX.toString());
				} else {
					currentState = new GpsComponentState(GpsComponentStateType.FIX, NmeaFixTypes.valueOf(Character.getNumericValue(gsa.getFixType())).toString());
				}
                // PDOP from the GSA gives the first accuracy estimate.
                accuracy = new NmeaAccuracy(gsa.getPdop());
            }

            if (gga != null) {
                longitude = NmeaHelper.coordNmeaToDouble(gga.getLon());
                latitude = NmeaHelper.coordNmeaToDouble(gga.getLat());
                altitude = gga.getAlt();
                geoAltitude = gga.getGeoAlt();
                updateTime = gga.getUpdateTime();

                // A GGA fix quality other than INVALID overrides the GSA state, so the GGA quality
                // name wins when both results exist.
                NmeaFixQuality fixQuality = NmeaFixQuality.fromValue(gga.getFixQuality() );

                if(!NmeaFixQuality.INVALID.equals(fixQuality )){
                    currentState = new GpsComponentState(GpsComponentStateType.FIX, fixQuality.name()  );
                }

                if(NmeaFixQuality.isDGPS(fixQuality )){
                    dgpsAge = gga.dgpsAge;
                }
                // HDOP is used only when no GSA supplied an accuracy.
                if (accuracy.isInvalid()){
                    accuracy = new HDOPAccuracy(gga.hdop);
                }
            }

            // GST error estimate takes precedence over DOP based accuracy
            GST gst = nmeaParser.getGST();
            // GST is read from the parser at packet time rather than from the cache. An HDOP of 0
            // is passed when no GGA is cached.
            if ( gst != null) {
                final double hdop = gga == null? 0 : gga.hdop;
                accuracy = new RMSAccuracy(gst, hdop);

            }

            // RMC speed and bearing are taken together, and only when the bearing is nonzero.
            if (rmc != null) {
                // bearing is not compass bearing
                // so rmc could have bearing == 0
                if(rmc.getBearing() != 0){
                    bearing = (float) rmc.getBearing();
                    speed = (float) rmc.getSpeedInKmph();
                }
            }

            // VTG always overrides speed. Its bearing overrides the RMC one only when nonzero,
            // with the magnetic heading checked before the true heading.
            if (vtg != null) {
                speed = (float) vtg.getSpeedKm();

                if (vtg.getMagn() != 0) { // magnetic compass heading
                    bearing = (float) vtg.getMagn();
                } else if (vtg.getBearing() != 0) { // true heading
                    bearing = (float) vtg.getBearing();
                }
            }

            // Locks are taken as nmeaSync, then nmeaParser. The nmeaParser lock is the same one a
            // parser such as P300NmeaParser holds in its synchronized(this) block when replacing
            // its gsv array, so no code may take them in the reverse order.
            if (gsv != null) {
                //checking if satellite is fixed

                synchronized (nmeaParser) {
                    for (GSV gsvObject:gsv) {
                        Satellite satellite;

                        // With a GSA cached, fixed status comes from NmeaHelper.isSatFixed checked
                        // against it. Without one, any satellite with SNR above zero counts as
                        // fixed.
                        if(gsa != null) {
                            boolean isFixed = NmeaHelper.isSatFixed(gsvObject, gsa);
                            satellite = new Satellite(gsvObject, isFixed);
                        } else {
                            boolean result = gsvObject.snr > 0 ? true : false;
                            satellite = new Satellite(gsvObject, result);
                        }
                        satellites.add(satellite);
                    }
                }
            }

        }

        return new GpsPacketData(currentState,
                longitude, latitude, altitude, geoAltitude, accuracy, speed, bearing, satellites, updateTime, dgpsAge  );
    }

    private void nmeaLog(String message) {
        try {

            FileWriter writer = new FileWriter(new File(Environment
                    .getExternalStorageDirectory(), "nmea.txt"), true);
            writer.write(message);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cached results without taking nmeaSync, and leaves the stop flag, log mode and
     * counter unchanged.
     */
    protected void resetNmea() {
        gga = null;
        gsa = null;
        gsv = null;
        vtg = null;
        rmc = null;
    }

}
