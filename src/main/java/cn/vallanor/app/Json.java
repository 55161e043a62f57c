/*
 * Serializes org.json values to text through android.util.JsonWriter by recursing over nested
 * objects and arrays. It writes null and JSONObject.NULL as JSON null, along with numbers,
 * booleans and strings, and any other type throws JSONException. Writer IOExceptions are rethrown
 * as JSONException, so callers handle a single exception type.
 */
package cn.vallanor.app;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    static String stringify(Object value) throws JSONException {
        StringWriter text = new StringWriter();
        try (JsonWriter writer = new JsonWriter(text)) {
            // Wrapped in an array so that any value may be written at the top level.
            writer.beginArray();
            write(writer, value);
            writer.endArray();
        } catch (IOException error) {
            throw new JSONException(error);
        }
        String json = text.toString();
        return json.substring(1, json.length() - 1);
    }

    private static void write(JsonWriter writer, Object value) throws IOException, JSONException {
        if (value == null || value == JSONObject.NULL) {
            writer.nullValue();
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            writer.beginObject();
            // Keys are written in the order JSONObject.keys() yields them.
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String name = it.next();
                writer.name(name);
                write(writer, object.get(name));
            }
            writer.endObject();
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            writer.beginArray();
            for (int i = 0; i < array.length(); i++) write(writer, array.get(i));
            writer.endArray();
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Boolean) {
            writer.value(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            writer.value((String) value);
        } else {
            throw new JSONException("不支持的JSON值类型");
        }
    }
}
