// Stand-in for Realm's storage engine: one in-memory object store per process, because Realm's native
// library cannot load on a desktop JVM. Stored objects are the managed instances that results hold;
// findFirst hands out a copy of its own, as Realm gives each query its own object, and each commit
// takes the copies' writes into the stored objects and their values back. Every read and write holds
// LOCK; after each commit the change watches check, on their own thread's looper, whether what they
// watch changed, and a looper thread's results move on to the commit at that same pass.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

final class Store {
    static final Object LOCK = new Object();
    /** Bumped by every insert, delete and commit; results re-run their query when it moved. */
    static long version;

    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    private static final Set<Object> MANAGED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final List<Watch> WATCHES = new CopyOnWriteArrayList<>();
    /** The version that the results of each looper thread show: as Realm, a looper thread moves on at its next pass after a commit. */
    private static final Map<Looper, Long> SHOWN = new HashMap<>();
    /** The copies handed out, each with its stored object and the values it last took from it. */
    private static final Map<Object, Object[]> COPIES = new WeakHashMap<>();

    private Store() {
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> table(Class<E> type) {
        return (List<E>) TABLES.computeIfAbsent(type, k -> new ArrayList<>());
    }

    /** The persisted fields: Kotlin backing fields, named as the properties, less @Ignore ones. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> c = k; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return out;
        });
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object value(Object object, String field) {
        for (Field f : fields(object.getClass())) if (f.getName().equals(field)) return get(f, object);
        throw new IllegalArgumentException("Invalid field name: '" + field + "' in " + object.getClass().getSimpleName());
    }

    static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E create(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    static Object find(Class<?> type, Field primaryKey, Object key) {
        for (Object o : table(type)) if (Objects.equals(get(primaryKey, o), key)) return o;
        return null;
    }

    /** A copy of the stored object (or null) for one query, its links and lists those of the stored one. */
    @SuppressWarnings("unchecked")
    static <E> E handOut(E stored) {
        if (stored == null) return null;
        E copy = create((Class<E>) stored.getClass());
        COPIES.put(copy, new Object[]{stored, take(copy, stored)});
        return copy;
    }

    private static Object[] take(Object copy, Object stored) {
        List<Field> fields = fields(stored.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) set(fields.get(i), copy, values[i] = get(fields.get(i), stored));
        return values;
    }

    /** The stored object of a copy, else the object itself. */
    static Object stored(Object object) {
        Object[] copy = COPIES.get(object);
        return copy == null ? object : copy[0];
    }

    /** Writes made through copies go to their stored objects. */
    static void flush() {
        for (Map.Entry<Object, Object[]> e : COPIES.entrySet()) {
            List<Field> fields = fields(e.getKey().getClass());
            Object[] values = (Object[]) e.getValue()[1];
            for (int i = 0; i < values.length; i++) {
                Object v = get(fields.get(i), e.getKey());
                if (Objects.equals(v, values[i])) continue;
                set(fields.get(i), e.getValue()[0], values[i] = v);
                version++;
            }
        }
    }

    /** Flushes, turns links to copies into links to their stored objects, then the copies take the stored values. */
    @SuppressWarnings("unchecked")
    private static void sync() {
        flush();
        for (List<Object> t : TABLES.values()) {
            for (Object o : t) {
                for (Field f : fields(o.getClass())) {
                    Object v = get(f, o);
                    if (v instanceof RealmList) ((RealmList<Object>) v).replaceAll(Store::stored);
                    else if (v != stored(v)) set(f, o, stored(v));
                }
            }
        }
        for (Map.Entry<Object, Object[]> e : COPIES.entrySet()) e.getValue()[1] = take(e.getKey(), e.getValue()[0]);
    }

    static void insert(Object object) {
        TABLES.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
        MANAGED.add(object);
        version++;
    }

    /**
     * Upsert: an object already stored is returned as is; else the stored object with the same
     * primary key (or a new one, always for a class without a key) takes the object's fields, linked
     * objects and lists copied the same way. {@code done} maps sources already copied in this call.
     */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object, Map<Object, Object> done) {
        if (MANAGED.contains(stored(object))) return (E) stored(object);
        Object target = done.get(object);
        if (target != null) return (E) target;
        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        target = key == null ? null : find(type, key, get(key, object));
        if (target == null) {
            target = create(type);
            insert(target);
        }
        done.put(object, target);
        for (Field f : fields(type)) {
            Object v = get(f, object);
            if (v instanceof RealmModel) {
                v = copy(v, done);
            } else if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (RealmList<?>) v) list.add(e instanceof RealmModel ? copy(e, done) : e);
                v = list;
            }
            set(f, target, v);
        }
        return (E) target;
    }

    /** Removes the objects from the store and unlinks them from the lists and links of the others. */
    static void delete(Collection<?> objects) {
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) if (MANAGED.remove(stored(o))) dead.add(stored(o));
        if (dead.isEmpty()) return;
        for (List<Object> t : TABLES.values()) t.removeIf(dead::contains);
        for (List<Object> t : TABLES.values()) {
            for (Object o : t) {
                for (Field f : fields(o.getClass())) {
                    Object v = get(f, o);
                    if (v instanceof RealmList) ((RealmList<?>) v).removeIf(dead::contains);
                    else if (v != null && dead.contains(v)) set(f, o, null);
                }
            }
        }
        version++;
    }

    static void clear() {
        TABLES.clear();
        MANAGED.clear();
        version++;
    }

    /** The version that the looper thread's results show; the caller holds LOCK. */
    static long shown(Looper looper) {
        return SHOWN.computeIfAbsent(looper, k -> version);
    }

    /** The committing thread sees its writes at once, other looper threads at their next pass, before the listeners run. */
    static void commit() {
        sync();
        long now = ++version;
        for (Iterator<Looper> it = SHOWN.keySet().iterator(); it.hasNext(); ) {
            Looper looper = it.next();
            if (looper == Looper.myLooper()) SHOWN.put(looper, now);
            else if (!new Handler(looper).post(() -> show(looper, now))) it.remove();
        }
        for (Watch w : WATCHES) w.handler.post(w::check);
    }

    private static void show(Looper looper, long now) {
        synchronized (LOCK) {
            SHOWN.merge(looper, now, Math::max);
        }
    }

    /**
     * What a listener compares: the object itself, whether it is still stored and its field values;
     * deep, linked objects by their own state (their lists by size) and lists by their elements.
     */
    static List<Object> state(Object object, boolean deep) {
        List<Object> out = new ArrayList<>();
        out.add(object);
        out.add(MANAGED.contains(stored(object)));
        for (Field f : fields(object.getClass())) {
            Object v = get(f, object);
            if (v instanceof RealmList) v = deep ? new ArrayList<>((RealmList<?>) v) : ((RealmList<?>) v).size();
            else if (deep && v instanceof RealmModel) v = state(v, false);
            out.add(v);
        }
        return out;
    }

    /** With {@code loading}, as on results of an async query not loaded yet, the listener is also called once when the looper next runs. */
    static void watch(Object owner, Object listener, Supplier<Object> state, Runnable call, boolean loading) {
        Watch w = new Watch(owner, listener, state, call);
        WATCHES.add(w);
        if (loading) {
            w.last = null;
            w.handler.post(w::check);
        }
    }

    /** Drops the owner's watches: those of one listener, or all with a null listener. */
    static void unwatch(Object owner, Object listener) {
        WATCHES.removeIf(w -> w.owner == owner && (listener == null || w.listener == listener));
    }

    /** A change listener, called on the looper of the thread that registered it. */
    private static final class Watch {
        final Object owner;
        final Object listener;
        final Supplier<Object> state;
        final Runnable call;
        final Handler handler = new Handler(Looper.myLooper());
        Object last;

        Watch(Object owner, Object listener, Supplier<Object> state, Runnable call) {
            this.owner = owner;
            this.listener = listener;
            this.state = state;
            this.call = call;
            synchronized (LOCK) {
                last = state.get();
            }
        }

        void check() {
            if (!WATCHES.contains(this)) return;
            Object now;
            synchronized (LOCK) {
                now = state.get();
            }
            if (now.equals(last)) return;
            last = now;
            call.run();
        }
    }
}
