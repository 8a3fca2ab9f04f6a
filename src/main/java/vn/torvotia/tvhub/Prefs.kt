/*
 * Stores the app's settings in SharedPreferences through one property per key: portal URL, hub
 * token, manual TV address, and the TV's UDN and location. String setters trim their input, and
 * every setter saves with apply, which updates memory at once and writes to disk in the
 * background.
 */
package vn.torvotia.tvhub

import android.content.Context

class Prefs(ctx: Context) {
    private val sp = ctx.applicationContext
        .getSharedPreferences("", Context.MODE_PRIVATE)

    /** Portal base URL. */
    var serverUrl: String
        get() = (sp.getString("server", null)
            ?: "https://portal.example")
            .trim()
            .trimEnd('/')

        set(v) {
            // Trailing slashes are stripped on write and on read, so " host// " is stored as
            // "host" and the value never ends in "/".
            sp.edit()
                .putString("server", v.trim().trimEnd('/'))
                .apply()
        }

    /** Hub access token. */
    var hubToken: String
        get() = sp.getString("token", "") ?: ""

        set(v) {
            // Because of trimming, a token with surrounding spaces is stored without them.
            sp.edit()
                .putString("token", v.trim())
                .apply()
        }

    /** Optional manual TV address. */
    var manualTvIp: String
        get() = sp.getString("tv_ip", "") ?: ""

        set(v) {
            sp.edit()
                .putString("tv_ip", v.trim())
                .apply()
        }

    var tvUdn: String?
        get() = sp.getString("tv_udn", null)

        set(v) {
            // Passing null to putString removes the key, so a later read returns null.
            sp.edit()
                .putString("tv_udn", v)
                .apply()
        }

    var tvLocation: String?
        get() = sp.getString("tv_location", null)

        set(v) {
            // As with tvUdn, setting null clears the stored location.
            sp.edit()
                .putString("tv_location", v)
                .apply()
        }
}
