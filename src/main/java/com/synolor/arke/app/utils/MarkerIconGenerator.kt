/*
 * Renders map marker bitmaps from one layout that is inflated once in the constructor. Every
 * makeIcon call writes its title and a type-specific drawable into that same shared view, then
 * draws the view into a new bitmap. A later call therefore changes the view but leaves bitmaps
 * already returned untouched.
 */
package com.synolor.arke.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.synolor.arke.R

class MarkerIconGenerator(val context: Context) {

    enum class IconType {
        Self,
        Other,
        Gray,
        Sos
    }

    private var contentView: View
    private var markerText: TextView
    private var markerIcon: ImageView

    init {
        // Inflated with no parent, so layout params come only from the layout file itself.
        contentView = LayoutInflater.from(context).inflate(R.layout.map_marker, null)
        markerText = contentView.findViewById(R.id.marker_text)
        markerIcon = contentView.findViewById(R.id.marker_icon)
    }


    fun makeIcon(title: String = "", type: IconType = IconType.Other): Bitmap {
        markerText.text = title
        markerIcon.setImageResource(when(type){
            IconType.Self -> R.drawable.icon_location_red
            IconType.Other -> R.drawable.icon_location_green
            IconType.Gray -> R.drawable.icon_location_gray
            IconType.Sos -> R.drawable.icon_location_sos
        })
        return contentView.toBitmap()
    }

}
