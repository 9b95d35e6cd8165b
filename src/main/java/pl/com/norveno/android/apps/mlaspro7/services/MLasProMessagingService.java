/*
 * Handles incoming push messages. Only messages the fire-protection helper recognises as fire
 * notifications are passed on to it; every other message is received and dropped.
 */
package pl.com.norveno.android.apps.mlaspro7.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireFcmNotificationHelper;

/**
 * Receives the app's push messages; fire alerts go to the fire-protection helper.
 */
public class MLasProMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (FireFcmNotificationHelper.isFireNotification(remoteMessage)) {
            FireFcmNotificationHelper.handleFireNotification(this, remoteMessage);
        }
    }
}
