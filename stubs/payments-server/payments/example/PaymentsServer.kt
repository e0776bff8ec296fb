// Stand-in for the payments server (https://payments.example, wss://payments.example/ws), which
// can't be had here (see README): a small working replacement on OkHttp's MockWebServer, on this
// machine's loopback address. It keeps groups, their token, members and notes; answers
// GET /group/{id}/status for the group's Bearer token (401 otherwise); takes
// {"action":"subscribe","groupId":...} over the WebSocket at /ws and pushes a status_update to
// the group's subscribers whenever a member's status changes.
package payments.example

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class PaymentsServer : Closeable {
  class Member(val id: String, val name: String, val amount: Double, var status: String = "PENDING") {
    var rejectionNote = ""
  }

  private class Group(val token: String, val notes: String, val members: List<Member>) {
    val subscribers = CopyOnWriteArrayList<WebSocket>()
  }

  private val groups = ConcurrentHashMap<String, Group>()
  private val server = MockWebServer()

  /** False while the WebSocket endpoint is down: upgrades get 503 and only HTTP answers. */
  @Volatile var acceptWebSockets = true

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
    }
    server.start(InetAddress.getLoopbackAddress(), 0)
  }

  val baseUrl: String get() = server.url("/").toString().removeSuffix("/")
  val wsUrl: String get() = baseUrl.replaceFirst("http", "ws") + "/ws"

  fun addGroup(groupId: String, token: String, notes: String, vararg members: Member) {
    groups[groupId] = Group(token, notes, members.toList())
  }

  fun subscriberCount(groupId: String): Int = groups.getValue(groupId).subscribers.size

  /** Changes a member's status, as the other members' apps do, and pushes the group's statuses. */
  fun setStatus(groupId: String, memberId: String, status: String, rejectionNote: String = "") {
    val group = groups.getValue(groupId)
    group.members.first { it.id == memberId }.also { it.status = status; it.rejectionNote = rejectionNote }
    val update = statusJson(group).put("type", "status_update").toString()
    group.subscribers.forEach { it.send(update) }
  }

  override fun close() = server.close()

  private fun answer(request: RecordedRequest): MockResponse {
    val path = request.url.encodedPath
    if (path == "/ws") {
      if (!acceptWebSockets) return MockResponse(code = 503)
      return MockResponse.Builder().webSocketUpgrade(Subscriber(request.headers["Authorization"])).build()
    }
    val group = Regex("/group/([^/]+)/status").matchEntire(path)?.let { groups[it.groupValues[1]] }
    return when {
      group == null || request.method != "GET" -> MockResponse(code = 404)
      request.headers["Authorization"] != "Bearer ${group.token}" ->
        MockResponse(code = 401, body = """{"error":"unauthorized"}""")
      else -> MockResponse(headers = headersOf("Content-Type", "application/json"), body = statusJson(group).toString())
    }
  }

  /** One app's socket: it may subscribe to the group whose token it connected with. */
  private inner class Subscriber(private val authorization: String?) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
      val message = JSONObject(text)
      val group = groups[message.optString("groupId")]
      if (message.optString("action") != "subscribe" || group == null || authorization != "Bearer ${group.token}") {
        webSocket.close(1008, "not subscribed")
        return
      }
      group.subscribers += webSocket
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      groups.values.forEach { it.subscribers -= webSocket }
      webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      groups.values.forEach { it.subscribers -= webSocket }
    }
  }

  private fun statusJson(group: Group) = JSONObject()
      .put("members", JSONArray(group.members.map {
        JSONObject().put("id", it.id).put("status", it.status).put("name", it.name)
            .put("amount", it.amount).put("rejectionNote", it.rejectionNote)
      }))
      .put("notes", group.notes)
}
