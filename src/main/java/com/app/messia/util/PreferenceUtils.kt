/*
 * Stores the signed-in user's profile, tokens, settings and per-key self-destruct timers in one
 * private SharedPreferences file. Writes go through the `set` operator, which picks an editor
 * method from the value's runtime type and applies each key in its own edit. Reads go through the
 * reified `get` operator, which picks the getter from the requested type and falls back to -1,
 * false or the given default. Login state is derived from the stored id, so `clear` or writing a
 * null id both make `isLoggedIn` false.
 */
package com.app.messia.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.app.messia.model.bean.UserBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PreferenceUtils {

    /**
     * Every reader and writer here, including `clear`, works on this single file name, so they all
     * share the same key space.
     */
    private const val APP_PREF = "App_pref"

    const val KEY_SELF_DESTRUCT_TIMER_MAP = "self_destruct_timer_map"

    val TAG = PreferenceUtils::class.simpleName

    fun appPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE)

    /**
     * Applies asynchronously after the block runs. Inside this object the inner `edit()` resolves
     * to the SharedPreferences member, not to this extension.
     */
    inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    operator fun SharedPreferences.set(key: String, value: Any?) {
        // A null value of any declared type matches the `String?` branch, so `putString(key,
        // null)` is issued, which the editor treats as removing the key. Unhandled non-null types
        // are only logged, and nothing is written.
        when (value) {
            is String? -> edit { it.putString(key, value) }
            is Int -> edit { it.putInt(key, value) }
            is Boolean -> edit { it.putBoolean(key, value) }
            is Float -> edit { it.putFloat(key, value) }
            is Long -> edit { it.putLong(key, value) }
            else -> Log.e(TAG, "Setting shared pref failed for key: $key and value: $value ")
        }
    }

    // Reads a value of the requested type; other types are not supported.
    private inline operator fun <reified T> SharedPreferences.get(
        key: String,
        defaultValue: T? = null
    ): T? {
        // Throws for any type outside the five listed. A missing Int key returns the default, or
        // -1 if none is given, so the `!!` in the Int getters cannot fail.
        return when (T::class) {
            String::class -> getString(key, (defaultValue) as? String) as T?
            Int::class -> getInt(key, (defaultValue as? Int) ?: -1) as T?
            Boolean::class -> getBoolean(key, (defaultValue as? Boolean) ?: false) as T?
            Float::class -> getFloat(key, (defaultValue as? Float) ?: -1f) as T?
            Long::class -> getLong(key, (defaultValue as? Long) ?: -1) as T?
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    fun clear(context: Context) {
        // Removes every key, including the timer map and the registration flag, not only the user
        // fields.
        appPrefs(context).edit().clear().apply()
    }

    fun updateUserPref(context: Context, userBean: UserBean?) {
        // A null bean writes nothing, so earlier values stay. Each assignment commits through its
        // own apply.
        userBean?.run {
            appPrefs(context)["id"] = id
            appPrefs(context)["email"] = email
            appPrefs(context)["country_code"] = country_code
            appPrefs(context)["mobile"] = mobile
            appPrefs(context)["signup_type"] = signup_type
            appPrefs(context)["device_token"] = device_token
            appPrefs(context)["access_token"] = access_token
            appPrefs(context)["sound_settings"] = sound_settings
            appPrefs(context)["notification_settings"] = notification_settings
            appPrefs(context)["first_name"] = first_name
            appPrefs(context)["last_name"] = last_name
            appPrefs(context)["username"] = username
            appPrefs(context)["landline"] = landline
            appPrefs(context)["bio"] = bio
            appPrefs(context)["profile_image"] = profile_image
        }
    }

    fun updateUserProfilePref(context: Context, userBean: UserBean?) {
        // Unlike `updateUserPref`, a null bean or null field still reaches `set`, removing that
        // key. With a null bean, `id` is removed and `getId` then returns -1.
        appPrefs(context)["id"] = userBean?.id
        appPrefs(context)["email"] = userBean?.email
        appPrefs(context)["country_code"] = userBean?.country_code
        appPrefs(context)["mobile"] = userBean?.mobile
        appPrefs(context)["first_name"] = userBean?.first_name
        appPrefs(context)["last_name"] = userBean?.last_name
        appPrefs(context)["username"] = userBean?.username
        appPrefs(context)["landline"] = userBean?.landline
        appPrefs(context)["bio"] = userBean?.bio
        appPrefs(context)["profile_image"] = userBean?.profile_image
    }

    fun isLoggedIn(context: Context): Boolean {
        // Depends on -1 being the fallback in `getId`, so a user whose stored id is -1 reads as
        // logged out.
        return getId(context) != -1
    }

    fun getId(context: Context): Int {
        return appPrefs(context)["id", -1]!!
    }

    fun isAdmin(context: Context, groupAdminId: Int): Boolean {
        return groupAdminId == getId(context)
    }

    fun getFirstName(context: Context): String {
        return appPrefs(context)["first_name", ""]!!
    }

    fun getLastName(context: Context): String {
        return appPrefs(context)["last_name", ""]!!
    }

    fun getFullName(context: Context): String {
        // When both names are missing the result is a single space, not an empty string.
        return getFirstName(context) + " " + getLastName(context)
    }

    fun getEmail(context: Context): String {
        return appPrefs(context)["email", ""]!!
    }

    fun getCountryCode(context: Context): String {
        return appPrefs(context)["country_code", ""]!!
    }

    fun getMobile(context: Context): String {
        return appPrefs(context)["mobile", ""]!!
    }

    fun getNormalizedNumber(context: Context): String {
        // Joins the two parts with no separator, e.g. "+1" and "5551234" give "+15551234".
        return getCountryCode(context) + getMobile(context)
    }

    fun getSignUpType(context: Context): Int {
        return appPrefs(context)["signup_type", -1]!!
    }

    fun getDeviceToken(context: Context): String {
        return appPrefs(context)["device_token", ""]!!
    }

    fun getAccessToken(context: Context): String {
        return appPrefs(context)["access_token", ""]!!
    }

    fun getTwillioAccessToken(context: Context): String {
        return appPrefs(context)["twillio_access_token", ""]!!
    }

    fun setTwillioAccessToken(context: Context, twillioAccessToken: String) {
        appPrefs(context)["twillio_access_token"] = twillioAccessToken
    }

    fun isTwillioAccessTokenRegistered(context: Context): Boolean {
        return appPrefs(context)["is_twillio_access_token_registered", false]!!
    }

    fun setTwillioAccessTokenRegistered(context: Context, isRegistered: Boolean) {
        appPrefs(context)["is_twillio_access_token_registered"] = isRegistered
    }

    fun getUsername(context: Context): String {
        return appPrefs(context)["username", ""]!!
    }

    fun getProfilePic(context: Context): String {
        return appPrefs(context)["profile_image", ""]!!
    }

    fun getLandline(context: Context): String {
        return appPrefs(context)["landline", ""]!!
    }

    fun getBio(context: Context): String {
        return appPrefs(context)["bio", ""]!!
    }

    fun getCompleteSmallProfileUrl(context: Context) =
        String.format("%s%s", "http://${ServerSettings.HOST}/app/public/uploads/profilePhoto/small/", getProfilePic(context))

    fun getCompleteOriginalProfileUrl(context: Context) =
        String.format("%s%s", "http://${ServerSettings.HOST}/app/public/uploads/profilePhoto/original/", getProfilePic(context))

    // Timer values are kept as a JSON map from key to value.
    fun getSelfDestructTimerValue(context: Context, key: Int): Int {
        // An empty stored string makes Gson return null, so an unset map yields -1 for every key.
        val gson = Gson()
        val json = appPrefs(context)[
                KEY_SELF_DESTRUCT_TIMER_MAP,
                ""
        ]!!
        val map: HashMap<Int, Int>? = fromJson(gson, json)
        return map?.get(key) ?: -1
    }

    fun setSelfDestructTimerValue(context: Context, key: Int, value: Int) {
        val gson = Gson()
        val json = appPrefs(context)[
                KEY_SELF_DESTRUCT_TIMER_MAP,
                ""
        ]!!
        // The map is read, changed and written back whole, so two calls racing on different keys
        // can drop one update. Gson writes the Int keys as JSON strings, and `fromJson` turns them
        // back into Int.
        val map: HashMap<Int, Int> = fromJson(gson, json) ?: HashMap()
        map[key] = value
        appPrefs(context)[KEY_SELF_DESTRUCT_TIMER_MAP] = gson.toJson(map)
    }

    fun isSoundEnabled(context: Context): Boolean {
        // Settings are stored as Int and turned into a Boolean by `toBoolean`. A missing key reads
        // as 0.
        val value = appPrefs(context)["sound_settings", 0] ?: 0
        return value.toBoolean()
    }

    fun setSoundEnabled(context: Context, sound_settings: Int) {
        appPrefs(context)["sound_settings"] = sound_settings
    }

    fun isNotificationEnabled(context: Context): Boolean {
        val value = appPrefs(context)["notification_settings", 0] ?: 0
        return value.toBoolean()
    }

    fun setNotificationEnabled(context: Context, notification_settings: Int) {
        appPrefs(context)["notification_settings"] = notification_settings
    }

    private inline fun <reified T> fromJson(gson: Gson, json: String): T? {
        // The anonymous TypeToken subclass keeps the full reified type, e.g. `HashMap<Int, Int>`,
        // so Gson builds map keys of the right type instead of falling back to its default map
        // type.
        return gson.fromJson<T>(json, object : TypeToken<T>() {}.type)
    }

}
