/*
 * Turns GPS alert events into a vibration, a short synthesized tone, or both. Each event kind has
 * its own NotificationDefinition, which holds a vibration pattern, a tone length in seconds and a
 * pitch in hertz. The constructor renders the tone for every definition into 16-bit PCM bytes
 * once, so later calls only replay cached data. notify picks the definition for the alert's event,
 * and playNotification reads the alert's flag bits to decide which outputs to trigger. Each sound
 * plays on a fresh thread, so notify returns without waiting for the tone to finish.
 */
package pl.com.norveno.android.mapview.maptools;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;

/**
 * A utility class which provides the feature to vibrate or play the sound as a notification about
 * some event.
 *
 */
public class HapticFeedback
{
    /**
     * Vibration patterns are Android off/on timings in milliseconds, so {0, 150} starts at once
     * and vibrates for 150 ms; the second argument is the tone length in seconds and the third its
     * frequency in hertz.
     */
    private NotificationDefinition measurePointDef
            = new NotificationDefinition(new long[]{0, 150}, 0.5f, 659.255f);
    private NotificationDefinition averagedPointDef
            = new NotificationDefinition(new long[]{0, 50}, 0.1f, 329.628f);
    private NotificationDefinition basePointDef
            = new NotificationDefinition(new long[]{0, 100}, 0.35f, 493.883f);
    /**
     * With {0, 0} the vibrator is switched on for zero milliseconds, and the tone lasts only 0.05
     * s.
     */
    private NotificationDefinition tempPointDef    = new NotificationDefinition(new long[]{0, 0}, 0.05f, 1318.51f);
    private NotificationDefinition gpsAlertDef = new NotificationDefinition(new long[]{0, 300}, 0.5f, 2093.005f);
    private NotificationDefinition gotoAlertDef = new NotificationDefinition(new long[]{0, 100}, 0.25f, 1174.659f);
    /**
     * Used both when synthesizing tones and when configuring AudioTrack; the two must agree or
     * tones would play at the wrong pitch and length.
     */
    private static final int SAMPLE_RATE = 8000;
    private final Context context;

    public HapticFeedback(Context context)
    {
        this.context = context;
        // Tones are built once, up front, so playback never pays the synthesis cost.
        generateTones();
    }

    private void generateTones()
    {
        measurePointDef.setToneBytes(genSnd(measurePointDef));
        averagedPointDef.setToneBytes(genSnd(averagedPointDef));
        basePointDef.setToneBytes(genSnd(basePointDef));
        tempPointDef.setToneBytes(genSnd(tempPointDef));
        gpsAlertDef.setToneBytes(genSnd(gpsAlertDef));
        gotoAlertDef.setToneBytes(genSnd(gotoAlertDef));
    }

    /**
     * Plays a notification about specified event. The notification can produce the vibration or/and
     * sound characterized by the alert type set within the GpsPacketAlert.
     * @param gpsPacketAlert the alert carrying the event and the notice type flags
     */
    public void notify(GpsPacketValidator.GpsPacketAlert gpsPacketAlert)
    {
        switch(gpsPacketAlert.getEvent())
        {
            case NEW_MEASURE_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), measurePointDef);
                break;
            case NEW_AVERAGED_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), averagedPointDef);
                break;
            case NEW_BASE_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), basePointDef);
                break;
            case NEW_TEMP_POINT:
                playNotification(gpsPacketAlert.getNoticeType(), tempPointDef);
                break;
            case GPS_ALERT_SOUND:
                playNotification(gpsPacketAlert.getNoticeType(), gpsAlertDef);
                break;
            case GOTO_ALERT:
                playNotification(gpsPacketAlert.getNoticeType(), gotoAlertDef);
                break;
        }
    }

    /**
     * Each flag is tested on its own: alertType 3 (binary 11) both vibrates and plays sound, 2
     * only plays sound, and 0 does nothing.
     */
    private void playNotification(int alertType, NotificationDefinition notificationDefinition)
    {
        // flag 1 = vibrate, flag 2 = sound
        if(isSet(alertType, 1))
            vibrate(notificationDefinition);
        if(isSet(alertType, 2))
            playSound(notificationDefinition);
    }

    private void vibrate(NotificationDefinition notificationDefinition)
    {
        // A definition without a pattern skips vibration without any error.
        if(notificationDefinition.vibrationPattern == null)
            return;

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index -1 plays the pattern once instead of looping it.
        v.vibrate(notificationDefinition.vibrationPattern, -1);
    }

    /**
     * Synthesizes a mono sine tone at SAMPLE_RATE as little-endian 16-bit PCM, two bytes per
     * sample, with linear fades so it starts and ends near zero amplitude. For example,
     * measurePointDef lasts 0.5 s, which gives ceil(0.5 × 8000) = 4000 samples, 8000 bytes and a
     * 200-sample fade at each end.
     */
    private byte[] genSnd(NotificationDefinition notificationDef){

        int numSamples = (int)Math.ceil(notificationDef.duration * SAMPLE_RATE);
        double sample[] = new double[numSamples];
        byte generatedSnd[] = new byte[2 * numSamples];

        for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
            // The phase of sample i is 2π·f·i/SAMPLE_RATE, so each value lies in -1..1 before
            // scaling.
            sample[i] = Math.sin(notificationDef.freqOfTone * 2 * Math.PI * i / SAMPLE_RATE);
        }

        // One twentieth of the samples fade in and another twentieth fade out. A tone shorter than
        // 20 samples gets rampUntil 0, so both fade loops are skipped and no division by zero
        // occurs.
        int rampUntil = numSamples / 20;
        int idx = 0;
        // The index i carries on across the three loops, so each sample is written exactly once.
        int i=0 ;

