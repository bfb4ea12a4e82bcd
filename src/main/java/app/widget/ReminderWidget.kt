/*
 * Renders an app widget with Glance that reads a stored token from the widget's state, fetches a
 * task list, a time text and a done flag for that token, and draws them. provideGlance passes the
 * current state to showReminder, which holds three remembered values, fills them from ReminderApi
 * inside a LaunchedEffect keyed on the token, and lays out a check icon, a title and a lazy list
 * of task levels. Tapping anywhere on the widget opens MainActivity.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.lh.receptacle.online.MainActivity

import widgetstate.WidgetState
import widgetstate.WidgetStateDefinition

class ReminderWidget : GlanceAppWidget() {

    /**
     * The state definition decides what currentState returns below, so showReminder reads the
     * token from its preferences.
     */
    override val stateDefinition: GlanceStateDefinition<*> = WidgetStateDefinition()

    /**
     * provideContent recomposes whenever the widget state changes, so a new token re-runs the
     * queries in showReminder.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            showReminder(context, currentState<WidgetState>())
        }
    }

    @Composable
    private fun showTitle(title: String) {
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Text(title)
            }
        )
    }

    @Composable
    private fun showIcon() {
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Image(
                    provider = ImageProvider(android.R.drawable.checkbox_on_background),
                    contentDescription = null
                )
            }
        )
    }

    @Composable
    private fun showProgress(progress: TaskProgress) {
        val level = progress.level
        // Levels up to 3 are red, 4 to 7 take the second color and anything above 7 the third; a
        // level of 5 is drawn in the second color.
        val color = when {
            level <= 3 -> Color.Red
            level <= 7 -> Color(0xFFFF9800)
            else -> Color(0xFF4CAF50)
        }
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Text(
                    text = level.toString(),
                    style = TextStyle(color = ColorProvider(color))
                )
            }
        )
    }

    @Composable
    private fun showEmptyIcon() {
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                Image(
                    provider = ImageProvider(android.R.drawable.checkbox_off_background),
                    contentDescription = null
                )
            }
        )
    }

    @Composable
    private fun showReminder(context: Context, state: WidgetState) {
        val token = state.preferences.getString("token", null)
        Log.d("ReminderWidget", "获取到的 token: $token")
        // These start as an empty list, no time text and done, and are what the layout shows until
        // the queries below replace them.
        val subList = remember { mutableStateOf(emptyList<TaskProgress>()) }
        val readTaskResult = remember { mutableStateOf<String?>(null) }
        val isDone = remember { mutableStateOf(true) }
        // Keyed on the token, so the three calls run once per distinct token, one after another in
        // this order, and start over if the token changes.
        LaunchedEffect(token) {
            val result = ReminderApi.queryTasksByReminderId(token)
            Log.d("ReminderWidget", "查询结果：${result.code} ${result.message} ${result.data}")
            // A null data list leaves the previous list in place instead of clearing it.
            result.data?.let { subList.value = it }
            val timeResult = ReminderApi.readTaskResult(token)
            // When data is null the value becomes null and the title falls back to the fixed text
            // below.
            readTaskResult.value = timeResult.data?.format()
            Log.d("ReminderWidget", "查询的结果：$readTaskResult")
            val doneResult = ReminderApi.checkIsDone(token)
            // Only an explicit true keeps the filled icon; null or false data shows the empty
            // checkbox.
            isDone.value = doneResult.data == true
        }
        // The click action sits on the outer box, so a tap anywhere inside it starts MainActivity.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(Color.White)
                .padding(16.dp)
                .clickable(
                    actionStartActivity(Intent(context, MainActivity::class.java))
                ),
            content = {
                Column(
                    modifier = GlanceModifier.fillMaxSize(),
                    content = {
                        if (isDone.value) {
                            showIcon()
                        } else {
                            showEmptyIcon()
                        }
                        showTitle(readTaskResult.value ?: "5时\t4分\t20秒")
                        /*  任务列表  */
                        showReminderList(subList.value)
                    }
                )
            }
        )
    }

    /**
     * The outer Column only wraps the LazyColumn; each TaskProgress becomes one row from
     * showProgress.
     */
    @Composable
    private fun showReminderList(subList: List<TaskProgress>) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            content = {
                LazyColumn(
                    modifier = GlanceModifier.fillMaxSize(),
                    content = {
                        items(subList) {
                            showProgress(it)
                        }
                    }
                )
            }
        )
    }
}

/**
 * Binds the widget to the system's app-widget broadcasts, so every update the receiver gets is
 * drawn by a new ReminderWidget instance.
 */
class ReminderWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ReminderWidget()
}
