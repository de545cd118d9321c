/*
 * Binds a list of UserItem objects to RecyclerView rows, showing each user's name and a round
 * photo loaded with Glide. The adapter keeps the list it was given and reads from it on every
 * bind. replaceUsers therefore refills that same list in place. Row taps are passed as the adapter
 * position to a listener registered through setOnItemClickListener.
 */
package com.alvifen.messagingapp.users;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.alvifen.messagingapp.R;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter {
    /**
     * The caller's own list instance, not a copy; replaceUsers clears and refills this same
     * object.
     */
    private List<UserItem> users;
    private LayoutInflater inflater;
    private Context context;
    private OnItemClickListener listener;

    public UsersAdapter(List<UserItem> users, Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.users = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }
    public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.users_activity_card_item, parent, false);
        UserViewHolder viewHolder = new UserViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates a UserViewHolder for every view type.
        bindViewHolder((UserViewHolder) holder, position);
    }
    public void bindViewHolder(UserViewHolder holder, int position) {
        UserItem user = users.get(position);
        holder.nameText.setText(user.getName());
        // circleCrop makes the avatar round, and one profile icon stands in while loading, after a
        // failure and for a null model.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .placeholder(R.drawable.ic_profile_circle)
                .error(R.drawable.ic_profile_circle)
                .fallback(R.drawable.ic_profile_circle)
                .priority(Priority.HIGH);
        Log.i("TAG", "onBindViewHolder: "+user.getImagePath());
        // A null path skips Glide and shows the default profile icon directly.
        if (user.getImagePath()!=null) {
            // "invite" is a marker rather than a path: such entries show the add-person icon
            // through the same options.
            if (!user.getImagePath().equals("invite")) {
                Glide
                        .with(context)
                        .load(user.getImagePath())
                        .apply(requestOptions)
                        .into(holder.photoImage);
            } else {
                Glide
                        .with(context)
                        .load(context.getResources().getDrawable(R.drawable.ic_person_add_black_48dp))
                        .apply(requestOptions)
                        .into(holder.photoImage);
            }
        }else {
            holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_profile_circle));
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }


    class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private ImageView photoImage;
        private View container;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.usersActivityName);
            photoImage = itemView.findViewById(R.id.usersActivityImage);
            container = itemView.findViewById(R.id.cont_item_users_activity);
            // Taps reach the listener only through this container view.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.cont_item_users_activity){
                // Gives the row's current adapter position rather than the one it was bound at, so
                // later insertions or removals are reflected.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener=listener;
    }

    /**
     * Receives the tapped row's adapter position, which indexes the same users list.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Copies the items into the existing list instead of swapping references, so every holder of
     * that list sees the new contents; the RecyclerView itself is not notified here.
     */
    public void replaceUsers(ArrayList<UserItem> users) {
        this.users.clear();
        this.users.addAll(users);
    }
}
