// Stand-in for Realm Java's RealmChangeListener, not the real library.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
