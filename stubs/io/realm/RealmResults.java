// Stand-in for Realm Java's RealmResults, not the real library: a live view of its query, so size()
// and get() see later writes and deletes; iterators and sub lists are snapshots.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike Realm, this stub never checks the thread or whether the Realm is closed.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.evaluate().get(location);
    }

    @Override
    public int size() {
        return query.evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return query.evaluate().iterator();
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return query.evaluate().subList(fromIndex, toIndex);
    }

    public boolean deleteAllFromRealm() {
        List<E> all = query.evaluate();
        for (E o : all)
            o.deleteFromRealm();
        return !all.isEmpty();
    }
}
