// Stand-in for Realm's RealmQuery (Realm's native library cannot load on a desktop JVM): conditions on
// field values, read by reflection, over a class's stored objects or a RealmList. Conditions in a row
// are and-ed; or() starts another branch of the current group; not() negates the next condition.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Conditions become Java predicates, kept in a stack of or-ed groups, and are tested only when
 * results are read. An unknown field name therefore throws only at that point, and only if some
 * object is tested, whereas Realm rejects it when the condition is added. A group still open when
 * results are read is ignored here, whereas Realm reports the missing endGroup.
 */
public class RealmQuery<E> {
    private final Supplier<List<E>> source;
    /** Open groups, innermost first; a group is a list of or-ed branches of and-ed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private boolean negateNext;
    private Comparator<Object> order;

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static Predicate<Object> match(List<List<Predicate<Object>>> group) {
        return o -> group.stream().anyMatch(branch -> branch.stream().allMatch(p -> p.test(o)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (negateNext) {
            condition = condition.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> onField(String field, Predicate<Object> test) {
        return add(o -> test.test(Store.value(o, field)));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return onField(field, v -> casing == Case.INSENSITIVE && v != null && value != null
                ? ((String) v).equalsIgnoreCase(value) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return onField(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return onField(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return onField(field, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String field, Integer[] values) {
        List<Integer> allowed = Arrays.asList(values);
        return onField(field, allowed::contains);
    }

    public RealmQuery<E> contains(String field, String value) {
        return onField(field, v -> v != null && ((String) v).contains(value));
    }

    public RealmQuery<E> isNotNull(String field) {
        return onField(field, Objects::nonNull);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(match(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<Object> byField = Comparator.comparing(o -> (Comparable<Object>) Store.value(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sort == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    /** The matching objects now, in order; the caller holds Store.LOCK. */
    List<E> run() {
        Store.flush();
        Predicate<Object> root = match(groups.getLast());
        List<E> out = new ArrayList<>();
        for (E e : source.get()) if (root.test(e)) out.add(e);
        if (order != null) out.sort(order);
        return out;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public RealmResults<E> findAllAsync() {
        return findAll().loadAsync();
    }

    public E findFirst() {
        synchronized (Store.LOCK) {
            List<E> found = run();
            return Store.handOut(found.isEmpty() ? null : found.get(0));
        }
    }
}
