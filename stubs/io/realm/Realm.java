// Stand-in for Realm Java (io.realm), not the real library: its native core does not load on the JVM.
// Objects live in memory, one store per configuration path (kept for the process).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    public interface Transaction {
        void execute(Realm realm);
    }

    /** The data of one configuration: a table per model class, shared by its instances. */
    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final List<Realm> open = new ArrayList<>();
        final ReentrantLock writeLock = new ReentrantLock();

        void checkWrite() {
            if (!writeLock.isHeldByCurrentThread())
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }

        void remove(RealmObject object) {
            checkWrite();
            synchronized (this) {
                tables.get(object.getClass()).removeIf(o -> o == object);
            }
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    static volatile Context applicationContext;

    final Store store;
    private final Map<RealmChangeListener<Realm>, Handler> listeners = new LinkedHashMap<>();
    private volatile boolean closed;

    private Realm(Store store) {
        this.store = store;
        synchronized (store) {
            store.open.add(this);
        }
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * This stub has no thread check: an instance works on any thread, unlike Realm, which throws
     * IllegalStateException when used off the thread that opened it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            return new Realm(STORES.computeIfAbsent(configuration.path, p -> new Store()));
        }
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            return STORES.remove(configuration.path) != null;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Write transactions of one store run one at a time; other threads wait in beginTransaction. */
    public void beginTransaction() {
        // The lock is reentrant, so a nested beginTransaction on one thread passes in this stub,
        // unlike Realm, which throws IllegalStateException there.
        store.writeLock.lock();
    }

    /** Commits and tells every open instance's change listeners (on their own looper threads). */
    public void commitTransaction() {
        store.writeLock.unlock();
        List<Realm> open;
        synchronized (store) {
            open = new ArrayList<>(store.open);
        }
        for (Realm realm : open)
            realm.notifyListeners();
    }

    /** Runs the transaction at once in an instance of its own (the real one uses a background thread). */
    public void executeTransactionAsync(Transaction transaction) {
        Realm bgRealm = new Realm(store);
        bgRealm.beginTransaction();
        try {
            transaction.execute(bgRealm);
            bgRealm.commitTransaction();
        } finally {
            if (store.writeLock.isHeldByCurrentThread())
                store.writeLock.unlock();
            bgRealm.close();
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects)
            insertOrUpdate(object);
    }

    /** Stores a copy of the object; one with the same @PrimaryKey value is replaced. */
    public void insertOrUpdate(RealmObject object) {
        put(object, true);
    }

    /** Stores a copy of the object. */
    public void insert(RealmObject object) {
        // A duplicate primary key is added as a second row in this stub, unlike Realm, which
        // throws RealmPrimaryKeyConstraintException.
        put(object, false);
    }

    private void put(RealmObject object, boolean replaceSameKey) {
        store.checkWrite();
        try {
            Constructor<? extends RealmObject> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            RealmObject copy = constructor.newInstance();
            Field key = null;
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(copy, f.get(object));
                        if (f.isAnnotationPresent(PrimaryKey.class))
                            key = f;
                    }
            copy.store = store;
            synchronized (store) {
                List<RealmObject> table = store.tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
                if (replaceSameKey && key != null)
                    for (int i = table.size() - 1; i >= 0; i--)
                        if (Objects.equals(key.get(table.get(i)), key.get(copy)))
                            table.remove(i);
                table.add(copy);
            }
        } catch (ReflectiveOperationException e) {
            throw new RealmException(e.toString(), e);
        }
    }

    /** Listeners are called on the looper of the thread that added them, as in Realm. */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        synchronized (listeners) {
            listeners.put(listener, new Handler(Looper.myLooper()));
        }
    }

    public void removeAllChangeListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void notifyListeners() {
        Map<RealmChangeListener<Realm>, Handler> copy;
        synchronized (listeners) {
            copy = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<RealmChangeListener<Realm>, Handler> e : copy.entrySet()) {
            Runnable fire = () -> {
                boolean registered;
                synchronized (listeners) {
                    registered = listeners.containsKey(e.getKey());
                }
                if (!closed && registered)
                    e.getKey().onChange(this);
            };
            if (e.getValue().getLooper() == Looper.myLooper())
                fire.run();
            else
                e.getValue().post(fire);
        }
    }

    @Override
    public void close() {
        closed = true;
        synchronized (store) {
            store.open.remove(this);
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
