package elbelor.rpt;

import com.google.gson.JsonObject;

/**
 * Version of the way a report writes lesion positions; reports without the marker are version 0.
 */
public final class PositionSchema {
    public static final String KEY = "positionSchemaVersion";

    private PositionSchema() {
    }

    public static int readSchemaVersionFrom(JsonObject jsonObj) {
        try {
            return jsonObj != null && jsonObj.has(KEY) ? jsonObj.get(KEY).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
