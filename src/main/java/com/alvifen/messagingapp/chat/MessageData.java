/*
 * Carries one message between the app and the realtime database. The eight-argument constructor
 * builds a message to push and sets timestamp to the server placeholder. The no-argument
 * constructor and the private fields let the database fill a copy it reads back, and the getters
 * give the values out in both cases.
 */
package com.alvifen.messagingapp.chat;

import android.support.annotation.Keep;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

/**
 * A message as pushed to an inbox under messages/. The database writes it from its getters and
 * reads it back into the fields of the same names, so it has exactly nine children: id, body,
 * from, to, type, forwarded, received, read and timestamp. id is the sender's local row ID.
 */
@Keep
public class MessageData {
    private int id;
    private String body;
    private String from;
    private String to;
    private String type;
    private boolean forwarded;
    private boolean received;
    private boolean read;
    /**
     * ServerValue.TIMESTAMP when sent, so the server stamps it. Read back, it is the number of
     * milliseconds.
     */
    private Object timestamp;

    /**
     * Used when the database reads a message back; without a public no-argument constructor,
     * reading fails.
     */
    public MessageData() {
    }

    public MessageData(int id, String body, String from, String to, String type, boolean forwarded, boolean received, boolean read) {
        this.id = id;
        this.body = body;
        this.from = from;
        this.to = to;
        this.type = type;
        this.forwarded = forwarded;
        this.received = received;
        this.read = read;
        this.timestamp = ServerValue.TIMESTAMP;
    }

    public int getID() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isRead() {
        return read;
    }

    public Object getTimestamp() {
        return timestamp;
    }

    /**
     * Excluded, so it does not become a tenth child.
     */
    @Exclude
    public long getTimestampLong() {
        // Valid only on a message read back from the database. On one built by the eight-argument
        // constructor, timestamp still holds the ServerValue placeholder map, so the cast throws
        // ClassCastException.
        return ((Number) timestamp).longValue();
    }
}
