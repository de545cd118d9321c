/*
 * Data for one row of the message list: the stored message's sender, receiver, body, time, type
 * and three delivery flags, plus a selection flag. Every field is private and reached through its
 * accessors, and a new instance starts with null strings, zero numbers and false flags.
 */
package com.alvifen.messagingapp.chatCardView;

import android.support.annotation.Keep;

/**
 * One row of MessagesAdapter: a stored message, or a date header (type "date", body the date).
 */
@Keep
public class Message {
    private int ID;
    private String from;
    private String to;
    private String body;
    private long timestamp;
    private String type;
    private boolean forwarded;
    private boolean received;
    private boolean read;
    /**
     * selected has no column in ChatSQLlite, so it lives only in this object and starts false for
     * each new instance.
     */
    private boolean selected;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A date header carries "date" here, which is how it is told apart from a message row.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
