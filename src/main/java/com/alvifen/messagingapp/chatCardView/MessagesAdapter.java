/*
 * Turns a list of chat Message objects into RecyclerView rows, choosing among text, image, game
 * and date layouts by whether the sender equals ownerUid and by the message type string.
 * getItemViewType picks the layout code, onCreateViewHolder inflates the matching layout into one
 * of four holder classes, and onBindViewHolder fills that holder from the message at the same
 * position. Text rows draw link-like words as underlined, coloured HTML. Image rows load a bitmap
 * from the file path held in the body, and game rows map a comma-separated body to string
 * resources. Taps and long presses are passed with the adapter position to the OnItemClickListener
 * set through setItemClickCallback.
 */
package com.alvifen.messagingapp.chatCardView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvifen.messagingapp.Constants;
import com.alvifen.messagingapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Keep
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row layout codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so the values must stay distinct.
     */
    private final static int VIEW_TYPE_SENT = 0;
    private final static int VIEW_TYPE_SENT_IMAGE = 1;
    private final static int VIEW_TYPE_RECEIVED = 2;
    private final static int VIEW_TYPE_RECEIVED_IMAGE = 3;
    private final static int VIEW_TYPE_DATE = 4;
    private final static int VIEW_TYPE_RECEIVED_GAME = 5;
    private final static int VIEW_TYPE_SENT_GAME = 6;
    /**
     * Sender id compared with Message.getFrom to decide whether a row is outgoing.
     */
    private final String ownerUid;
    /**
     * Held by reference: setListData refills this same list instead of replacing it.
     */
    private List<Message> listData;
    private Context context;
    /**
     * Written as a side effect of getItemViewType and again for the bound row in onBindViewHolder,
     * which reads it to decide status icons and game request wording.
     */
    private boolean isSender = false;

    private LayoutInflater inflater;
    private MessagesAdapter.OnItemClickListener itemClickCallback;

    public MessagesAdapter(List<Message> listData, Context context, String ownerUid) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listData = listData;
        this.ownerUid = ownerUid;
    }

    /**
     * Must be set before the user taps a row, because every holder calls itemClickCallback without
     * a null check.
     */
    public void setItemClickCallback(MessagesAdapter.OnItemClickListener itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    /**
     * Each method receives the holder's adapter position, which RecyclerView reports as
     * NO_POSITION (-1) while the row is being removed or the data has pending changes.
     */
    public interface OnItemClickListener {
        void onMessageClick(int p);

        void onBodyClick(int p);

        void onMessageLongClick(int p);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type not matched below, including VIEW_TYPE_DATE, falls through to the date
        // layout, so the final else branch must stay last.
        RecyclerView.ViewHolder holder = null;

        if (viewType == VIEW_TYPE_SENT) {
            View view = inflater.inflate(R.layout.send_item, parent, false);
            holder = new TextViewHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED) {
            View view = inflater.inflate(R.layout.receive_item, parent, false);
            holder = new TextViewHolder(view);
        } else if (viewType == VIEW_TYPE_SENT_IMAGE) {
            View view = inflater.inflate(R.layout.send_image_item, parent, false);
            holder = new ImageViewHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED_IMAGE) {
            View view = inflater.inflate(R.layout.receive_image_item, parent, false);
            holder = new ImageViewHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED_GAME) {
            View view = inflater.inflate(R.layout.receive_game_item, parent, false);
            holder = new GameViewHolder(view);
        } else if (viewType == VIEW_TYPE_SENT_GAME) {
            View view = inflater.inflate(R.layout.send_game_item, parent, false);
            holder = new GameViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.date_item, parent, false);
            holder = new DateViewHolder(view);
        }

        return holder;
    }

    /**
     * Owner messages map "text" to SENT, "image" to SENT_IMAGE and every other type to SENT_GAME.
     * Received messages map "text", "image" and "game" to their layouts and anything else to a
     * date row, so only received-side messages can become date rows. For example, a message from
     * ownerUid with type "date" yields VIEW_TYPE_SENT_GAME.
     */
    @Override
    public int getItemViewType(int position) {
        Message m = listData.get(position);
        int viewType = VIEW_TYPE_SENT;
        // getFrom and getType are called without null checks, so every message needs both set.
        if (m.getFrom().equals(ownerUid)) {
            isSender = true;
            if (m.getType().equals("text")) {
                viewType = VIEW_TYPE_SENT;
            } else if (m.getType().equals("image")) {
                viewType = VIEW_TYPE_SENT_IMAGE;
            } else {
                viewType = VIEW_TYPE_SENT_GAME;
            }
        } else {
            isSender = false;
            if (m.getType().equals("text")) {
                viewType = VIEW_TYPE_RECEIVED;
            } else if (m.getType().equals("image")) {
                viewType = VIEW_TYPE_RECEIVED_IMAGE;
            } else if (m.getType().equals("game")) {
                viewType = VIEW_TYPE_RECEIVED_GAME;
            } else {
                viewType = VIEW_TYPE_DATE;
            }
        }
        return viewType;
    }

    /**
     * Dispatches on holder.getItemViewType(), which is the type the holder was created with, so
     * each cast below matches the class onCreateViewHolder chose.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set from this row, since the last getItemViewType call may have been for another one.
        isSender = listData.get(position).getFrom().equals(ownerUid);

        if (holder.getItemViewType() == VIEW_TYPE_SENT || holder.getItemViewType() == VIEW_TYPE_RECEIVED) {

            TextViewHolder vh = (TextViewHolder) holder;
            Message m = listData.get(position);

            vh.time.setText(getDatePretty(m.getTimestamp()));

            if (!m.getBody().contains("http") && !m.getBody().contains("www.")) {
                vh.body.setText(m.getBody());
            } else {
                int color = 0;
                TypedValue typedValue = new TypedValue();
                // The theme's linkTextColor resolves to an int, which is written into the font tag
                // in decimal form.
                context.getTheme().resolveAttribute(R.attr.linkTextColor, typedValue, true);
                color = typedValue.data;
                String[] parts = m.getBody().split(" ");

                // Cleared first because a recycled holder still shows the previous row's text, and
                // append would add to it.
                vh.body.setText("");

                for (int i = 0; i < parts.length; i++) {

                    if (parts[i].contains("http") || parts[i].contains("www.")) {

                        // htmlEncode escapes characters such as < and & in the word, so the word
                        // cannot add markup to the fromHtml input.
                        vh.body.append(Html.fromHtml("<u><font color=" + color + ">&nbsp;" + TextUtils.htmlEncode(parts[i]) + "</font></u>"));
                    } else {
                        vh.body.append(" " + parts[i]);
                    }
                }
            }

            // Later checks override earlier ones. A forwarded message shows a single tick and any
            // other shows a clock; received replaces that with grey double ticks, and read
            // replaces it with blue ones. For example, forwarded false, received true and read
            // false ends on grey double ticks.
            if (isSender) {
                if (m.isForwarded())
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_grey_300_18dp));
                else
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_query_builder_grey_300_18dp));

                if (m.isReceived())
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_all_grey_300_18dp));

                if (m.isRead())
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_all_blue_a700_18dp));

            }

            // Both branches set the background, so a recycled holder never keeps the translucent
            // black selection tint from an earlier row.
            if (m.isSelected()) {
                vh.container.setBackgroundColor(Color.parseColor("#22000000"));
            } else {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
                int color = typedValue.data;
                vh.container.setBackgroundColor(color);
            }

        } else if (holder.getItemViewType() == VIEW_TYPE_SENT_IMAGE || holder.getItemViewType() == VIEW_TYPE_RECEIVED_IMAGE) {
            ImageViewHolder vh = (ImageViewHolder) holder;
            Message m = listData.get(position);
            vh.time.setText(getDatePretty(m.getTimestamp()));

            // Same tick precedence as for text rows.
            if (isSender) {
                if (m.isForwarded())
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_grey_300_18dp));
                else
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_query_builder_grey_300_18dp));

                if (m.isReceived())
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_all_grey_300_18dp));

                if (m.isRead())
                    vh.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_all_blue_a700_18dp));
            }


            // For image messages the body holds a local file path, and the full bitmap is decoded
            // on every bind, on the thread that called onBindViewHolder.
            Uri uri = Uri.fromFile(new File(m.getBody()));
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                vh.bodyImage.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                vh.bodyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_not_found));
            } catch (IOException e) {
                e.printStackTrace();
                vh.bodyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_not_found));
            }
            if (m.isSelected()) {
                vh.container.setBackgroundColor(Color.parseColor("#22000000"));
            } else {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
                int color = typedValue.data;
                vh.container.setBackgroundColor(color);
            }

        } else if (holder.getItemViewType() == VIEW_TYPE_RECEIVED_GAME || holder.getItemViewType() == VIEW_TYPE_SENT_GAME) {
            GameViewHolder vh = (GameViewHolder) holder;
            Message m = listData.get(position);
            // Game bodies are comma-separated. Part 0 names the game, and a part 2 equal to
            // "game_data" marks a status update whose code in part 1 is compared with the
            // Constants values as decimal strings, as in "reflex,<code>,game_data". Other reflex
            // bodies, and bodies for any other game, show the request text worded for the sender
            // or the receiver.
            String[] bodySplit = m.getBody().split(",");
            if (bodySplit[0].equals("reflex")) {
                if (bodySplit[2].equals("game_data")) {
                    if (bodySplit[1].equals(String.valueOf(Constants.game_request_rejected_reflex)))
                        vh.body.setText(context.getString(R.string.game_request_rejected_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_lose_reflex)))
                        vh.body.setText(context.getString(R.string.game_lose_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_win_reflex)))
                        vh.body.setText(context.getString(R.string.game_win_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_request_decline_reflex)))
                        vh.body.setText(context.getString(R.string.game_request_decline_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_request_accepted_reflex)))
                        vh.body.setText(context.getString(R.string.game_request_accepted_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_request_accepted_reflex_sender)))
                        vh.body.setText(context.getString(R.string.game_request_accepted_reflex_sender));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_exit_win_reflex)))
                        vh.body.setText(context.getString(R.string.game_exit_win_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_exit_lose_reflex)))
                        vh.body.setText(context.getString(R.string.game_exit_lose_reflex));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_cancel)))
                        vh.body.setText(context.getString(R.string.game_cancel));
                    else if (bodySplit[1].equals(String.valueOf(Constants.game_room_not_found)))
                        vh.body.setText(context.getString(R.string.game_room_not_found));
                } else if (isSender) {
                    vh.body.setText(context.getString(R.string.game_request_reflex_sender));
                } else
                    vh.body.setText(context.getString(R.string.game_request_reflex_reciver));

            } else if (isSender) {
                vh.body.setText(context.getString(R.string.game_request_reflex_sender));
            } else
                vh.body.setText(context.getString(R.string.game_request_reflex_reciver));
            if (m.isSelected()) {
                vh.container.setBackgroundColor(Color.parseColor("#22000000"));
            } else {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
                int color = typedValue.data;
                vh.container.setBackgroundColor(color);
            }

        } else {
            // Date rows show the body text as it is, with no selection tint or click handling.
            DateViewHolder vh = (DateViewHolder) holder;
            Message m = listData.get(position);
            vh.body.setText(m.getBody());
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Copies list into the existing listData object, so anyone else holding that list sees the
     * change. Passing that same object would empty it, because clear runs before addAll. The
     * RecyclerView is not notified here, so callers must call a notify method afterwards for the
     * rows to redraw.
     */
    public void setListData(ArrayList<Message> list) {
        listData.clear();
        listData.addAll(list);
    }

    /**
     * Formats epoch milliseconds in Joda's locale short-time style in the default time zone,
     * giving hours and minutes only, such as 3:45 PM in a US English locale.
     */
    private String getDatePretty(long date) {
        DateTimeFormatter fmt = DateTimeFormat.shortTime();
        return fmt.print(date);
    }


    /**
     * Holds the views of sent and received text rows. Clicks on the row container and on the body
     * go to separate callbacks.
     */
    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView body;
        private TextView time;
        private ImageView status;
        private LinearLayout container;

        public TextViewHolder(View itemView) {
            super(itemView);
            body = (TextView) itemView.findViewById(R.id.messageItemBody);
            time = (TextView) itemView.findViewById(R.id.messageItemTime);
            status = (ImageView) itemView.findViewById(R.id.messageStatusItem);
            container = (LinearLayout) itemView.findViewById(R.id.message_item);

            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
            body.setOnLongClickListener(this);
            body.setOnClickListener(this);
        }

        /**
         * Dispatches by view id: the container reports onMessageClick and the body reports
         * onBodyClick.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.message_item)
                itemClickCallback.onMessageClick(getAdapterPosition());
            else if (v.getId() == R.id.messageItemBody)
                itemClickCallback.onBodyClick(getAdapterPosition());

        }

        /**
         * Returning false leaves the long press unconsumed, so Android also delivers the ordinary
         * click when the finger lifts, and both callbacks run.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.message_item || v.getId() == R.id.messageItemBody) {
                itemClickCallback.onMessageLongClick(getAdapterPosition());
            }
            return false;
        }
    }

    /**
     * Uses the same click wiring as TextViewHolder, for game rows, which have no time or status
     * views.
     */
    class GameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView body;
        private LinearLayout container;

        public GameViewHolder(View itemView) {
            super(itemView);
            body = (TextView) itemView.findViewById(R.id.messageItemBody);
            container = (LinearLayout) itemView.findViewById(R.id.message_item);

            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
            body.setOnLongClickListener(this);
            body.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.message_item)
                itemClickCallback.onMessageClick(getAdapterPosition());
            else if (v.getId() == R.id.messageItemBody)
                itemClickCallback.onBodyClick(getAdapterPosition());

        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.message_item || v.getId() == R.id.messageItemBody) {
                itemClickCallback.onMessageLongClick(getAdapterPosition());
            }
            return false;
        }
    }

    /**
     * Date rows bind only their text and register no listeners.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {

        private TextView body;

        public DateViewHolder(View itemView) {
            super(itemView);
            body = (TextView) itemView.findViewById(R.id.dateItemBody);
        }
    }

    /**
     * Image rows use the layout ids with the 2 suffix, and the image itself takes the body clicks.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView bodyImage;
        private TextView time;
        private ImageView status;
        private LinearLayout container;

        public ImageViewHolder(View itemView) {
            super(itemView);
            bodyImage = (ImageView) itemView.findViewById(R.id.messageItemBody2);
            time = (TextView) itemView.findViewById(R.id.messageItemTime2);
            status = (ImageView) itemView.findViewById(R.id.messageStatusItem2);
            container = (LinearLayout) itemView.findViewById(R.id.message_item2);

            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
            bodyImage.setOnLongClickListener(this);
            bodyImage.setOnClickListener(this);
        }

        /**
         * Same dispatch as TextViewHolder, keyed on the suffixed ids.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.message_item2)
                itemClickCallback.onMessageClick(getAdapterPosition());
            else if (v.getId() == R.id.messageItemBody2)
                itemClickCallback.onBodyClick(getAdapterPosition());

        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.message_item2 || v.getId() == R.id.messageItemBody2) {
                itemClickCallback.onMessageLongClick(getAdapterPosition());
            }
            return false;
        }
    }
}
