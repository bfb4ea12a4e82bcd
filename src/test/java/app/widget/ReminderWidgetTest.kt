/*
 * Robolectric tests of the reminder widget and its API client. The widget test binds widget id 1
 * to ReminderWidgetReceiver, then for each token stores it, broadcasts an update and polls the
 * rendered views until describe matches, before checking text colors and the click into
 * MainActivity; the API test checks that unreachable requests give null data.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.allViews
import androidx.startup.InitializationProvider
import com.lh.receptacle.online.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import widgetstate.PREFERENCES
import java.util.concurrent.TimeUnit.MILLISECONDS

/** The start: the widget run as the home screen and the system do. */
@RunWith(RobolectricTestRunner::class)
class ReminderWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun showsTheStoredTokensReminderAndOpensMainActivity() {
        // Runs the androidx.startup initializers first, as an app start would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        manager.addBoundWidget(1, AppWidgetProviderInfo().apply { provider = ComponentName(app, ReminderWidgetReceiver::class.java) })
        // Recreates views on each update so getViewFor shows only the latest layout.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        update(null, "off 5时\t4分\t20秒 0 1")
        val texts = update("alice", "off 1时\t2分\t5秒 4 5").filterIsInstance<TextView>()
        // Skips the first text and checks the next four colors in order; the literals exceed the
        // Int range, hence toInt.
        assertEquals(listOf(0xFFFF0000, 0xFFFF9800, 0xFFFF9800, 0xFF4CAF50).map { it.toInt() }, texts.drop(1).map { it.currentTextColor })
        update("bob", "on 2时\t3分\t4秒 2 3").first { it.hasOnClickListeners() }.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun aFailedRequestGivesNullData() = runBlocking {
        with(ReminderApi) {
            val url = baseUrl
            baseUrl = "http://localhost:0" // nothing listens there
            // get catches the connection failure, so each call returns null data.
            assertEquals(listOf(null, null, null), listOf(queryTasksByReminderId("a").data, readTaskResult("a").data, checkIsDone("a").data))
            baseUrl = url
        }
    }

    /** Stores the token, updates the widget and runs it until it shows [expected]. */
    private fun update(token: String?, expected: String): List<View> {
        // commit writes synchronously, before the broadcast is handled; a null token removes the
        // key.
        app.getSharedPreferences(PREFERENCES, 0).edit().putString("token", token).commit()
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app, ReminderWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        val end = System.currentTimeMillis() + 60_000
        var views = emptyList<View>()
        while (describe(views) != expected && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS)
            // Measures and lays out at 600 by 500 so text heights are real for describe; no view
            // yet gives an empty list.
            views = manager.getViewFor(1)?.apply { measure(EXACTLY or 600, EXACTLY or 500); layout(0, 0, 600, 500) }?.allViews?.toList().orEmpty()
        }
        assertEquals(expected, describe(views))
        return views
    }

    private fun describe(views: List<View>): String? {
        // Null while there is no single ListView, so update keeps polling.
        val list = views.filterIsInstance<ListView>().singleOrNull() ?: return null
        val on = views.any { it is ImageView && shadowOf(it.drawable).createdFromResId == android.R.drawable.checkbox_on_background }
        // For example "off 1时\t2分\t5秒 4 5" means checkbox off, that first text, 4 list items and 5
        // texts with height.
        return "${if (on) "on" else "off"} ${views.filterIsInstance<TextView>()[0].text} ${list.count} ${views.count { it is TextView && it.height > 0 }}"
    }
}
