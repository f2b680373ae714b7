/*
 * Lets message RealmResults through an Rx filter only once Realm reports the query loaded;
 * unloaded results test false.
 */
package com.app.messia.activity

import com.app.messia.model.bean.MessageBean

import io.reactivex.functions.Predicate
import io.realm.RealmResults

internal object PushResultsLoadedPredicate : Predicate<RealmResults<MessageBean>> {

    @Throws(Exception::class)
    override fun test(results: RealmResults<MessageBean>): Boolean {
        return results.isLoaded
    }
}
