// Stand-in for Realm's RealmResults (Realm's native library cannot load on a desktop JVM): a live list
// that re-runs its query whenever the in-memory store changed since it last looked.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private List<E> rows;
    private long seen = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private List<E> rows() {
        synchronized (Store.LOCK) {
            if (seen != Store.version) {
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

    public boolean isLoaded() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        synchronized (Store.LOCK) {
            List<E> now = rows();
            Store.delete(now);
            return !now.isEmpty();
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Store.watch(this, listener, this::state, () -> listener.onChange(this));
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
            Store.watch(emitter, null, this::state, () -> emitter.onNext(this));
            emitter.setCancellable(() -> Store.unwatch(emitter, null));
        }, BackpressureStrategy.LATEST);
    }
}
