package com.telmelio.ability.tracking.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    public static final JsonUtil INSTANCE = new JsonUtil();

    private JsonUtil() {
    }

    public final String compact(JSONObject json) {
        return json.toString();
    }

    public final JSONObject deepCopy(JSONObject json) throws JSONException {
        // This round-trips through text, so nested objects and arrays are new instances too.
        return new JSONObject(json.toString());
    }

    public final Object fromJsonValue(Object value) {
        // JSONObject.NULL and Java null both become null, so a key holding a JSON null stays in
        // the map with a null value.
        if (value == null || value.equals(JSONObject.NULL)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            ArrayList arrayList = new ArrayList(((JSONArray) value).length());
            int length = ((JSONArray) value).length();
            for (int i = 0; i < length; i++) {
                arrayList.add(INSTANCE.fromJsonValue(((JSONArray) value).opt(i)));
            }
            return arrayList;
        }
        return value;
    }

    public final Map<String, Object> jsonToMap(JSONObject json) {
        // LinkedHashMap keeps the order that keys() returns; a null input yields an empty map.
        Map<String, Object> linkedHashMap = new LinkedHashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                linkedHashMap.put(key, fromJsonValue(json.opt(key)));
            }
        }
        return linkedHashMap;
    }

    public final JSONObject mapToJson(Map<String, ? extends Object> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            Iterator<? extends Map.Entry<String, ? extends Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ? extends Object> entry = it.next();
                // Null values become JSONObject.NULL, so the key is kept; putting a plain null
                // would remove it.
                jsonObject.put(entry.getKey(), INSTANCE.toJsonValue(entry.getValue()));
            }
            return jsonObject;
        } catch (JSONException e) {
            // A JSONException from put, such as for a NaN or infinite Double, is rethrown without
            // being wrapped.
            throw sneakyThrow(e);
        }
    }

    public final Object toJsonValue(Object obj) {
        if (obj == null) {
            return JSONObject.NULL;
        } else if (obj instanceof JSONObject) {
            return obj;
        } else {
            if (!(obj instanceof JSONArray)) {
                if (obj instanceof Map) {
                    return INSTANCE.mapToJson((Map) obj);
                }
                // Only List is converted; other Iterables such as a Set fall through to
                // toString().
                if (obj instanceof List) {
                    JSONArray array = new JSONArray();
                    Iterator it = ((Iterable) obj).iterator();
                    while (it.hasNext()) {
                        array.put(INSTANCE.toJsonValue(it.next()));
                    }
                    return array;
                } else if ((obj instanceof Boolean) || (obj instanceof Integer) || (obj instanceof Long) || (obj instanceof Double) || (obj instanceof Float)) {
                    return obj;
                } else {
                    if (obj instanceof String) {
                        return obj;
                    }
                    // Other Number types, such as BigDecimal, pass through unchanged; any
                    // remaining object becomes its toString().
                    if (obj instanceof Number) {
                        return obj;
                    }
                    return obj.toString();
                }
            } else {
                return obj;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
