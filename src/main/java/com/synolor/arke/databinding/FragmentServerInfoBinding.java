/*
 * Binds the server info layout to typed fields: a scroll view root holding eight text views for
 * codec, current and maximum bandwidth, host, OS version, protocol, and TCP and UDP latency. A
 * caller either uses inflate, which builds R.layout.fragment_server_info and hands the root to
 * bind, or calls bind directly on a view tree it already holds. bind looks up each child by ID in
 * a fixed order and throws on the first one that is absent, so a returned binding has every field
 * set. The object holds no state beyond these final view references.
 */
package com.synolor.arke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synolor.arke.R;

public final class FragmentServerInfoBinding implements ViewBinding {
    /**
     * Root of the inflated tree. bind casts the view it receives to ScrollView, so a layout with a
     * different root type fails there with ClassCastException.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView serverInfoCodec;

    @NonNull
    public final TextView serverInfoCurrentBandwidth;

    @NonNull
    public final TextView serverInfoHost;

    @NonNull
    public final TextView serverInfoMaxBandwidth;

    @NonNull
    public final TextView serverInfoOsVersion;

    @NonNull
    public final TextView serverInfoProtocol;

    @NonNull
    public final TextView serverInfoTcpLatency;

    @NonNull
    public final TextView serverInfoUdpLatency;

    private FragmentServerInfoBinding(@NonNull ScrollView rootView, @NonNull TextView serverInfoCodec,
            @NonNull TextView serverInfoCurrentBandwidth, @NonNull TextView serverInfoHost,
            @NonNull TextView serverInfoMaxBandwidth, @NonNull TextView serverInfoOsVersion,
            @NonNull TextView serverInfoProtocol, @NonNull TextView serverInfoTcpLatency,
            @NonNull TextView serverInfoUdpLatency) {
        this.rootView = rootView;
        this.serverInfoCodec = serverInfoCodec;
        this.serverInfoCurrentBandwidth = serverInfoCurrentBandwidth;
        this.serverInfoHost = serverInfoHost;
        this.serverInfoMaxBandwidth = serverInfoMaxBandwidth;
        this.serverInfoOsVersion = serverInfoOsVersion;
        this.serverInfoProtocol = serverInfoProtocol;
        this.serverInfoTcpLatency = serverInfoTcpLatency;
        this.serverInfoUdpLatency = serverInfoUdpLatency;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentServerInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no layout params from a container and stays
        // detached until the caller adds getRoot() somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentServerInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params suited to
        // that parent while keeping the root detached. Attaching happens below, so both paths end
        // in the same bind call.
        View root = inflater.inflate(R.layout.fragment_server_info, parent, false);
        // parent must be non-null whenever attachToParent is true, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentServerInfoBinding bind(@NonNull View rootView) {
        // id always holds the ID of the lookup in progress, so a break out of the labeled block
        // leaves it naming exactly the view that was missing. For example, if codec and current
        // bandwidth are found but host is not, id is R.id.server_info_host when the block exits.
        int id;
        missingId: {
            id = R.id.server_info_codec;
            // findChildViewById searches beneath rootView and yields null when no view carries
            // this ID. That null is the only signal here that the layout does not match.
            TextView serverInfoCodec = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoCodec == null) {
                break missingId;
            }

            id = R.id.server_info_current_bandwidth;
            TextView serverInfoCurrentBandwidth = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoCurrentBandwidth == null) {
                break missingId;
            }

            id = R.id.server_info_host;
            TextView serverInfoHost = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoHost == null) {
                break missingId;
            }

            id = R.id.server_info_max_bandwidth;
            TextView serverInfoMaxBandwidth = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoMaxBandwidth == null) {
                break missingId;
            }

            id = R.id.server_info_os_version;
            TextView serverInfoOsVersion = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoOsVersion == null) {
                break missingId;
            }

            id = R.id.server_info_protocol;
            TextView serverInfoProtocol = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoProtocol == null) {
                break missingId;
            }

            id = R.id.server_info_tcp_latency;
            TextView serverInfoTcpLatency = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoTcpLatency == null) {
                break missingId;
            }

            id = R.id.server_info_udp_latency;
            TextView serverInfoUdpLatency = ViewBindings.findChildViewById(rootView, id);
            if (serverInfoUdpLatency == null) {
                break missingId;
            }

            // Reached only after all eight lookups succeed. The cast assumes the layout's root is
            // a ScrollView.
            return new FragmentServerInfoBinding((ScrollView) rootView, serverInfoCodec,
                    serverInfoCurrentBandwidth, serverInfoHost, serverInfoMaxBandwidth,
                    serverInfoOsVersion, serverInfoProtocol, serverInfoTcpLatency,
                    serverInfoUdpLatency);
        }
        // getResourceName turns the numeric ID into its readable resource name so the message says
        // which view is absent. If the ID is unknown to these resources, getResourceName itself
        // throws Resources.NotFoundException.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported by throwing rather than by returning a partly filled binding,
        // because every public field is declared @NonNull.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