// ramp in
        for (; i < rampUntil; ++i) {
            // Gain rises linearly from 0 at i = 0 toward the full scale of 32767 as i approaches
            // rampUntil.
            double dVal = sample[i]*32767*i/(double)rampUntil;
            // in 16 bit wav PCM, first byte is the low order byte
            final short val = (short) dVal;
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // Masking before the unsigned shift keeps only the high byte, negative samples
            // included.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

// normal sound
        for (; i < numSamples - rampUntil; ++i) {
            final short val = (short) (sample[i]*32767);
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

// reverse ramp out
        for (; i< numSamples; ++i) {
            // Gain falls from full scale to 1/rampUntil of it: with 4000 samples and rampUntil
            // 200, i = 3800 gives full gain and i = 3999 gives 1/200.
            double dVal = sample[i]*32767*(numSamples-i)/(double)rampUntil;
            final short val = (short) dVal;
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        return generatedSnd;

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void playSound(NotificationDefinition notificationDef) {
        // The definition is handed to the thread through RunnableWithParam and read back with
        // getParam, so each call plays its own tone independently.
        Thread thread = new Thread(new RunnableWithParam<NotificationDefinition>(notificationDef){
            @Override
            public void run() {
                NotificationDefinition notificationDef = getParam();
                // MODE_STATIC needs the whole clip written before play, which is why write comes
                // first below.
                AudioTrack audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        measurePointDef.getToneBytes().length,
                        AudioTrack.MODE_STATIC);
                try {
                    if (notificationDef != null && notificationDef.getToneBytes() != null) {
                        audioTrack.write(notificationDef.getToneBytes(), 0, notificationDef.getToneBytes().length);
                        // The state is checked after write, so a track that failed to initialize
                        // is logged and released rather than played.
                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            audioTrack.play();

                            // wait until the whole tone has been played
                            int expectedPosition = (int) Math.ceil(notificationDef.duration * SAMPLE_RATE);
                            int actualPosition = 0;
                            while (actualPosition < expectedPosition)
                                actualPosition = audioTrack.getPlaybackHeadPosition();
                        } else
                            Log.e(HapticFeedback.class.getSimpleName(), "AudioTrack not initialized properly. Skipping sound playback.");
                    }
                } finally {
                    // Runs in finally so the native track is freed even if write or play throws.
                    audioTrack.release();
                }
            }
        });
        thread.start();
    }

    /**
     * True only when every bit of flagMask is present: flags 3 with mask 2 gives true, while flags
     * 1 with mask 2 gives false.
     */
    private boolean isSet(int cumulatedFlags, int flagMask)
    {
        return (cumulatedFlags & flagMask) == flagMask;
    }

    /**
     * Event names matching the cases that notify handles.
     */
    public enum NotificationEvents
    {
        NEW_MEASURE_POINT,
        NEW_AVERAGED_POINT,
        NEW_BASE_POINT,
        NEW_TEMP_POINT,
        GPS_ALERT_SOUND,
        GOTO_ALERT
    }

    /**
     * Fixed vibration and tone settings for one event, plus the PCM bytes rendered from them;
     * toneBytes stays null until generateTones fills it, which playSound checks before writing.
     */
    private class NotificationDefinition
    {
        public final long[] vibrationPattern;
        public final float duration; //sec
        public final float freqOfTone;  // hz

        private byte[] toneBytes;

        public byte[] getToneBytes() {
            return toneBytes;
        }

        public void setToneBytes(byte[] toneBytes) {
            this.toneBytes = toneBytes;
        }

        public NotificationDefinition(
                long[] vibrationPattern,
                float duration,
                float freqOfTone
        )
        {
            this.vibrationPattern = vibrationPattern;
            this.duration = duration;
            this.freqOfTone = freqOfTone;
        }
    }
}
