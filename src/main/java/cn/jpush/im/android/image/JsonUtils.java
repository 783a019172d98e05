/*
 * Parses and writes the SDK's JSON through one shared Gson instance. Both parse methods turn null,
 * empty or malformed input into a logged null rather than an exception, so callers test the result
 * for null.
 */
package cn.jpush.im.android.image;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

// Gson for the SDK: fields map to snake_case keys (msgBody <-> msg_body); @SerializedName wins
public final class JsonUtils {

    /**
     * Gson instances are thread-safe, so this single instance can serve every caller.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    // null for null/empty or malformed JSON
    public static <T> T fromJson(String json, Class<T> cls) {
        // Null and empty input give null without calling Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            Logger.warn("JsonUtils", "bad json for " + cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A TypeToken carries generic targets such as a list of a model, which a Class cannot express.
     */
    public static <T> T fromJson(String json, TypeToken<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type.getType());
        } catch (JsonParseException e) {
            Logger.warn("JsonUtils", "bad json for " + type + ": " + e.getMessage());
            return null;
        }
    }

    public static String toJson(Object o) {
        // A null argument is written as the JSON text null.
        return GSON.toJson(o);
    }
}
