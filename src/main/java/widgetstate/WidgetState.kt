/*
 * Serves Glance widget state straight from the SharedPreferences file named PREFERENCES rather
 * than from a DataStore file. The data flow emits a fresh WidgetState on each collection,
 * updateData applies the transform to the first value and returns its result without writing it
 * anywhere, and getLocation names the preferences XML in the app's data directory.
 */
package widgetstate

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import java.io.File

const val PREFERENCES = "reminder"

class WidgetState(val preferences: SharedPreferences)

/** A new WidgetState on each read, so that each update recomposes the widget. */
class WidgetStateDefinition : GlanceStateDefinition<WidgetState> {
    override suspend fun getDataStore(context: Context, fileKey: String) = object : DataStore<WidgetState> {
        override val data = flow { emit(WidgetState(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))) }
        override suspend fun updateData(transform: suspend (t: WidgetState) -> WidgetState) = transform(data.first())
    }

    override fun getLocation(context: Context, fileKey: String) = File(context.dataDir, "shared_prefs/$PREFERENCES.xml")
}
