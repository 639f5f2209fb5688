/*
 * Binds the main screen layout, whose root is a DrawerLayout, to typed fields. The inflate
 * overloads build the layout and hand its root to bind. bind checks each required child in a fixed
 * order and either returns a populated instance or throws a NullPointerException naming the first
 * id it could not find. The drawer itself is not searched for: the root is cast and used both as
 * rootView and as drawerLayout.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class ActivityMainBinding
        implements ViewBinding
{

    /**
     * Typed as DrawerLayout because bind casts the root; getRoot returns this same object.
     */
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final TextView channelLabel;

    @NonNull
    public final FrameLayout contentFrame;

    /**
     * Holds the root, not a separate child, so changes made through either field affect one view.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final TextView errMsg;

    @NonNull
    public final ListView leftDrawer;

    @NonNull
    public final LinearLayout pushToTalkView;

    @NonNull
    public final ImageView pushtotalk;

    @NonNull
    public final ImageView sosIcon;

    @NonNull
    public final LinearLayout sosLayout;

    @NonNull
    public final TextView sosTips;

    @NonNull
    public final TextView speakerName;

    @NonNull
    public final TextView userName;

    private ActivityMainBinding(
            @NonNull DrawerLayout rootView,
            @NonNull TextView channelLabel,
            @NonNull FrameLayout contentFrame,
            @NonNull DrawerLayout drawerLayout,
            @NonNull TextView errMsg,
            @NonNull ListView leftDrawer,
            @NonNull LinearLayout pushToTalkView,
            @NonNull ImageView pushtotalk,
            @NonNull ImageView sosIcon,
            @NonNull LinearLayout sosLayout,
            @NonNull TextView sosTips,
            @NonNull TextView speakerName,
            @NonNull TextView userName)
    {
        this.rootView = rootView;
        this.channelLabel = channelLabel;
        this.contentFrame = contentFrame;
        this.drawerLayout = drawerLayout;
        this.errMsg = errMsg;
        this.leftDrawer = leftDrawer;
        this.pushToTalkView = pushToTalkView;
        this.pushtotalk = pushtotalk;
        this.sosIcon = sosIcon;
        this.sosLayout = sosLayout;
        this.sosTips = sosTips;
        this.speakerName = speakerName;
        this.userName = userName;
    }

    /**
     * Narrows the ViewBinding return type to DrawerLayout so callers can use drawer methods
     * without a cast.
     */
    @Override
    @NonNull
    public DrawerLayout getRoot()
    {
        return rootView;
    }

    /**
     * Convenience overload with no parent; the returned root is detached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * Requires a non-null parent whenever attachToParent is true, because addView is called on it.
     */
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent)
    {
        // attachToRoot is false even with a parent, so the return value stays the layout root,
        // which bind needs; the parent still guides layout params during inflation.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent)
        {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookup order decides which id an error reports when several views are absent: with both
     * err_msg and user_name missing, the checks stop at err_msg and never reach user_name.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView)
    {
        // Look up each required child view; the first missing one is reported by its id.
        int id;
        missingId:
        {
            id = R.id.channel_label;
            TextView channelLabel = ViewBindings.findChildViewById(rootView, id);
            if (channelLabel == null)
            {
                break missingId;
            }

            id = R.id.content_frame;
            FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
            if (contentFrame == null)
            {
                break missingId;
            }

            // The cast throws ClassCastException if the inflated root is not a DrawerLayout,
            // before any later lookup runs.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.err_msg;
            TextView errMsg = ViewBindings.findChildViewById(rootView, id);
            if (errMsg == null)
            {
                break missingId;
            }

            id = R.id.left_drawer;
            ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
            if (leftDrawer == null)
            {
                break missingId;
            }

            id = R.id.pushToTalkView;
            LinearLayout pushToTalkView = ViewBindings.findChildViewById(rootView, id);
            if (pushToTalkView == null)
            {
                break missingId;
            }

            id = R.id.pushtotalk;
            ImageView pushtotalk = ViewBindings.findChildViewById(rootView, id);
            if (pushtotalk == null)
            {
                break missingId;
            }

            id = R.id.sos_icon;
            ImageView sosIcon = ViewBindings.findChildViewById(rootView, id);
            if (sosIcon == null)
            {
                break missingId;
            }

            id = R.id.sos_layout;
            LinearLayout sosLayout = ViewBindings.findChildViewById(rootView, id);
            if (sosLayout == null)
            {
                break missingId;
            }

            id = R.id.sos_tips;
            TextView sosTips = ViewBindings.findChildViewById(rootView, id);
            if (sosTips == null)
            {
                break missingId;
            }

            id = R.id.speaker_name;
            TextView speakerName = ViewBindings.findChildViewById(rootView, id);
            if (speakerName == null)
            {
                break missingId;
            }

            id = R.id.user_name;
            TextView userName = ViewBindings.findChildViewById(rootView, id);
            if (userName == null)
            {
                break missingId;
            }

            // The root is cast a second time for the rootView parameter; it is the same object
            // passed as drawerLayout.
            return new ActivityMainBinding((DrawerLayout) rootView, channelLabel, contentFrame,
                    drawerLayout, errMsg, leftDrawer, pushToTalkView, pushtotalk, sosIcon,
                    sosLayout, sosTips, speakerName, userName);
        }
        // Only reachable after a break, when id still holds the id that was just searched and not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
