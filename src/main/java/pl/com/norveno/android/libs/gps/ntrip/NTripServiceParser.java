/*
 * Turns one semicolon-separated sourcetable line into an NTripService, or null when the line is
 * unusable. Fields are read strictly by position: the prefix, then code, name and protocol, two
 * skipped fields, GNSS, two more skipped fields, latitude, longitude and the position-needed flag.
 * Protocol and GNSS text are mapped through NTripService's string helpers. Required values are
 * checked only after every field has been read.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.text.TextUtils;
import android.util.Log;

/**
 * NTrip service parser from NTrip string
 */
public class NTripServiceParser {

    private static final String TAG = NTripServiceParser.class.getSimpleName();

    /**
     * Creates new NTrip service from a string representation
     * @param ntripSentence single NTrip's mount point descriptor
     * @return NTrip service or null if parse failed
     */
    public NTripService fromString(String ntripSentence) {
        if(TextUtils.isEmpty(ntripSentence)) {
            Log.w(TAG, "Empty NTrip sentence");
            return null;
        }

        // Each hasNext guard lets a short line leave the later values at their defaults (null, 0.0
        // or false) instead of failing.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
        splitter.setString(ntripSentence);

        // prefix
        if(splitter.hasNext()) {
            String prefix = splitter.next();
            // The check uses contains, so the first field passes if "STR" appears anywhere in it.
            if(TextUtils.isEmpty(prefix) || !prefix.contains("STR")) {
                Log.d(TAG, "Not an NTrip service");
                return null;
            }
        }

        // code
        String code = null;
        if(splitter.hasNext()) {
            code = splitter.next();
        }

        // name
        String name = null;
        if(splitter.hasNext()) {
            name = splitter.next();
        }

        // protocol
        NTripService.Protocol protocol = null;
        if(splitter.hasNext()) {
            protocol = NTripService.protocolFromString(splitter.next());
        }

        // ignore field 5 and 6
        if(splitter.hasNext()) splitter.next();
        if(splitter.hasNext()) splitter.next();

        // GNSS
        NTripService.GNSS gnss = null;
        if(splitter.hasNext()) {
            gnss = NTripService.gnssFromString(splitter.next());
        }

        // ignore
        if(splitter.hasNext()) splitter.next();
        if(splitter.hasNext()) splitter.next();

        // For example, "52.40" gives 52.4. An empty field keeps 0.0, and non-numeric text rejects
        // the whole line.
        double posLat = 0.0; // N
        if(splitter.hasNext()) {
            String posLatString = splitter.next();
            if (!TextUtils.isEmpty(posLatString)) {
                try {
                    posLat = Double.valueOf(posLatString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid NTrip latitude");
                    return null;
                }
            }
        }

        double posLong = 0.0; // E
        if(splitter.hasNext()) {
            String posLongString = splitter.next();
            if (!TextUtils.isEmpty(posLongString)) {
                try {
                    posLong = Double.valueOf(posLongString);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Invalid NTrip longitude");
                    return null;
                }
            }
        }
        boolean needsPosition = false; // NMEA flag
        if(splitter.hasNext()) {
            String nmeaString = splitter.next().trim();
            // Only "1" after trimming sets the flag; "0", empty or any other text leaves it false.
            if (nmeaString.equalsIgnoreCase("1")) {
                needsPosition = true;
            }
        }

        // A line whose protocol or GNSS text matched nothing arrives here as null and is rejected
        // by the next check.
        if(TextUtils.isEmpty(code) || TextUtils.isEmpty(name)) {
            Log.w(TAG, "Empty NTrip code or name");
            return null;
        }

        if(null == protocol || null == gnss) {
            Log.w(TAG, "Empty or invalid protocol or gnss system");
            return null;
        }

        // If either coordinate is zero (for example lat 52.4, long 0.0), only a warning is logged.
        if(0.0 == posLat || 0.0 == posLong) {
            Log.w(TAG, "Empty NTrip coordinates");
            // the service is still returned in that case
        }
        return new NTripService(code, name, protocol, gnss, posLat, posLong, needsPosition);
    }


}
