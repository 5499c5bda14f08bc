/*
 * Keeps two sets of initialization gates, one for those added and one for those reported ready;
 * the flow may continue once the ready set holds every added gate.
 */
package com.landaria.helpers;

import java.util.EnumSet;
import java.util.Set;

/**
 * The launcher's gates: the flow continues once every added initialization is marked ready.
 */
public class HContinueFlow {

    public enum ContinueInitialization {
        CONFIG_CONTINUE
    }

    private final Set<ContinueInitialization> added = EnumSet.noneOf(ContinueInitialization.class);
    private final Set<ContinueInitialization> ready = EnumSet.noneOf(ContinueInitialization.class);

    public void addInitialization(ContinueInitialization initialization) {
        added.add(initialization);
    }

    public void setReadyInitialization(ContinueInitialization initialization, Object data) {
        ready.add(initialization);
    }

    public boolean isAllInitializationsReady() {
        // With nothing added, containsAll of an empty set is true, so the flow counts as ready at
        // once.
        return ready.containsAll(added);
    }
}
