package elbelor.busreport.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.StringJoiner;

/**
 * Reads the report's BI-RADS diagnosis list, "birads_list" beside "mass_list": one BiRadsDataModel
 * object per lesion, whose features are interpreted with the settings' thresholds and written into
 * the load message.
 */
public class BiRadsSessionApplier implements IReportSessionApplier {
    public static final String KEY = "birads_list";

    @Override
    public void applyBiRadsDiag(JsonObject jsonObject, StringJoiner text) {
        if (jsonObject == null || !jsonObject.has(KEY) || !jsonObject.get(KEY).isJsonArray()) {
            text.add("read birads diagnosis failed : no '" + KEY + "'");
            return;
        }
        JsonArray list = jsonObject.getAsJsonArray(KEY);
        for (int i = 0; i < list.size(); i++) {
            JsonElement element = list.get(i);
            BiRadsDataModel model = new BiRadsDataModel();
            if (!element.isJsonObject() || !model.loadJson(element.getAsJsonObject())) {
                text.add("birads " + (i + 1) + " : not readable");
                continue;
            }
            text.add(String.format("birads %d : shape=%s, orientation=%s, margin=%s, lesion boundary=%s, echo pattern=%s",
                    i + 1, model.getShape().name(), model.getOrientation().name(), model.getMargin().name(),
                    model.getLesionBoundary().name(), model.getEchoPattern().name()));
        }
    }
}
