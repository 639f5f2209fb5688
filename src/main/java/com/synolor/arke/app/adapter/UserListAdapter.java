/*
 * Shows a flat RecyclerView list of configured team users, taken from preferences, and marks each
 * as online when a matching user exists in the current server session. updateChannels walks the
 * root channels (pinned ones, or channel 0) into a list of Node objects that holds users of access
 * or temporary subchannels, then sortList orders the configured users from those nodes and
 * notifies the view. Configured accounts are matched to session users by comparing
 * UserData.getAccount with LauUtil's real username of the session user's name. A row's long press
 * and its status icon both forward the UserData and the matching IUser, or null, to
 * OnUserClickListener. As a UserMenu listener it also writes local mute and ignore flags to the
 * database on a background thread.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.synolor.arke.R;
import com.synolor.arke.app.bean.AccessChannel;
import com.synolor.arke.app.bean.UserData;
import com.synolor.arke.app.utils.LauUtil;
import com.synolor.arke.app.utils.PrefsManager;
import com.synolor.arke.channel.OnChannelClickListener;
import com.synolor.arke.channel.UserMenu;
import com.synolor.arke.db.MumlaDatabase;
import com.synolor.arke.drawable.CircleDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import se.lublin.humla.HumlaService;
import se.lublin.humla.IHumlaService;
import se.lublin.humla.IHumlaSession;
import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IUser;
import se.lublin.humla.model.Server;
import se.lublin.humla.model.TalkState;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UserMenu.IUserLocalStateListener {

    private Context mContext;
    private IHumlaService mService;

    private MumlaDatabase mDatabase;
    private OnUserClickListener mUserClickListener;
    private OnChannelClickListener mChannelClickListener;

    /**
     * The rows actually displayed; rebuilt by sortList, and null until sortList has run at least
     * once.
     */
    private List<UserData> mTeamUsers;
    /**
     * User nodes gathered by updateChannels; read for online lookups, sorting and position
     * lookups, never displayed directly.
     */
    private List<Node> mNodes;
    private PrefsManager mPrefsManager;
    /**
     * Channel ids that updateChannels starts its walk from.
     */
    private List<Integer> mRootChannels;
    private final FragmentManager mFragmentManager;
    private HashMap<Integer, Boolean> mExpandedChannels;
    private boolean mShowChannelUserCount;
    private IChannel mFilterChannel;

    private String TAG = "UserListAdapter";
    private AccessChannel mAccessChannel;

    /**
     * High bits that tag Node ids so channel and user ids cannot collide: user session 7 gives
     * 0x2_00000007, while channel 7 gives 0x1_00000007.
     */
    public static final long USER_ID_MASK = 0x00000002_00000000L;
    public static final long CHANNEL_ID_MASK = 0x00000001_00000000L;


    /**
     * Requires a non-null service, since the pinned-channel lookup and updateChannels both call
     * it. Stable ids are switched on, so getItemId must return the same id for the same user
     * across updates.
     */
    public UserListAdapter(Context context, IHumlaService service, MumlaDatabase database, FragmentManager fragmentManager, boolean showPinnedChannels, boolean showChannelUserCount, IChannel filterChannel) throws RemoteException {
        setHasStableIds(true);

        mContext = context;
        mService = service;
        mDatabase = database;
        mFragmentManager = fragmentManager;
        mShowChannelUserCount = showChannelUserCount;
        mFilterChannel = filterChannel;

        mPrefsManager = new PrefsManager(mContext);

        mRootChannels = new ArrayList<>();

        if (showPinnedChannels)
            mRootChannels = mDatabase.getPinnedChannels(mService.getTargetServer().getId());
        else
            mRootChannels.add(0);

        mNodes = new LinkedList<>();
        mExpandedChannels = new HashMap<>();
        updateChannels();
    }

    public void setFilterChannel(IChannel channel) {
        mFilterChannel = channel;
    }
    /**
     * Reloads the access channel JSON from preferences on every call; a null result leaves
     * isChannelAccess matching no channels.
     */
    private void getAccessChannels() {
        String access_channels = mPrefsManager.getAccessChannels();
        mAccessChannel = new Gson().fromJson(access_channels, AccessChannel.class);
    }

    /**
     * When disconnected, the rows are the configured users in their stored order. When connected
     * with a filter channel, each configured user is kept only if their first matching user node
     * sits in that channel; others come first and the session's own user goes last. Without a
     * filter, the session's own account is skipped, and online users precede offline ones, each
     * group in configured order. For example, config [A, B, C] with self B and only C online gives
     * [C, A].
     */
    private void sortList() {
        if (mTeamUsers != null) {
            mTeamUsers.clear();
        }
        // A null data list from preferences is treated as no configured users.
        List<UserData> datas = mPrefsManager.getUserConfList().getData();
        if (datas == null) {
            datas = new ArrayList<>();
        }
        List<UserData> userData = new ArrayList<>(datas);
        if (mService != null && mService.isConnected()) {
            userData.clear();
            List<UserData> onlineUsers = new ArrayList<>();
            List<UserData> offlineUsers = new ArrayList<>();
            if (mFilterChannel != null) {
                for (UserData user : datas) {
                    for (Node userNode : mNodes) {
                        if (userNode.isUser() && LauUtil.INSTANCE.getRealUsername(userNode.getUser().getName()).equals(user.getAccount())) {
                            if (userNode.getParent() != null && userNode.getParent().getChannel() != null && userNode.getParent().getChannel().getId() == mFilterChannel.getId()) {
                                if (LauUtil.INSTANCE.getRealUsername(mService.HumlaSession().getSessionUser().getName()).equals(user.getAccount())) {
                                    offlineUsers.add(user);
                                } else {
                                    onlineUsers.add(user);
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                for (UserData user : datas) {
                    if (!LauUtil.INSTANCE.getRealUsername(mService.HumlaSession().getSessionUser().getName()).equals(user.getAccount())) {
                        offlineUsers.add(user);
                        for (Node userNode : mNodes) {
                            if (userNode.isUser() && LauUtil.INSTANCE.getRealUsername(userNode.getUser().getName()).equals(user.getAccount())) {
                                onlineUsers.add(user);
                                offlineUsers.remove(user);
                                break;
                            }
                        }
                    }
                }
            }
            userData.addAll(onlineUsers);
            userData.addAll(offlineUsers);
        }
        mTeamUsers = userData;

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // create a new view
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view type is itself a layout resource id (see getItemViewType), so it is inflated
        // directly.
        View v = inflater.inflate(i, viewGroup, false);

        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int pos) {
        // Online rows are bold on a light background with the lit call icon; offline rows use
        // normal weight, a gray background and the gray icon.
        if (!mTeamUsers.isEmpty()) {
            final UserListAdapter.UserViewHolder userViewHolder = (UserListAdapter.UserViewHolder) viewHolder;
            UserData data = mTeamUsers.get(pos);
            userViewHolder.mUserName.setText(data.getDisplay_name());
            userViewHolder.mUserName.setTextColor(Color.WHITE);
            // Online state is looked up in mNodes, so it reflects the last updateChannels call
            // rather than live session events.
            final IUser iUser = isOnline(data.getAccount());
            if (iUser != null) {
                userViewHolder.mUserName.setTypeface(null, Typeface.BOLD);
                userViewHolder.mUserHolder.setBackgroundColor(Color.parseColor("#E2E1AB"));
                userViewHolder.mUserStatus.setImageResource(R.drawable.icon_call_light);
            } else {
                userViewHolder.mUserName.setTypeface(null, Typeface.NORMAL);
                userViewHolder.mUserHolder.setBackgroundColor(Color.GRAY);
                userViewHolder.mUserStatus.setImageResource(R.drawable.icon_call_gray);
            }
            // Both listeners capture data and iUser from this bind; they pass the IUser when
            // online and null otherwise, and the long press consumes the event by returning true.
            userViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mUserClickListener != null) {

                        if (iUser != null) {
                            mUserClickListener.onUserClick(data, iUser);
                        } else {
                            mUserClickListener.onUserClick(data, null);
                        }
                    }
                    return true;
                }
            });

            userViewHolder.mUserStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mUserClickListener != null) {
                        if (iUser != null) {
                            mUserClickListener.onUserClick(data, iUser);
                        } else {
                            mUserClickListener.onUserClick(data, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the first user node whose real username equals the account, or null when none
     * matches.
     */
    private IUser isOnline(String userAccount) {
        for (Node node : mNodes) {
            if (node.isUser() && LauUtil.INSTANCE.getRealUsername(node.getUser().getName()).equals(userAccount))
                return node.getUser();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if(mTeamUsers == null) return 0;
        return mTeamUsers.size();
    }

    /**
     * Ids come from parsing the user's user_id as an int, so a non-numeric value makes
     * Integer.parseInt throw; a missing user_id or missing list gives NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if(mTeamUsers == null) {
            return RecyclerView.NO_ID;
        }
        if(mTeamUsers.get(position).getUser_id() != null) {
            return Integer.parseInt(mTeamUsers.get(position).getUser_id());
        } else
            return RecyclerView.NO_ID;
    }

    /**
     * Access channels are reloaded before the walk so constructNodes sees the current preferences.
     * When disconnected it returns early, leaving the previous nodes and rows untouched. An
     * IllegalStateException during the walk is logged, and sortList still runs on whatever nodes
     * were collected.
     */
    public void updateChannels() {
        getAccessChannels();

        if (!mService.isConnected())
            return;
        IHumlaSession session = mService.HumlaSession();

        mNodes.clear();

        try {
            for (int cid : mRootChannels) {
                IChannel channel = session.getChannel(cid);
                if (channel != null) {
                    constructNodes(null, channel, 0, mNodes);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "ChannelListAdapter, exception in updateChannels: " + e);
        }
        sortList();
    }

    public void animateUserStateUpdate(IUser user, RecyclerView listView) {
        // Looks the holder up by the masked session id and returns when no holder with that id is
        // currently laid out.
        UserViewHolder holder = (UserViewHolder) listView.findViewHolderForItemId(USER_ID_MASK | user.getSession());
        if (holder == null)
            return;

        Drawable talkStateDrawable = getTalkStateDrawable(user);
    }

    /**
     * Chooses an outline by precedence: self-deafened, server-deafened, self-muted, server-muted,
     * suppressed, then talking (including shouting and whispering). Otherwise the user's texture
     * is cropped into a CircleDrawable when it decodes to a bitmap, and the talking-off outline is
     * used when there is no texture or it cannot be decoded.
     */
    private Drawable getTalkStateDrawable(IUser user) {
        Resources res = mContext.getResources();
        if (user.isSelfDeafened())
            return res.getDrawable(R.drawable.outline_circle_deafened);
        else if (user.isDeafened())
            return res.getDrawable(R.drawable.outline_circle_server_deafened);
        else if (user.isSelfMuted())
            return res.getDrawable(R.drawable.outline_circle_muted);
        else if (user.isMuted())
            return res.getDrawable(R.drawable.outline_circle_server_muted);
        else if (user.isSuppressed())
            return res.getDrawable(R.drawable.outline_circle_suppressed);
        else if (user.getTalkState() == TalkState.TALKING || user.getTalkState() == TalkState.SHOUTING || user.getTalkState() == TalkState.WHISPERING)
            return res.getDrawable(R.drawable.outline_circle_talking_on);
        else {
            if (user.getTexture() != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(user.getTexture(), 0, user.getTexture().length);
                if (bm != null) {
                    return new CircleDrawable(mContext.getResources(), bm);
                }
            }
            return res.getDrawable(R.drawable.outline_circle_talking_off);
        }
    }

    /**
     * Returns the index within mNodes of the user node with that masked session id, or -1 when
     * none matches; a RemoteException from a node is printed and the scan continues.
     */
    public int getUserPosition(int userId) {
        long inUserId = USER_ID_MASK | userId;
        for (int i=0;i<mNodes.size();i++) {
            Node node = mNodes.get(i);

            try {
                if (node.getId() == inUserId)
                    return i;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Same scan as getUserPosition, but matching a channel id tagged with CHANNEL_ID_MASK.
     */
    public int getChannelPosition(int channelId) {
        long inChannelId = CHANNEL_ID_MASK | channelId;
        for (int i=0;i<mNodes.size();i++) {
            Node node = mNodes.get(i);

            try {
                if (node.getId() == inChannelId)
                    return i;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        mUserClickListener = listener;
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        mChannelClickListener = listener;
    }

    public void setShowChannelUserCount(boolean showChannelUserCount) {
        mShowChannelUserCount = showChannelUserCount;
        // Refreshes all bound rows so they pick up the new setting.
        notifyDataSetChanged();
    }

    /**
     * The root at depth 0 adds nothing itself; each direct subchannel at depth 1 adds its non-null
     * users when it is an access channel or temporary, and maxDepth stops any walk below that. The
     * channel node is never added to output but is the users' parent, which sortList uses for the
     * filter check. For example, root with children Ops (access), Tmp (temporary) and Other yields
     * the users of Ops and Tmp only.
     */
    private void constructNodes(Node parent, IChannel channel, int depth, List<Node> output) {
        Node node = new Node(parent, depth, channel);
        final int maxDepth = 1; // max channel recursion depth.
        if (depth != 0) {
            boolean isAccessChannel = isChannelAccess(channel, node);
            if (isAccessChannel) {
                for (IUser user : channel.getUsers()) {
                    if(user == null) continue;
                    output.add(new Node(node, depth, user));
                }
            }

            if (channel.isTemporary()) {
                for (IUser user : channel.getUsers()) {
                    if(user == null) continue;
                    output.add(new Node(node, depth, user));
                }
            }
        }

        if (depth < maxDepth) {
            for (IChannel child : channel.getSubchannels()) {
                constructNodes(node, child, depth + 1, output);
            }
        }
    }

    /**
     * Matches by exact channel name, and the first matching entry wins. As a side effect, it
     * stores that entry's alias on the node, falling back to the channel name when the alias is
     * null or empty.
     */
    private boolean isChannelAccess(IChannel channel, Node node) {
        if (mAccessChannel == null)
            return false;
        else {
            if (mAccessChannel.getData() != null) {
                for (AccessChannel.Data data : mAccessChannel.getData()) {
                    if (channel.getName().equals(data.getChannelName())) {
                        String alias = data.getChannelAlias();
                        if (alias == null || alias.equals("")) {
                            alias = data.getChannelName();
                        }
                        node.setChannelAlias(alias);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setService(IHumlaService mService) {
        this.mService = mService;
        // Rows are rebuilt only when the new service reports CONNECTED; otherwise the current rows
        // stay as they are.
        if (mService.getConnectionState() == HumlaService.ConnectionState.CONNECTED) {
            updateChannels();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is one row type, and its value doubles as the layout inflated by
        // onCreateViewHolder.
        return R.layout.channel_user_row_v2;
    }

    /**
     * Holds either a channel or a user, which is what isChannel and isUser test; a user node's
     * parent is the node of the channel it was found in.
     */
    private static class Node {
        private IChannel mChannel;
        private IUser mUser;
        private Node mParent;
        private boolean mExpanded;
        private int mDepth;
        private String mChannelAlias;

        public Node(Node parent, int depth, IChannel channel) {
            mParent = parent;
            mChannel = channel;
            mDepth = depth;
            // Channel nodes start expanded, while user nodes keep the default false.
            mExpanded = true;
            mChannelAlias = "";
        }

        public Node(Node parent, int depth, IUser user) {
            mParent = parent;
            mUser = user;
            mDepth = depth;
        }

        public boolean isChannel() {
            return mChannel != null;
        }

        public boolean isUser() {
            return mUser != null;
        }

        public Node getParent() {
            return mParent;
        }

        public IChannel getChannel() {
            return mChannel;
        }

        public String getChannelAlias() {
            return mChannelAlias;
        }

        public void setChannelAlias(String alias) {
            mChannelAlias = alias;
        }

        public IUser getUser() {
            return mUser;
        }

        /**
         * Returns the masked channel or user id, or null for a node holding neither.
         */
        public Long getId() throws RemoteException {
            if (isChannel())
                return CHANNEL_ID_MASK | mChannel.getId();
            else if (isUser())
                return USER_ID_MASK | mUser.getSession();
            else
                return null;
        }

        public int getDepth() {
            return mDepth;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
        }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView mUserName;

        public ImageView mUserStatus;
        public FrameLayout mUserHolder;

        public UserViewHolder(View itemView) {
            super(itemView);
            mUserHolder = itemView.findViewById(R.id.user_row_title);
            mUserName = itemView.findViewById(R.id.user_row_name);
            mUserStatus = itemView.findViewById(R.id.user_row_status);
        }
    }

    public interface OnUserClickListener {
        void onUserClick(UserData data, IUser user);
    }

    /**
     * Rows are redrawn first. Then, only for registered users (user id 0 or above) on a saved
     * server, a background thread adds or removes the local mute and ignore entries so the stored
     * state matches the user's current flags.
     */
    @Override
    public void onLocalUserStateUpdated(final IUser user) {
        notifyDataSetChanged();
        final Server server = mService.getTargetServer();
        if (user.getUserId() >= 0 && server.isSaved()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (user.isLocalMuted())
                        mDatabase.addLocalMutedUser(server.getId(), user.getUserId());
                    else
                        mDatabase.removeLocalMutedUser(server.getId(), user.getUserId());
                    
                    if (user.isLocalIgnored())
                        mDatabase.addLocalIgnoredUser(server.getId(), user.getUserId());
                    else
                        mDatabase.removeLocalIgnoredUser(server.getId(), user.getUserId());
                }
            }).start();
        }
    }
}
