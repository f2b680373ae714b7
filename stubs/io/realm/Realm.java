// Stand-in for Realm (Realm's native library cannot load on a desktop JVM): a handle on the process's
// in-memory object store (Store). Transactions run one at a time; async ones on one background thread.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Realm implements Closeable {
    private static final Executor ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    /** Nothing to set up: the store lives in this process's memory. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** The store outlives its handles, and so do results read through them. */
    @Override
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(() -> Store.table(clazz));
    }

    /** Runs the transaction under the store's lock, then lets the change listeners look. */
    public void executeTransaction(Transaction transaction) {
        synchronized (Store.LOCK) {
            try {
                transaction.execute(this);
            } finally {
                Store.commit();
            }
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /** Runs the transaction on the background thread; onSuccess then runs on this thread's looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        Handler caller = onSuccess == null ? null : new Handler(Looper.myLooper());
        ASYNC.execute(() -> {
            new Realm().executeTransaction(transaction);
            if (caller != null) caller.post(onSuccess::onSuccess);
        });
    }

    /** A new object of the class with the given primary key; the key must not be stored yet. */
    @NotNull
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        synchronized (Store.LOCK) {
            Field key = Store.primaryKey(clazz);
            if (Store.find(clazz, key, primaryKeyValue) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = Store.create(clazz);
            Store.set(key, object, primaryKeyValue);
            Store.insert(object);
            return object;
        }
    }

    /** Returns the stored object, updated by primary key, else newly stored; as Realm, refuses a class without a key. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        keyed(object);
        synchronized (Store.LOCK) {
            return Store.copy(object, new IdentityHashMap<>());
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        for (E object : objects) keyed(object);
        return copyToRealm(objects);
    }

    private static void keyed(Object object) {
        if (Store.primaryKey(object.getClass()) == null)
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        synchronized (Store.LOCK) {
            Map<Object, Object> done = new IdentityHashMap<>();
            List<E> stored = new ArrayList<>();
            for (E object : objects) stored.add(Store.copy(object, done));
            return stored;
        }
    }

    public void deleteAll() {
        synchronized (Store.LOCK) {
            Store.clear();
        }
    }
}
