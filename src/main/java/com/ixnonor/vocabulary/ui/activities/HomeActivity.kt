package com.ixnonor.vocabulary.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class HomeActivity : Activity() {

    // The app's start, and where a notification leads: a non-empty deeplink is opened.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deeplink = intent.getStringExtra("deeplink")
        if (!deeplink.isNullOrEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)))
        }
    }
}
