/*
 * Reads and writes one polling configuration in a private preferences file. Loading turns a
 * missing groupId or authToken into null and any other missing string into empty. An unreadable
 * status blob becomes an empty map. save writes every field at once, while updateStatuses rewrites
 * only the status key and leaves the other fields as they were.
 */
package com.zalsavel.notif

import android.content.Context
import org.json.JSONObject

/**
 * Polling configuration for PaymentPollingService, persisted in
 * SharedPreferences. Member statuses are stored as a JSON object string.
 */
data class PaymentPollingPrefs(
  val groupId:        String?,
  val memberId:       String,
  val authToken:      String?,
  val collectorName:  String,
  val notes:          String,
  /** Map<memberId, payment_status>. */
  var memberStatuses: Map<String, String>,
) {
  companion object {
    private const val PREFS_NAME = "splitpay_payment_poll"

    fun get(ctx: Context): PaymentPollingPrefs {
      val p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      // The elvis fallback is needed because the platform getString is typed nullable, even when a
      // default is passed.
      val statusesJson = p.getString("member_statuses", "{}") ?: "{}"
      val statuses = try {
        val json = JSONObject(statusesJson)
        val map  = mutableMapOf<String, String>()
        // Any parse failure discards the whole map. For example, a stored "[1]" yields emptyMap(),
        // not a partial result.
        for (key in json.keys()) map[key] = json.getString(key)
        map
      } catch (_: Exception) { emptyMap() }

      return PaymentPollingPrefs(
        groupId        = p.getString("group_id",        null),
        memberId       = p.getString("member_id",       "") ?: "",
        authToken      = p.getString("auth_token",      null),
        collectorName  = p.getString("collector_name",  "") ?: "",
        notes          = p.getString("notes",           "") ?: "",
        memberStatuses = statuses,
      )
    }

    /**
     * Writing a null groupId or authToken with putString clears that key, so a later get returns
     * null for it. The apply call commits to memory at once and writes to disk asynchronously.
     */
    fun save(ctx: Context, prefs: PaymentPollingPrefs) {
      // Statuses are serialised here. For example, mapOf("m1" to "paid") is stored as
      // {"m1":"paid"}.
      val statusesJson = JSONObject(prefs.memberStatuses).toString()
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString("group_id",        prefs.groupId)
        .putString("member_id",       prefs.memberId)
        .putString("auth_token",      prefs.authToken)
        .putString("collector_name",  prefs.collectorName)
        .putString("notes",           prefs.notes)
        .putString("member_statuses", statusesJson)
        .apply()
    }

    /**
     * Touches only member_statuses, so a later get still returns the group, token and notes from
     * the last save.
     */
    fun updateStatuses(ctx: Context, statuses: Map<String, String>) {
      val json = JSONObject(statuses).toString()
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString("member_statuses", json)
        .apply()
    }
  }
}
