/*
 * Builds a flat list of channel rows from the Humla session and shows them in a RecyclerView. Each
 * channel row can expand to show an embedded list of team users, fed by a single shared
 * UserListAdapter2. updateChannels starts at the root channel IDs (pinned ones, or only channel 0)
 * and calls constructNodes one level down. It keeps only channels named in the access list, which
 * is parsed from JSON stored in PrefsManager, and gathers their users into a separate user-node
 * list. Clicking a channel row or its toggle calls sortList, which rebuilds the team-user list
 * from the stored user configuration and ranks it against those user nodes. Expansion state is
 * kept in a map keyed by channel ID, so it survives rebuilds. Local mute and ignore changes are
 * written to the database on a background thread.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.lublin.humla.HumlaService;
import se.lublin.humla.IHumlaService;
import se.lublin.humla.IHumlaSession;
import se.lublin.humla.model.IChannel;
import se.lublin.humla.model.IUser;
import se.lublin.humla.model.Server;
import se.lublin.humla.model.TalkState;

/**
 * Adapter for the channel list; each channel row embeds its own list of team users.
 *
 */
public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements UserMenu.IUserLocalStateListener {

    /**
     * A node that stores a reference to a channel or a user. Used for the channel/user tree
     * hierarchy.
     *
     */
    public static class Node {
        /**
         * Enclosing channel node; null for a depth-0 root. For a user node it is the channel node
         * whose users produced it, and sortList reads it to find which channel a user is in.
         */
        private Node mParent;
        private IChannel mChannel;
        private IUser mUser;
        /**
         * Text shown in the row. Channel nodes start with an empty alias, and isChannelAccess sets
         * it only when the channel matches an access entry. User nodes leave it null.
         */
        private String mChannelAlias;
        private int mDepth;
        private boolean mExpanded;

        public Node(Node parent, int depth, IChannel channel) {
            mParent = parent;
            mChannel = channel;
            mDepth = depth;
            mExpanded = false;
            mChannelAlias = "";
        }

        /**
         * User nodes take their channel's depth and keep mExpanded false.
         */
        public Node(Node parent, int depth, IUser user) {
            mParent = parent;
            mUser = user;
            mDepth = depth;
        }

        /**
         * Given the constructors, a node holds either a channel or a user. A node built with a
         * null reference reports neither.
         */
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

        public void setChannelAlias(String channelAlias) {
            this.mChannelAlias = channelAlias;
        }

        public IUser getUser() {
            return mUser;
        }

        /**
         * Sets a tag bit above the channel ID or user session, so channel and user IDs stay
         * distinct as RecyclerView stable IDs. For example, channel 5 gives 0x100000005 and
         * session 5 gives 0x200000005. A node with neither returns null.
         */
        public Long getId() throws RemoteException {
            if (isChannel()) {
                return CHANNEL_ID_MASK | (long) mChannel.getId();
            } else if (isUser()) {
                return USER_ID_MASK | (long) mUser.getSession();
            }
            return null;
        }

        public int getDepth() {
            return mDepth;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public void setExpanded(boolean isExpanded) {
            mExpanded = isExpanded;
        }

    }

    private String TAG = "ChannelListAdapter";

    /**
     * Bits 32 and 33 lie above the 32 bits that hold a non-negative int ID, so the low half
     * carries the ID and the high half the kind.
     */
    public static final long CHANNEL_ID_MASK = 0x100000000L;
    public static final long USER_ID_MASK = 0x200000000L;

    private Context mContext;
    private IHumlaService mService;
    private MumlaDatabase mDatabase;
    /**
     * Rows shown by the adapter. constructNodes appends only channel nodes that pass
     * isChannelAccess to this list.
     */
    private List<Node> mNodes;
    /**
     * User nodes from accessible and temporary channels. sortList matches stored accounts against
     * this list, and it is handed to the embedded user adapter.
     */
    private List<Node> mUserNodes;
    private final FragmentManager mFragmentManager;

    private boolean mShowChannelUserCount;

    private UserListAdapter2 mUserListAdapter;
    private PrefsManager mPrefsManager;

    /**
     * Data for the embedded user list. sortList replaces the list object on each call instead of
     * adding to it.
     */
    private List<UserData> mTeamUsers;
    /**
     * Channel ID mapped to expanded flag. constructNodes reads it to restore expansion after a
     * rebuild, and a channel-row click sets every entry to false.
     */
    private HashMap<Integer, Boolean> mExpandedChannels;
    private UserListAdapter2.OnUserClickListener mUserClickListener;
    private OnChannelClickListener mChannelClickListener;

    /**
     * Starting channel IDs: the server's pinned channels from the database, or only 0.
     */
    private List<Integer> mRootChannels;
    private AccessChannel mAccessChannel;
    /**
     * Last channel passed to sortList. It selects which branch of the ranking runs.
     */
    IChannel mFilterChannel;

    /**
     * Order matters here. The access list and the node lists and map must exist before
     * updateChannels, because constructNodes reads all of them. Stable IDs come from getItemId.
     */
    public ChannelListAdapter(Context context,
                              IHumlaService service,
                              MumlaDatabase database,
                              final FragmentManager fragmentManager,
                              boolean showPinnedChannels,
                              boolean showChannelUserCount) throws RemoteException {
        setHasStableIds(true);
        mContext = context;
        mService = service;
        mDatabase = database;
        mFragmentManager = fragmentManager;
        mShowChannelUserCount = showChannelUserCount;
        mPrefsManager = new PrefsManager(mContext);

        getAccessChannels();

        mRootChannels = new ArrayList<>();
        if (showPinnedChannels) {
            // An empty pinned list leaves no roots, so no rows are built.
            mRootChannels = mDatabase.getPinnedChannels(mService.getTargetServer().getId());
        } else {
            mRootChannels.add(0);
        }

        mUserListAdapter = new UserListAdapter2(mContext);
        mNodes = new LinkedList<>();
        mUserNodes = new LinkedList<>();
        mExpandedChannels = new HashMap<>();
        updateChannels();
        mTeamUsers = new ArrayList<>();
    }

    /**
     * Parses the stored JSON into mAccessChannel. When parsing yields null, isChannelAccess
     * rejects every channel and no rows appear.
     */
    public void getAccessChannels() {
        String data = mPrefsManager.getAccessChannels();
        Gson gson = new Gson();
        mAccessChannel = gson.fromJson(data, AccessChannel.class);
    }

    /**
     * Re-reads preferences on each call, so the caller sees the latest stored access list.
     */
    public AccessChannel getAccessChannelObj() {
        getAccessChannels();
        return mAccessChannel;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type is the layout resource ID returned by getItemViewType, so it can be
        // inflated directly. An unknown type returns null.
        View view = ((LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(i, viewGroup, false);
        if (i == R.layout.channel_row_v2) {
            return new ChannelViewHolder(view);
        } else if (i == R.layout.channel_user_row_v2) {
            return new UserListAdapter.UserViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        Node node = mNodes.get(i);

        if (node.isChannel()) {
            final IChannel channel = node.getChannel();
            // Stored current-channel name, compared below with the channel's server name rather
            // than its alias.
            String curChannel = mPrefsManager.getCurrentChannel();

            ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
            // A row click clears only the remembered expansion map. Nodes already built keep their
            // flag until updateChannels reads the map again. It then rebuilds the team list for
            // this channel and notifies the listener. Without a listener the click does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChannelClickListener != null) {
                        if (!mExpandedChannels.isEmpty()) {
                            for (Map.Entry<Integer, Boolean> entry : mExpandedChannels.entrySet()) {
                                entry.setValue(false);
                            }
                        }
                        sortList(channel);
                        mChannelClickListener.onChannelClick(channel);
                    }
                }
            });


            // The toggle is enabled only when something lies below the channel: subchannels or a
            // non-zero subchannel user count.
            final boolean hasSubchannels = (channel.getSubchannels().size() > 0)
                    || (channel.getSubchannelUserCount() > 0);

            holder.mChannelUserRecyclerView
                    .setVisibility(node.isExpanded() ? View.VISIBLE : View.GONE);
            holder.mChannelExpandToggle.setImageResource(
                    node.isExpanded() ? R.drawable.ic_action_expanded
                            : R.drawable.ic_action_collapsed);
            // The toggle reranks users for this channel and flips the node's flag. It updates
            // visibility and icon in place, then records the new flag so the next rebuild keeps
            // it.
            holder.mChannelExpandToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortList(channel);
                    node.setExpanded(!node.isExpanded());
                    holder.mChannelUserRecyclerView
                            .setVisibility(node.isExpanded() ? View.VISIBLE : View.GONE);
                    holder.mChannelExpandToggle.setImageResource(
                            node.isExpanded() ? R.drawable.ic_action_expanded
                                    : R.drawable.ic_action_collapsed);
                    mExpandedChannels.put(channel.getId(), node.isExpanded());
                }
            });
            holder.mChannelExpandToggle.setEnabled(hasSubchannels);
            holder.mChannelName.setText(node.getChannelAlias());

            // The channel the session is in is shown bold, or bold-italic if it has links. A
            // channel whose links contain the session channel also gains italic. For example, a
            // linked channel that is not the session channel gets NORMAL | ITALIC, which is
            // italic.
            int channelStyle = Typeface.NORMAL;
            if (mService != null && mService.isConnected()) {
                IHumlaSession session = mService.HumlaSession();
                IChannel sesChannel = null;
                // getSessionChannel can throw IllegalStateException. The exception is logged and
                // the style stays normal.
                try {
                    sesChannel = session.getSessionChannel();
                } catch (IllegalStateException e) {
                    Log.d(TAG, "ChannelListAdapter, exception in onBindViewHolder: " + e);
                }
                if (sesChannel != null) {
                    if (channel.equals(sesChannel)) {
                        channelStyle = channel.getLinks().size() > 0 ? Typeface.BOLD_ITALIC : Typeface.BOLD;
                    }
                    if (channel.getLinks().contains(sesChannel)) {
                        channelStyle |= Typeface.ITALIC;
                    }
                }
            }

            holder.mChannelName.setTypeface(null, channelStyle);

            if (mShowChannelUserCount) {
                holder.mChannelUserCount.setVisibility(View.VISIBLE);
                int userCount = channel.getSubchannelUserCount();
                // Formats the channel's subchannel user count into the row's label.
                holder.mChannelUserCount.setText(String.format("使用者：%d", userCount));
            } else {
                holder.mChannelUserCount.setVisibility(View.GONE);
            }

            // The list is attached only once the team list has entries. One adapter instance is
            // shared by every channel row, so each expanded row shows the same users.
            if (!mTeamUsers.isEmpty()) {
                mUserListAdapter.setOnUserClickListener(mUserClickListener);
                holder.mChannelUserRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                holder.mChannelUserRecyclerView.setAdapter(mUserListAdapter);
                mUserListAdapter.setData(mTeamUsers, mUserNodes);
            }

            // The current channel gets a fixed highlight color and the only visible expand toggle.
            // Every other row is gray with the toggle hidden.
            if (node.mChannel.getName().equals(curChannel)) {
                holder.mChannelHolder.setBackgroundColor(Color.parseColor("#E2E1AB"));
                holder.mChannelExpandToggle.setVisibility(View.VISIBLE);
            } else {
                holder.mChannelHolder.setBackgroundColor(Color.GRAY);
                holder.mChannelExpandToggle.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Ranks configured team users against the user nodes and stores the result as mTeamUsers, then
     * rebinds every row.
     */
    private void sortList(IChannel channel) {
        mFilterChannel = channel;

        if (mTeamUsers != null) {
            // The previous list object is emptied before it is replaced, and UserListAdapter2, which
            // still holds it, is told. It receives the new one on the next bind.
            mTeamUsers.clear();
            mUserListAdapter.notifyDataSetChanged();
        }

        // A null configured list is treated as empty. When not connected, the team list is a copy
        // of the configured list in stored order.
        List<UserData> confList = mPrefsManager.getUserConfList().getData();
        if (confList == null) {
            confList = new ArrayList<>();
        }
        List<UserData> tmpUsers = new ArrayList<>(confList);

        if (mService != null && mService.isConnected()) {
            tmpUsers.clear();

            List<UserData> userInChannel = new ArrayList<>();
            List<UserData> userOthers = new ArrayList<>();

            if (mFilterChannel != null) {
                // For each configured user, the first user node with a matching real username
                // decides the outcome, and break stops the search there. If that node's channel is
                // the filter channel, the own account goes to the later group and others to the
                // front. Users matched elsewhere or not matched at all are left out. Example:
                // config [a, b, me], with a and me in the filter channel and b elsewhere, gives
                // [a, me].
                for (UserData user : confList) {
                    for (Node userNode : mUserNodes) {
                        if (userNode.isUser()) {
                            String lauUserName = LauUtil.INSTANCE.getRealUsername(userNode.getUser().getName());
                            if (lauUserName.equals(user.getAccount())) {
                                if (userNode.getParent() != null && userNode.getParent()
                                        .getChannel() != null && userNode.getParent()
                                        .getChannel().getId() == mFilterChannel.getId()) {
                                    if (LauUtil.INSTANCE.getRealUsername(mService.HumlaSession()
                                            .getSessionUser().getName())
                                            .equals(user.getAccount())) {
                                        userOthers.add(user);
                                    } else {
                                        userInChannel.add(user);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                // With no filter channel, the own account is skipped. Other accounts found in any
                // user node move to the front and the rest follow, each group in configured order.
                // Example: config [a, b, c] with only c found gives [c, a, b].
                for (UserData user : confList) {
                    if (!LauUtil.INSTANCE.getRealUsername(mService.HumlaSession()
                            .getSessionUser().getName())
                            .equals(user.getAccount())) {
                        userOthers.add(user);
                        for (Node userNode : mUserNodes) {
                            if (userNode.isUser()) {
                                String lauUserName = LauUtil.INSTANCE.getRealUsername(userNode.getUser().getName());
                                if (lauUserName.equals(user.getAccount())) {
                                    userInChannel.add(user);
                                    userOthers.remove(user);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            tmpUsers.addAll(userInChannel);
            tmpUsers.addAll(userOthers);
        }
        // The new list reaches the shared user adapter on the next channel bind with a non-empty
        // list.
        mTeamUsers = tmpUsers;
        notifyDataSetChanged();
    }

    /**
     * Linear scan of mNodes for a user node whose real username equals the given account. Returns
     * its IUser, or null when none matches.
     */
    private IUser isOnline(String user) {
        for (Node userNode : mNodes) {
            if (userNode.isUser()) {
                String lauUserName = LauUtil.INSTANCE.getRealUsername(userNode.getUser().getName());
                if (lauUserName.equals(user)) {
                    return userNode.getUser();
                }
            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mNodes.size();
    }

    @Override
    public int getItemViewType(int i) {
        // The view type doubles as the layout resource ID. A node with neither channel nor user
        // gets 0.
        Node node = mNodes.get(i);
        if (node.isChannel()) {
            return R.layout.channel_row_v2;
        } else if (node.isUser()) {
            return R.layout.channel_user_row_v2;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Stable ID from Node.getId. A RemoteException yields -1.
        try {
            return mNodes.get(position).getId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Rebuilds the channel tree from the server, keeping only channels the user has access to.
     */
    public void updateChannels() {
        // When not connected the existing rows are left untouched.
        if (!mService.isConnected()) {
            return;
        }
        Log.e(TAG, "updateChannels: ChannelListAdapter");

        // Refreshes the access list so the rebuild filters against the newest stored access.
        getAccessChannels();

        IHumlaSession session = mService.HumlaSession();
        // Copy of the nodes before the rebuild; not used further
        ArrayList<Node> oldNodes = new ArrayList<>(mNodes);
        mNodes.clear();
        mUserNodes.clear();

        try {
            for (Integer channelId : mRootChannels) {
                // Root IDs the session doesn't know are skipped.
                IChannel root = session.getChannel(channelId);
                if (root != null) {
                    constructNodes(null, root, 0, mNodes, mUserNodes);
                }
            }

            // The nodes are ordered by channel position alone, not by parent, so subchannels of
            // several pinned roots are interleaved. The comparator only ranks channel pairs and
            // treats every other pair, and channels of equal position, as equal.
            Collections.sort(mNodes, new Comparator<Node>() {
                @Override
                public int compare(Node lhs, Node rhs) {
                    if (lhs.isChannel() && rhs.isChannel()) {
                        return Integer.compare(lhs.getChannel().getPosition(), rhs.getChannel().getPosition());
                    }
                    return 0;
                }
            });
        } catch (IllegalStateException e) {
            // If the session throws midway, the lists keep whatever had been appended before the
            // exception.
            Log.e(TAG, "ChannelListAdapter, exception in updateChannels: " + e);
        }
    }

    public void animateUserStateUpdate(IUser user, RecyclerView recyclerView) {
        user.getSession();
    }

    /**
     * Chooses the first match in this order: self-deafened, server-deafened, self-muted,
     * server-muted, suppressed, then talking, shouting or whispering. Otherwise it uses the avatar
     * texture cropped into a circle. A missing or undecodable texture falls back to the idle
     * outline.
     */
    private Drawable getTalkStateDrawable(IUser user) {
        Resources res = mContext.getResources();
        if (user.isSelfDeafened()) {
            return res.getDrawable(R.drawable.outline_circle_deafened);
        } else if (user.isDeafened()) {
            return res.getDrawable(R.drawable.outline_circle_server_deafened);
        } else if (user.isSelfMuted()) {
            return res.getDrawable(R.drawable.outline_circle_muted);
        } else if (user.isMuted()) {
            return res.getDrawable(R.drawable.outline_circle_server_muted);
        } else if (user.isSuppressed()) {
            return res.getDrawable(R.drawable.outline_circle_suppressed);
        } else if (user.getTalkState() == TalkState.TALKING
                || user.getTalkState() == TalkState.SHOUTING
                || user.getTalkState() == TalkState.WHISPERING) {
            return res.getDrawable(R.drawable.outline_circle_talking_on);
        } else if (user.getTexture() != null) {
            Bitmap avatar = BitmapFactory
                    .decodeByteArray(user.getTexture(), 0, user.getTexture().length);
            if (avatar != null) {
                return new CircleDrawable(mContext.getResources(), avatar);
            }
        }
        return res.getDrawable(R.drawable.outline_circle_talking_off);
    }

    /**
     * Returns the position of the user with the given session ID in the channel tree.
     *
     * @param session the session ID of the user
     * @return the position of the user in the channel tree
     */
    public int getUserPosition(int session) {
        // Rebuilds the same tagged ID as Node.getId and scans the rows in order. A node that
        // throws is skipped, and -1 means not found.
        long uid = USER_ID_MASK | (long) session;
        for (int i = 0; i < mNodes.size(); i++) {
            Node node = mNodes.get(i);
            try {
                if (node.getId() == uid) {
                    return i;
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns the position of the channel with the given channel ID in the channel tree.
     *
     * @param channelId the channel ID of the channel
     * @return the position of the channel in the channel tree
     */
    public int getChannelPosition(int channelId) {
        // Same scan with the channel tag; for example, channel 3 is looked up as 0x100000003.
        long cid = CHANNEL_ID_MASK | (long) channelId;
        for (int i = 0; i < mNodes.size(); i++) {
            Node node = mNodes.get(i);
            try {
                if (node.getId() == cid) {
                    return i;
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Sets the listener to invoke when the user clicks on a user.
     *
     * @param listener the listener to set
     */
    public void setOnUserClickListener(UserListAdapter2.OnUserClickListener listener) {
        // The listener is passed to the shared user adapter at the next channel bind that has team
        // users.
        mUserClickListener = listener;
    }

    public void setOnChannelClickListener(OnChannelClickListener listener) {
        mChannelClickListener = listener;
    }

    /**
     * Sets whether user counts for each channel should be displayed.
     *
     * @param show whether to show the counts or not
     */
    public void setShowChannelUserCount(boolean show) {
        // Rebinds every row so the count label is shown or hidden.
        mShowChannelUserCount = show;
        notifyDataSetChanged();
    }

    /**
     * Recursively constructs a list of {@code Node} objects linking to a root channel and its
     * direct subchannels.
     *
     * @param parent         the parent node
     * @param root           the root channel
     * @param depth          the depth of the node in the tree
     * @param outNodes       the list of nodes for channels to be appended to
     * @param outUserNodes   the list of nodes for users to be appended to
     */
    private void constructNodes(Node parent, IChannel root, int depth,
                                List<Node> outNodes, List<Node> outUserNodes)  {
        // The depth-0 root never becomes a row; only its direct subchannels at depth 1 are tested.
        // An accessible channel adds its row and its users. An inaccessible temporary channel adds
        // only its users, whose parent is a node that isn't in the row list.
        Node rootNode = new Node(parent, depth, root);
        if (depth != 0) {
            if (isChannelAccess(root, rootNode)) {
                outNodes.add(rootNode);
                // Null entries in the channel's user list are skipped.
                for (IUser user : root.getUsers()) {
                    if (user == null) {
                        continue;
                    }
                    Node userNode = new Node(rootNode, depth, user);
                    outUserNodes.add(userNode);
                }
            } else if (root.isTemporary()) {
                // Users in temporary channels are listed even if the channel is not accessible.
                for (IUser user : root.getUsers()) {
                    if (user == null) {
                        continue;
                    }

                    outUserNodes
                            .add(new Node(rootNode, depth, user));
                }
            }
        }

        // Restores the remembered expansion flag; a channel missing from the map starts collapsed.
        Boolean isExpanded = mExpandedChannels.get(root.getId());
        if (isExpanded != null && isExpanded) {
            rootNode.setExpanded(true);
        } else {
            rootNode.setExpanded(false);
        }

        // Recursion runs only from depth 0, so the tree never goes deeper than one level of
        // subchannels.
        if (depth < 1) {
            for (IChannel channel : root.getSubchannels()) {
                constructNodes(rootNode, channel, depth + 1, outNodes, outUserNodes);
            }
        }
    }

    /**
     * Matches the channel's server name against each access entry. On the first match it sets the
     * alias, using the channel name when the alias is null or empty. A null access object or null
     * data list grants nothing.
     */
    private boolean isChannelAccess(IChannel channel, Node chNode){
        if (mAccessChannel == null) {
            return false;
        }
        if (mAccessChannel.getData() != null) {
            for (AccessChannel.Data data : mAccessChannel.getData()) {
                if (channel.getName().equals(data.getChannelName())) {
                    String chAlias = data.getChannelAlias();
                    chNode.setChannelAlias((chAlias == null || chAlias.equals(""))
                            ? data.getChannelName() : chAlias);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The new service triggers a rebuild only when it is already connected; otherwise the rows
     * stay as they are.
     */
    public void setService(IHumlaService s) {
        mService = s;
        if (mService.getConnectionState() == HumlaService.ConnectionState.CONNECTED) {
            updateChannels();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onLocalUserStateUpdated(IUser user) {
        // Rows are rebound first. Then, only for a registered user (ID 0 or above) on a saved
        // server, the local mute and ignore flags are each added to or removed from the database
        // on a new thread, off the calling thread.
        notifyDataSetChanged();
        final Server server = mService.getTargetServer();
        if (user.getUserId() >= 0 && server.isSaved()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (user.isLocalMuted()) {
                        mDatabase.addLocalMutedUser(server.getId(), user.getUserId());
                    } else {
                        mDatabase.removeLocalMutedUser(server.getId(), user.getUserId());
                    }
                    if (user.isLocalIgnored()) {
                        mDatabase.addLocalIgnoredUser(server.getId(), user.getUserId());
                    } else {
                        mDatabase.removeLocalIgnoredUser(server.getId(), user.getUserId());
                    }
                }
            }).start();
        }
    }

    /**
     * ViewHolder for a channel row.
     *
     */
    private static class ChannelViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views looked up once per inflated row. The title strip carries the current-channel
         * color, and the embedded user list is shown only while the node is expanded.
         */
        public LinearLayout mChannelHolder;
        public ImageView mChannelExpandToggle;
        public TextView mChannelName;
        public TextView mChannelUserCount;
        public RecyclerView mChannelUserRecyclerView;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);

            mChannelHolder = itemView.findViewById(R.id.channel_row_title);
            mChannelExpandToggle = itemView.findViewById(R.id.channel_row_expand);
            mChannelName = itemView.findViewById(R.id.channel_row_name);
            mChannelUserCount = itemView.findViewById(R.id.channel_row_count);
            mChannelUserRecyclerView = itemView.findViewById(R.id.channelUsers);
        }
    }
}
