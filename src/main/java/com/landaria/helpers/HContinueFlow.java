package com.landaria.helpers;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The launcher's gates: the flow continues once every added initialization is marked ready.
 */
public class HContinueFlow {

    public enum ContinueInitialization {
        CONFIG_CONTINUE
    }

    private final Set<ContinueInitialization> added = EnumSet.noneOf(ContinueInitialization.class);
    // ready initializations with the data each one brought
    private final Map<ContinueInitialization, Object> ready = new EnumMap<>(ContinueInitialization.class);

    public void addInitialization(ContinueInitialization initialization) {
        added.add(initialization);
    }

    public void setReadyInitialization(ContinueInitialization initialization, Object data) {
        ready.put(initialization, data);
    }

    public boolean isAllInitializationsReady() {
        return ready.keySet().containsAll(added);
    }
}
