// Stand-in for Realm Java's RealmObject, not the real library: models extend it with plain fields.
package io.realm;

public abstract class RealmObject {
    /** The store holding this object; null while the object is unmanaged. */
    transient Realm.Store store;

    public final void deleteFromRealm() {
        // An unmanaged object throws NullPointerException in this stub, unlike Realm, which throws
        // IllegalStateException.
        store.remove(this);
    }
}
