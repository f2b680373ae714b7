/*
 * Returns true only after Realm has finished loading the message results, so unloaded results are
 * filtered out of the Rx stream.
 */
package com.app.messia.activity

import com.app.messia.model.bean.MessageBean

import io.reactivex.functions.Predicate
import io.realm.RealmResults

internal object SoundResultsLoadedPredicate : Predicate<RealmResults<MessageBean>> {

    @Throws(Exception::class)
    override fun test(results: RealmResults<MessageBean>): Boolean {
        return results.isLoaded
    }
}
