package elbelor.cmn;

import com.google.gson.JsonObject;

/**
 * An object that writes itself into a JsonObject and reads itself back.
 */
public interface IJsonArchive {
    boolean saveJson(JsonObject jsonObj);

    boolean loadJson(JsonObject jsonObj);

    /** Data from the AI server, read like a saved file unless the class says otherwise. */
    default boolean loadJsonFromAIServer(JsonObject jsonObj) {
        return loadJson(jsonObj);
    }
}
