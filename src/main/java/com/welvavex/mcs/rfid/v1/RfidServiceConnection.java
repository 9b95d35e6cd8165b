package com.welvavex.mcs.rfid.v1;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Package-private, so only this package can bind with it. Android delivers both callbacks on the
 * main thread.
 */
final class RfidServiceConnection implements ServiceConnection {
    /**
     * Invoked when a connection to the Service has been established.
     *
     * @param name    The concrete component name of the service that has been
     *                connected.
     * @param service The IBinder of the Service's communication channel, which
     *                you can now make calls on.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        throw new RuntimeException("stub");
    }

    /**
     * Invoked when the service got disconnected.
     *
     * @param name The concrete component name of the service whose connection has been lost.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service's process is lost. The binding remains, and onServiceConnected
        // runs again if the service restarts.
        throw new RuntimeException("stub");
    }
}
