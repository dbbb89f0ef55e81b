package com.eltador.sprint.telrelor;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable so the map can travel as an intent extra. getMap may return null, which the service
 * checks.
 */
public class TelrelorSaveService$StringIntegerMap implements Serializable {
    public TelrelorSaveService$StringIntegerMap(Map<String, Integer> map) {
        this.map = map;
    }

    public final Map<String, Integer> getMap() {
        return this.map;
    }

    private Map<String, Integer> map;
}
