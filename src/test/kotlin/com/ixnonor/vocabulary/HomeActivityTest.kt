/*
 * Launches HomeActivity under Robolectric with a given deeplink extra and checks three things:
 * that it is the launcher entry, that its title is the app name, and that it opens a VIEW intent
 * only for a non-empty link.
 */
package com.ixnonor.vocabulary

import android.content.Intent
import android.net.Uri
import com.ixnonor.vocabulary.ui.activities.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * setup() drives the activity through its starting lifecycle, so onCreate has already run by
     * the time the result is checked.
     */
    private fun start(link: String) = Robolectric.buildActivity(
        HomeActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("deeplink", link)
    ).setup().get()

    @Test
    fun launcherOpensHomeActivityWithTheAppName() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        assertEquals("Vocabulary", start("").title)
    }

    @Test
    fun opensANonEmptyDeeplinkOnly() {
        val next = shadowOf(start("https://example.org/w")).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse("https://example.org/w"), next.data)
        // An empty extra fails the isNullOrEmpty check, so no activity is started.
        assertNull(shadowOf(start("")).nextStartedActivity)
    }
}
