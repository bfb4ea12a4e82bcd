/*
 * Fetches reminder data by HTTP GET from baseUrl and wraps each JSON reply in an ApiResult; every
 * public call passes get a parser for the reply's data field.
 */
package app.widget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

data class TaskProgress(val level: Int)

data class TaskResult(val seconds: Long) {
    /**
     * Splits seconds into hours, minutes and seconds with tabs between, so 3725 gives 1时\t2分\t5秒.
     */
    fun format() = "${seconds / 3600}时\t${seconds % 3600 / 60}分\t${seconds % 60}秒"
}

data class ApiResult<T>(val code: Int, val message: String?, val data: T?)

/** Client of the reminder server; a failed request gives null data. */
object ReminderApi {
    var baseUrl = "http://localhost:8765"

    suspend fun queryTasksByReminderId(token: String?) = get("tasks", token) { data ->
        List((data as JSONArray).length()) { TaskProgress(data.getJSONObject(it).getInt("level")) }
    }

    suspend fun readTaskResult(token: String?) = get("result", token) { TaskResult((it as Number).toLong()) }

    suspend fun checkIsDone(token: String?) = get("done", token) { it as Boolean }

    private suspend fun <T> get(path: String, token: String?, parse: (Any) -> T) = withContext(Dispatchers.IO) {
        try {
            val connection = URL("$baseUrl/$path").openConnection()
            token?.let { connection.setRequestProperty("token", it) }
            val json = JSONObject(connection.inputStream.reader().readText())
            // A data key that is missing or JSON null gives null without calling parse; a cast
            // error in a parser, like a network or JSON error, falls to the catch and gives code
            // -1.
            ApiResult(json.getInt("code"), json.optString("message"), if (json.isNull("data")) null else parse(json["data"]))
        } catch (e: Exception) {
            ApiResult<T>(-1, e.toString(), null)
        }
    }
}
