/*
 * Holds a shared nullable Gson instance that starts out null.
 */
package com.app.messia.util

import com.google.gson.Gson

object GsonUtil {

    var mGsonInstance: Gson? = null


}
