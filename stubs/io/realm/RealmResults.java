// Stand-in for Realm's RealmResults (Realm's native library cannot load on a desktop JVM): a live list
// that re-runs its query when the in-memory store changed since it last looked (on a looper thread,
// once that looper has seen the change).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final Looper looper = Looper.myLooper();
    private List<E> rows;
    private long seen = -1;
    private boolean loaded = true;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    /** As Realm's on a looper thread, the rows there move on only at its pass after a commit, or in a transaction. */
    private List<E> rows() {
        boolean latest = looper == null || looper != Looper.myLooper() || Thread.holdsLock(Store.LOCK);
        synchronized (Store.LOCK) {
            if (seen < (latest ? Store.version : Store.shown(looper))) {
                rows = query.run();
                seen = Store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    /** The last element, or null when there is none. */
    public E last() {
        List<E> now = rows();
        return now.isEmpty() ? null : now.get(now.size() - 1);
    }

    /** As Realm's async query: loaded when this thread's looper next runs, which calls the listeners added meanwhile. */
    RealmResults<E> loadAsync() {
        loaded = false;
        new Handler(Looper.myLooper()).post(() -> loaded = true);
        return this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean deleteAllFromRealm() {
        synchronized (Store.LOCK) {
            List<E> now = rows();
            Store.delete(now);
            return !now.isEmpty();
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Store.watch(this, listener, this::state, () -> listener.onChange(this), !loaded);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Store.unwatch(this, listener);
    }

    public void removeAllChangeListeners() {
        Store.unwatch(this, null);
    }

    private Object state() {
        List<Object> out = new ArrayList<>();
        for (E e : rows()) out.add(Store.state(e, true));
        return out;
    }

    /** Emits these results now and after each commit that changed them, until disposed. */
    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            emitter.onNext(this);
            Store.watch(emitter, null, this::state, () -> emitter.onNext(this), !loaded);
            emitter.setCancellable(() -> Store.unwatch(emitter, null));
        }, BackpressureStrategy.LATEST);
    }
}
