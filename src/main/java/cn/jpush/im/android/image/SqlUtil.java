package cn.jpush.im.android.image;

import cn.jpush.im.android.tasks.JsonModels;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;

// Selection builders and parsers of event descriptions
public final class SqlUtil {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    // "c1=? AND c2=?", paired with args in the same column order
    public static String buildSelection(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            // Column names are written as given; values go only through the ? args.
            sb.append(column).append("=?");
        }
        return sb.toString();
    }

    // "column IN (1,2,3)"; the ids are numbers, so they are written inline; "" for no ids
    public static String buildInSelection(String column, Collection<Long> ids) {
        // No ids give "" rather than an invalid "IN ()".
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (Long id : ids) {
            sb.append(id.longValue()).append(',');
        }
        // The trailing comma becomes the closing parenthesis: ids 1, 2 give "col IN (1,2)".
        sb.setCharAt(sb.length() - 1, ')');
        return sb.toString();
    }

    // Description of a group-info-updated event; null when it can't be read
    public static JsonModels.UpdateEntity parseUpdateEntity(String json) {
        return JsonUtils.fromJson(json, JsonModels.UpdateEntity.class);
    }

    // New owner in the description of an exit/removal event: {"owner": id} or a bare id; 0 if absent
    public static long parseOwnerId(String json) {
        if (isEmpty(json)) {
            return 0;
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            // Object form: the "owner" member is taken. A bare value is used as it is.
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                e = o.get("owner");
            }
            // A missing owner, null or array/object gives 0. A non-numeric string throws and also
            // ends as 0.
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
        } catch (RuntimeException ex) {
            Logger.warn("SqlUtil", "no id in: " + json);
            return 0;
        }
    }
}
