/*
 * Registers each subscription with DisposableManager; errors and completion are ignored unless
 * subclasses override them.
 */
package com.app.messia

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class DisposableObserver<T> : Observer<T> {

    override fun onSubscribe(disposable: Disposable) {
        DisposableManager.add(disposable)
    }

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
