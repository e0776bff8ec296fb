/*
 * Keeps the watcher's enabled flag and a one-time pending amount in one private SharedPreferences
 * file. stashAmount saves the amount along with the time it was written, and drainAmount hands it
 * back once, rejecting anything 60 seconds old or older.
 */
package com.zalsavel.screenshot

import android.content.Context

object WatcherPrefs {
    private const val PREFS = "splitpay_watcher"
    private const val KEY_PENDING_AMOUNT = "pending_amount"
    private const val KEY_PENDING_AMOUNT_TS = "pending_amount_ts"
    private const val KEY_ENABLED = "enabled"
    private const val STASH_TTL_MS = 60_000L

    fun setEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * When nothing has been saved yet, the watcher counts as enabled.
     */
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun stashAmount(ctx: Context, amount: Double) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_PENDING_AMOUNT, amount.toFloat())
            .putLong(KEY_PENDING_AMOUNT_TS, System.currentTimeMillis())
            .commit()
    }

    /** Returns the stashed amount once, then clears. Null if missing or 60s or older. */
    fun drainAmount(ctx: Context): Double? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The -1 default and the check below treat zero or negative values as no stash; the value
        // comes back with Float precision.
        val amount = prefs.getFloat(KEY_PENDING_AMOUNT, -1f).toDouble()
        val ts = prefs.getLong(KEY_PENDING_AMOUNT_TS, 0L)
        // Both keys are cleared before the checks, so even a stale stash is used up. Example: an
        // amount stashed 59,999 ms ago is returned, one at 60,000 ms gives null.
        prefs.edit().remove(KEY_PENDING_AMOUNT).remove(KEY_PENDING_AMOUNT_TS).apply()
        val age = System.currentTimeMillis() - ts
        if (amount <= 0.0 || age >= STASH_TTL_MS) return null
        return amount
    }
}
