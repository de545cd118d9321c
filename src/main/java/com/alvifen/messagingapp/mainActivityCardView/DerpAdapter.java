/*
 * Binds chat-list rows from a list of ListItem shared with the caller. Each bind fills the name, a
 * preview of the last message, a relative time, the partner's photo, a delivery tick and an unread
 * badge. A tap goes from the holder's container view to the ItemClickListener with the row's
 * position. Every bind sets each view one way or the other (visible or gone, one drawable or
 * another), so a recycled holder never keeps the previous row's state.
 */
package com.alvifen.messagingapp.mainActivityCardView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvifen.messagingapp.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the chat list, one row per partner. The tick is shown only when the last message
 * was sent by ownerId.
 */
public class DerpAdapter extends RecyclerView.Adapter<DerpAdapter.DerpHolder> {

    /**
     * This is the same list object passed to the constructor; setListData changes it in place
     * rather than replacing it.
     */
    private List<ListItem> listData;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Compared with each row's sender to decide whether the tick shows, so it must not be null.
     */
    private String ownerId;
    private ItemClickListener itemClickCallback;

    public DerpAdapter(List<ListItem> listData, Context context, String ownerId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listData = listData;
        this.ownerId = ownerId;
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Must be set before the first tap, since the holders call it without a null check.
     */
    public void setItemClickCallback(ItemClickListener itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    @Override
    public DerpHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView adds the view itself while the parent's layout
        // params still apply.
        View view = inflater.inflate(R.layout.main_activity_card_item, parent, false);
        return new DerpHolder(view);
    }

    @Override
    public void onBindViewHolder(DerpHolder holder, int position) {
        ListItem item = listData.get(position);

        holder.name.setText(item.getName());

        // Image and game messages show the same words as their notifications instead of their
        // body.
        if ("image".equals(item.getType())) {
            holder.lastMessage.setText(context.getString(R.string.photo));
        } else if ("game".equals(item.getType())) {
            holder.lastMessage.setText(context.getString(R.string.game));
        } else {
            // Any other type, including null, shows the stored body text.
            holder.lastMessage.setText(item.getLastMessage());
        }

        // The time is recomputed against the current day on every bind.
        holder.time.setText(getDatePretty(item.getTimeStamp()));

        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .placeholder(R.drawable.ic_profile_circle)
                .error(R.drawable.ic_profile_circle)
                .fallback(R.drawable.ic_profile_circle)
                .priority(Priority.HIGH);
        // A null path makes Glide show the fallback, the default profile icon. Going through Glide
        // in both cases also cancels a load still pending for the row this holder showed before.
        Glide
                .with(context)
                .load(item.getImagePath())
                .apply(requestOptions)
                .into(holder.photo);

        // As in MessagesAdapter, later checks override earlier ones: read, then received, then
        // forwarded, then pending.
        if (ownerId.equals(item.getFrom())) {
            holder.status.setVisibility(View.VISIBLE);
            // Example: with forwarded and received set but not read, the clock is replaced by a
            // grey tick, then by the grey double tick, which stays.
            if (item.isForwarded())
                holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_grey_300_18dp));
            else
                holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_query_builder_grey_300_18dp));

            if (item.isReceived())
                holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_all_grey_300_18dp));

            if (item.isRead())
                holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_all_blue_a700_18dp));
        } else {
            // GONE for rows whose last message came from the partner; this also clears a tick left
            // by a recycled holder.
            holder.status.setVisibility(View.GONE);
        }

        // Zero, the default for a row with no unread messages, hides the badge.
        if (item.getCount() > 0) {
            holder.count.setText(String.valueOf(item.getCount()));
            holder.count.setVisibility(View.VISIBLE);
        } else {
            holder.count.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Replaces the contents of the list given to the constructor, so the caller's list changes
     * too. If the same instance is passed, clear() empties it first and nothing is added. The
     * caller must notify the adapter afterwards.
     */
    public void setListData(ArrayList<ListItem> list) {
        listData.clear();
        listData.addAll(list);
    }

    /**
     * The value is epoch milliseconds. Today gives a short time, yesterday the word for it, and
     * any other day a short date, in the default locale and zone.
     */
    private String getDatePretty(long date) {
        // Worked example at 15:00: a timestamp at 09:30 today falls inside today and prints as a
        // short time such as 9:30 AM. A timestamp at 23:59 yesterday prints the yesterday string.
        // Anything earlier, or later than today, prints a short date.
        DateTime startOfToday = DateTime.now().withTimeAtStartOfDay();
        // An Interval includes its start and excludes its end, and Days.ONE follows the calendar
        // day, so midnight belongs to the day it starts.
        Interval today = new Interval(startOfToday, Days.ONE);
        Interval yesterday = new Interval(startOfToday.minusDays(1), Days.ONE);

        if (today.contains(date)) {
            return DateTimeFormat.shortTime().print(date);
        } else if (yesterday.contains(date)) {
            return context.getString(R.string.yesterday);
        } else {
            return DateTimeFormat.shortDate().print(date);
        }
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    class DerpHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView photo;
        private TextView name;
        private TextView lastMessage;
        private TextView time;
        private ImageView status;
        private TextView count;
        private View container;

        public DerpHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.mainActivityImage);
            name = (TextView) itemView.findViewById(R.id.mainActivityName);
            lastMessage = (TextView) itemView.findViewById(R.id.mainActivityLastMessage);
            time = (TextView) itemView.findViewById(R.id.mainActivityTime);
            status = (ImageView) itemView.findViewById(R.id.mainActivityStatus);
            count = (TextView) itemView.findViewById(R.id.mainActivityCount);
            container = itemView.findViewById(R.id.cont_item_main_activity);
            // Only the container view is given the listener, and onClick still checks its id.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cont_item_main_activity) {
                // The position indexes the list MainActivity shares with this adapter.
                itemClickCallback.onItemClick(getAdapterPosition());
            }
        }
    }
}
