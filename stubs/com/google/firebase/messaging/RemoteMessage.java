// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging; the served one
// is an AndroidX build a support-library app cannot take): a message as the messaging host hands
// it over, made like the real one from the Bundle of extras the message arrives with:
//   "from"                                    -> getFrom()
//   "gcm.notification.title" / "...body"      -> getNotification() (null when neither is there,
//                                                that is for a data message)
//   every other String extra, except "collapse_key", "message_type" and the reserved "google." and
//   "gcm." keys                               -> getData()
// e.g. Bundle extras = new Bundle(); extras.putString("from", "1234567890");
//      extras.putString("title", senderUid); extras.putString("body", "Hi"); ...
//      service.onMessageReceived(new RemoteMessage(extras));
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.equals("message_type") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        String title = bundle.getString("gcm.notification.title");
        String body = bundle.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }
}
