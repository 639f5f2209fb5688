/*
 * Supplies the rows of a navigation drawer list. generateList fills the adapter with DrawerItem
 * rows chosen partly by Settings flags, and getView inflates one of two layouts depending on
 * whether a row is a DrawerHeader or a DrawerItem. Each row's id is what getItemId reports, so
 * callers identify a clicked row by the HEADER_ and ITEM_ constants. A DrawerDataProvider supplies
 * connection state, which sets the connected-server header's title and whether server-dependent
 * items are enabled.
 */
package com.synolor.arke.app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.arke.R;
import com.synolor.arke.Settings;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.DrawerRow> {

	/**
	 * View type numbers returned by getItemViewType; ListView expects them to run from zero to
	 * getViewTypeCount() minus one, which is why there are two values starting at 0.
	 */
	private static final int HEADER_TYPE = 0;
	private static final int ITEM_TYPE = 1;

	/**
	 * Header and item ids share one number space, so each value must be distinct; getItemWithId
	 * returns the first row whose id matches.
	 */
	public static final int HEADER_CONNECTED_SERVER = 0;
	public static final int HEADER_GENERAL = 9;

	public static final int ITEM_SERVER = 1;
	public static final int ITEM_PINNED_CHANNELS = 2;
	public static final int ITEM_INFO = 3;
	public static final int ITEM_ACCESS_TOKENS = 4;
	public static final int HEADER_SERVERS = 5;
	public static final int ITEM_FAVOURITES = 6;
	public static final int ITEM_PUBLIC = 8;
	public static final int ITEM_SETTINGS = 10;
	public static final int ITEM_LIST = 11;
	public static final int ITEM_CURRENT = 12;
	public static final int ITEM_LOGOUT = 13;
	public static final int ITEM_ABOUT_US = 14;
	public static final int ITEM_MAP = 15;
	public static final int ITEM_MAP_4_SOS = 16;
	public static final int ITEM_USER_LIST = 17;
	public static final int ITEM_PTT_BTN = 20;

	private Context mContext;
	private DrawerDataProvider mProvider;
	
	/**
	 * The layout resource passed to the superclass is 0 because getView inflates its own layouts.
	 */
	public DrawerAdapter(Context _context, DrawerDataProvider _provider) {
		super(_context, 0);
		mContext = _context;
		mProvider = _provider;
		generateList();
	}

	/**
	 * Clears before adding, so it can be called again to rebuild the rows after settings change.
	 * The server list row comes first, the user list and map rows follow only when their Settings
	 * flags are on, and settings, about and logout come last; with only the map enabled the order
	 * is list, map, settings, about, logout.
	 */
	public void generateList() {
		clear();
		add(new DrawerItem(ITEM_LIST, mContext.getString(R.string.drawer_server), R.drawable.icon_list));
		
		if(mContext != null){
			Settings settings = Settings.getInstance(mContext);
			if (settings.isUserListEnabled())
			add(new DrawerItem(ITEM_USER_LIST, mContext.getString(R.string.drawer_user_list), R.drawable.icon_users));
			if (settings.isMapEnabled()){
				add(new DrawerItem(ITEM_MAP, mContext.getString(R.string.drawer_map), R.drawable.icon_map));
			}
		}
		if (mContext != null) {
			add(new DrawerItem(ITEM_SETTINGS, mContext.getString(R.string.drawer_settings), R.drawable.icon_setting));
			add(new DrawerItem(ITEM_ABOUT_US, mContext.getString(R.string.drawer_about), R.drawable.icon_about));
			add(new DrawerItem(ITEM_LOGOUT, mContext.getString(R.string.drawer_logout), R.drawable.icon_logout));
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// A recycled convertView is reused without re-inflating; because getViewTypeCount reports
		// two types, ListView hands back a view of the same type as the row.
		if(convertView == null) {
			if(viewType == HEADER_TYPE) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_drawer_header, parent, false);
			} else if(viewType == ITEM_TYPE) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_drawer_item, parent, false);
			}
		}
		
		if(viewType == HEADER_TYPE) {
			DrawerHeader header = (DrawerHeader) getItem(position);
			TextView titleView = (TextView) convertView.findViewById(R.id.drawer_header_title);
			int rowId = (int) getItemId(position);
			// Only the HEADER_CONNECTED_SERVER header changes its text: it shows the provider's
			// server name while connected and its stored title otherwise.
			if (rowId != HEADER_CONNECTED_SERVER) {
				titleView.setText(header.title);
			} else if (mProvider.isConnected()) {
				titleView.setText(mProvider.getConnectedServerName());
			} else {
				titleView.setText(header.title);
			}

		} else if(viewType == ITEM_TYPE) {
			DrawerItem item = (DrawerItem) getItem(position);
			TextView titleView = (TextView) convertView.findViewById(R.id.drawer_item_title);
			ImageView iconView = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
			
			titleView.setText(item.title);
			iconView.setImageResource(item.icon);
			
			// Colorize items based on disabled status
			int textColor = titleView.getCurrentTextColor() & 0x00ffffff;
			// The alpha byte is stripped first and then set to full for enabled rows or 0x55 for
			// disabled ones, so a recycled view that was already dimmed does not dim further; for
			// example 0xff336699 becomes 0xff336699 when enabled and 0x55336699 when disabled.
			textColor = isEnabled(position) ? textColor | 0xff000000 : textColor | 0x55000000;
			titleView.setTextColor(textColor);
			// MULTIPLY tints the icon with the same dimmed or full colour as the text.
			iconView.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
		}
		
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}
	
	/**
	 * Linear scan over the current rows; returns null when no row has the id.
	 */
	public DrawerRow getItemWithId(int id) {
		for(int i = 0; i < getCount(); i++) {
			DrawerRow row = getItem(i);
			if(row.id == id)
				return row;
		}
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are never enabled, so they are not clickable. The four server-dependent items
		// follow the provider's connection state, and every other item is always enabled.
		if(getItemViewType(position) == ITEM_TYPE) {
			int id = (int) getItemId(position);
			
			if(id == ITEM_SERVER || id == ITEM_PINNED_CHANNELS || id == ITEM_INFO || id == ITEM_ACCESS_TOKENS)
				return mProvider.isConnected();
			else
				return true;
		}
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		if(item instanceof DrawerHeader) {
			return HEADER_TYPE;
		} else if(item instanceof DrawerItem) {
			return ITEM_TYPE;
		}
		return ITEM_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * The private constructor means rows can only be created through the nested DrawerHeader and
	 * DrawerItem subclasses.
	 */
	public static class DrawerRow {
		public int id;
		public String title;
		
		private DrawerRow(int id, String title) {
			this.id = id;
			this.title = title;
		}
	}
	
	public static class DrawerHeader extends DrawerRow {
		public DrawerHeader(int id, String title) {
			super(id, title);
		}
	}
	
	public static class DrawerItem extends DrawerRow {
		int icon;
		
		public DrawerItem(int id, String title, int icon) {
			super(id, title);
			this.icon = icon;
		}
	}
	
	/**
	 * Queried on each bind and enable check, so answers should reflect the current connection.
	 */
	public interface DrawerDataProvider {
		boolean isConnected();
		String getConnectedServerName();
	}
}
