// Stand-in for Realm Java's Sort, not the real library.
package io.realm;

public enum Sort {
    /**
     * Realm's Sort also has ASCENDING, which this stub lacks.
     */
    DESCENDING
}
