// Stand-in for Realm Java's RealmMigrationNeededException, not the real library (never thrown here:
// the in-memory store has no schema to migrate).
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
