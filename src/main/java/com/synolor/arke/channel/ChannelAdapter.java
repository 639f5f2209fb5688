/*
 * Adapts the users of one channel to list rows, each showing the user's name and an icon for their
 * voice state. The count, items and ids are read from mChannel.getUsers() on every call, so the
 * list follows the channel's live user list, and setChannel switches to another channel and
 * triggers a redraw. Rows are inflated once and reused through convertView.
 */
package com.synolor.arke.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.arke.R;

import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IUser;
import se.lublin.humla.model.TalkState;
import se.lublin.humla.model.User;

public class ChannelAdapter extends BaseAdapter {
    private IChannel mChannel;
    private Context mContext;

    public ChannelAdapter(Context context, IChannel channel) {
        mContext = context;
        mChannel = channel;
    }

    @Override
    public int getCount() {
        return mChannel.getUsers().size();
    }

    @Override
    public Object getItem(int i) {
        return mChannel.getUsers().get(i);
    }

    @Override
    public long getItemId(int i) {
        IUser user = mChannel.getUsers().get(i);
        // A null entry gets id -1 instead of throwing.
        return user != null ? user.getUserId():-1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.overlay_user_row, parent, false);
        }

        // The cast assumes the channel's entries are User instances; getItemId's null check is not
        // repeated here.
        User user = (User) getItem(position);

        TextView textView = convertView.findViewById(R.id.user_row_name);
        textView.setText(user.getName());

        ImageView imageView = convertView.findViewById(R.id.user_row_state);
        // Only the first matching state is shown, in this priority: self-deafened, self-muted,
        // server-deafened, server-muted, suppressed, talking, then silent. For example, a user who
        // is both self-muted and talking shows the muted icon.
        if (user.isSelfDeafened()) {
            imageView.setImageResource(R.drawable.outline_circle_deafened);
        } else if (user.isSelfMuted()) {
            imageView.setImageResource(R.drawable.outline_circle_muted);
        } else if (user.isDeafened()) {
            imageView.setImageResource(R.drawable.outline_circle_server_deafened);
        } else if (user.isMuted()) {
            imageView.setImageResource(R.drawable.outline_circle_server_muted);
        } else if (user.isSuppressed()) {
            imageView.setImageResource(R.drawable.outline_circle_suppressed);
        } else if (user.getTalkState() == TalkState.TALKING) {
            imageView.setImageResource(R.drawable.outline_circle_talking_on);
        } else {
            imageView.setImageResource(R.drawable.outline_circle_talking_off);
        }
        return convertView;
    }

    /**
     * notifyDataSetChanged makes the attached list re-query the count and rows from the new
     * channel.
     */
    public void setChannel(IChannel channel) {
        mChannel = channel;
        notifyDataSetChanged();
    }

    public IChannel getChannel() {
        return mChannel;
    }
}
