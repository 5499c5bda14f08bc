// Stand-in for Realm Java's RealmList, not the real library: only its unmanaged (plain list) form.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
