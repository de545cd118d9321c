/*
 * Mutable holder for one chat-list row, filled through setters and read by DerpAdapter when it
 * binds the row.
 */
package com.alvifen.messagingapp.mainActivityCardView;

/**
 * One row of the chat list: a partner (ID, name, local photo path) and the last message stored
 * with them. A partner with no stored message keeps the defaults of the message fields.
 */
public class ListItem {
    /**
     * The partner's id, which is distinct from from, the sender of the last message.
     */
    private String ID;
    private String name;
    private String imagePath;
    /**
     * DerpAdapter compares this with the owner's id: equal shows the delivery tick, and anything
     * else, including the default null, hides it.
     */
    private String from;
    private String lastMessage;
    private long timeStamp;
    /**
     * Checked with "image".equals and "game".equals, so null falls through to showing lastMessage.
     */
    private String type;
    /**
     * The three flags mirror the stored FORWARDED, RECEIVED and READ values. DerpAdapter lets read
     * override received, and received override forwarded.
     */
    private boolean forwarded;
    private boolean received;
    private boolean read;
    /**
     * Not part of the stored row; DerpAdapter shows the badge only when this is above zero.
     */
    private int count;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The local file of the partner's photo, or null when there is none.
     */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The sender id of the last message.
     */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Epoch milliseconds of the last message.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * "text", "image" or "game".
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

    /**
     * The number of unread messages from the partner.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
