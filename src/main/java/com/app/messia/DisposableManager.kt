/*
 * Gathers Rx subscriptions from DisposableObserver into one shared container so one dispose() call
 * cancels them all.
 */
package com.app.messia

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object DisposableManager {

    private var compositeDisposable = CompositeDisposable()

    fun add(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    fun dispose() {
        compositeDisposable.dispose()
    }

}
