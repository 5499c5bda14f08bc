// Stand-in for Realm Java's RealmQuery, not the real library: conditions read the model's fields by
// reflection; conditions are ANDed, or() starts an alternative.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> isNull(String fieldName) {
        return condition(fieldName, v -> v == null);
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    /** Nulls come first in ascending order, as in Realm. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = field(fieldName);
        Comparator<E> c = Comparator.comparing(o -> (Comparable) value(field, o), Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? c.reversed() : c;
        return this;
    }

    /**
     * This stub checks neither the thread nor whether the Realm is closed; Realm itself throws
     * IllegalStateException for a query on a closed instance or from another thread.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The objects matching now, in order. */
    List<E> evaluate() {
        List<E> out = new ArrayList<>();
        synchronized (realm.store) {
            List<RealmObject> table = realm.store.tables.get(clazz);
            if (table != null)
                for (RealmObject o : table)
                    if (alternatives.stream().anyMatch(all -> all.stream().allMatch(p -> p.test(o))))
                        out.add(clazz.cast(o));
        }
        if (order != null)
            out.sort(order);
        return out;
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        Field field = field(fieldName);
        alternatives.get(alternatives.size() - 1).add(o -> test.test(value(field, o)));
        return this;
    }

    private Field field(String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Object value(Field field, Object o) {
        try {
            return field.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
