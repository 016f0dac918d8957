package elbelor.util.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonUtil {

    private JsonUtil() {
    }

    /** NaN and infinite values are written as they are instead of failing the save. */
    public static Gson createGson() {
        return new GsonBuilder().serializeSpecialFloatingPointValues().create();
    }
}
