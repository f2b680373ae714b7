package com.app.messia.connection

import android.os.Binder

import java.lang.ref.WeakReference

/**
 * Hands a bound service to its clients in the same process; the weak reference does not keep the
 * service alive.
 */
class LocalBinder<S>(val serviceWeakReference: WeakReference<S>) : Binder()
