/*
 * Builds the about screen from its view binding. It shows the app version read from the package
 * manager and a label string, and it makes the website text open a fixed web address in whatever
 * app handles viewing links.
 */
package com.synolor.arke.app.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.synolor.arke.R
import com.synolor.arke.databinding.FragmentAboutUsBinding
import com.synolor.arke.util.HumlaServiceFragment

class AboutUsFragment : HumlaServiceFragment() {
    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAboutUsBinding.inflate(inflater, container, false)

        // If the fragment has no context, the let yields null and the text reads "vnull".
        binding.version.text = "v${context?.let { context -> context.packageManager.getPackageInfo(context.packageName, 0).versionName }}"
        binding.label.text = this.getString(R.string.arke_smart_app)
        binding.website.apply {
            // Inside apply, context is the TextView's own context, not the fragment's nullable
            // one.
            text = context.getString(R.string.arke_domain)
            setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.vendor-site.example")
                startActivity(intent)
            }
        }

        // The binding is kept in no field, so its views are reachable only within this method.
        return binding.root
    }
}
