/*
 * Shows team members as rows marked online or offline. A member is online when a user node in a
 * separate node list has the same account name. setData supplies both lists and refreshes every
 * row. Each bind looks the member's account up in the nodes, styles the row, and wires a long
 * press and a status-icon tap to the registered OnUserClickListener. Item ids come from the
 * members' numeric user ids, and two lookups find the positions of user or channel nodes by
 * tagging an id with a high bit.
 */
package com.synolor.arke.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolor.arke.R;
import com.synolor.arke.app.bean.UserData;
import com.synolor.arke.app.utils.LauUtil;
import com.synolor.arke.drawable.CircleDrawable;

import java.util.List;

import se.lublin.humla.model.IUser;
import se.lublin.humla.model.TalkState;

public class UserListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String TAG = "UserListAdapter";
    private Context mContext;
    private List<UserData> mTeamUsers;
    private List<ChannelListAdapter.Node> mNodes;
    /**
     * Bit 32 (0x100000000) marks a channel id. getChannelPosition ORs it onto the channel id
     * before comparing, so channel 7 is searched as 0x100000007.
     */
    public static final long CHANNEL_ID_MASK = 0x100000000l;
    /**
     * Bit 33 marks a user id the same way: user 5 is searched as 0x200000005, which keeps it apart
     * from channel 5 at 0x100000005.
     */
    public static final long USER_ID_MASK = 0x200000000l;

    public UserListAdapter2(Context context) {
        // Stable ids make RecyclerView call getItemId, which takes each row's id from the member's
        // user_id.
        setHasStableIds(true);
        this.mContext = context;
    }

    /**
     * Both lists are stored as given, not copied, and each bind reads them directly.
     */
    public void setData(List<UserData> users, List<ChannelListAdapter.Node> nodes) {
        this.mTeamUsers = users;
        this.mNodes = nodes;
        // Redraws every row, since no finer change information is kept.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // viewType is the layout resource id returned by getItemViewType, so it is inflated as is.
        View view = layoutInflater.inflate(viewType, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An empty member list binds nothing; getItemCount already reports zero rows in that case.
        if (mTeamUsers.isEmpty())return;

        IUser user;
        UserData userData = mTeamUsers.get(position);
        UserViewHolder userViewHolder = (UserViewHolder) holder;
        userViewHolder.mUserName.setText(userData.getDisplay_name());
        userViewHolder.mUserName.setTextColor(Color.WHITE);

        // This is null when no user node matches the account. Both listeners below capture the
        // same value, so their handler receives null for offline members.
        user = isOnline(userData.getAccount());
        if (user!=null){
            userViewHolder.mUserName.setTypeface(null, Typeface.BOLD);
            userViewHolder.mUserHolder.setBackgroundColor(Color.parseColor("#E2E1AB"));//Light Color
            userViewHolder.mUserStatus.setImageResource(R.drawable.icon_call_light);
        }else{
            userViewHolder.mUserName.setTypeface(null, Typeface.NORMAL);
            userViewHolder.mUserHolder.setBackgroundColor(Color.GRAY);//Gray Color
            userViewHolder.mUserStatus.setImageResource(R.drawable.icon_call_gray);
        }

        // The long press is consumed (returns true) whether or not a listener is set. The listener
        // field is read at event time, so a listener registered after binding still fires.
        userViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mUserClickListener != null) {
                    mUserClickListener.onUserClick(userData, user);
                }
                return true;
            }
        });
        userViewHolder.mUserStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserClickListener != null) {
                    mUserClickListener.onUserClick(userData, user);
                }
            }
        });
    }

    /**
     * Scans the nodes in list order, skipping channel nodes. It returns the first user node whose
     * name, after LauUtil's getRealUsername, exactly equals the account, or null if there is none.
     */
    private IUser isOnline(String account){
        for (ChannelListAdapter.Node node: mNodes){
            if (node.isUser()) {
                String username = node.getUser().getName();
                username = LauUtil.INSTANCE.getRealUsername(username);
                if (username.equals(account)){
                    return node.getUser();
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (mTeamUsers == null) {
            return 0;
        }
        return mTeamUsers.size();
    }

    @Override
    public long getItemId(int position) {
        if (mTeamUsers == null) {
            return -1;
        }
        // user_id is parsed as decimal text, so "42" gives id 42. A null user_id or a missing
        // member list gives -1.
        if (mTeamUsers.get(position).getUser_id()!=null) {
            return Integer.parseInt(mTeamUsers.get(position).getUser_id());
        }
        return -1;
    }

    /**
     * Picks a status ring in fixed priority: self-deafened, server-deafened, self-muted,
     * server-muted, suppressed, then talking (including shouting and whispering). Otherwise a
     * texture that decodes to a bitmap is shown as a round CircleDrawable avatar.
     */
    private Drawable getTalkStateDrawable(IUser user) {
        Resources resources = mContext.getResources();

        if (user.isSelfDeafened()) {
            return resources.getDrawable(R.drawable.outline_circle_deafened);
        } else if (user.isDeafened()) {
            return resources.getDrawable(R.drawable.outline_circle_server_deafened);
        } else if (user.isSelfMuted()) {
            return resources.getDrawable(R.drawable.outline_circle_muted);
        } else if (user.isMuted()) {
            return resources.getDrawable(R.drawable.outline_circle_server_muted);
        } else if (user.isSuppressed()) {
            return resources.getDrawable(R.drawable.outline_circle_suppressed);
        } else {
            if (user.getTalkState() == TalkState.TALKING || user.getTalkState() == TalkState.SHOUTING || user.getTalkState() == TalkState.WHISPERING) {
                return resources.getDrawable(R.drawable.outline_circle_talking_on);
            } else if (user.getTexture() != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(user.getTexture(), 0,
                        user.getTexture().length);
                if (bitmap != null) {
                    return new CircleDrawable(mContext.getResources(), bitmap);
                }
            }
        }

        // Reached when the user is not talking and the texture is null or does not decode, since
        // decodeByteArray returns null for data it cannot read.
        return resources.getDrawable(R.drawable.outline_circle_talking_off);
    }

    /**
     * Returns an index into the node list, not the member list, or -1 when no node has the tagged
     * id.
     */
    public int getUserPosition(int userId) {
        long tmpId = userId|USER_ID_MASK;
        for (int i = 0; i < mNodes.size(); i++) {
            ChannelListAdapter.Node node = mNodes.get(i);
            try {
                if (node.getId() == tmpId) {
                    return i;
                }
            } catch (RemoteException e) {
                // A RemoteException from getId is printed, and the scan moves on to the next node.
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int getChannelPosition(int channelId) {
        // Same search as getUserPosition, but with the channel bit set instead of the user bit.
        long tmpId = channelId|CHANNEL_ID_MASK;
        for (int i = 0; i < mNodes.size(); i++) {
            ChannelListAdapter.Node node = mNodes.get(i);
            try {
                if (node.getId() == tmpId) {
                    return i;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mUserHolder;
        public TextView mUserName;
        public ImageView mUserStatus;

        /**
         * Looks up the row's three views once per holder, so each bind can reuse them.
         */
        public UserViewHolder(View itemView) {
            super(itemView);
            mUserHolder = (FrameLayout) itemView.findViewById(R.id.user_row_title);
            mUserName = (TextView) itemView.findViewById(R.id.user_row_name);
            mUserStatus = (ImageView) itemView.findViewById(R.id.user_row_status);
        }
    }

    private OnUserClickListener mUserClickListener;
    public void setOnUserClickListener(OnUserClickListener listener){
        this.mUserClickListener = listener;
    }

    /**
     * Every row uses one layout, and its resource id doubles as the view type that
     * onCreateViewHolder inflates.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.channel_user_row_v2;
    }

    /**
     * Receives the member and its matched IUser, which is null when the member is offline.
     */
    public interface OnUserClickListener{
        void onUserClick(UserData userBean, IUser user);
    }
}
