// Stand-in for Minecraft's GsonHelper: typed reads of JSON members, failing on wrong types and missing required members.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        // The message shows the element itself, where Minecraft names its JSON type.
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
    }

    public static JsonArray convertToJsonArray(JsonElement e, String name) {
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
    }

    public static String convertToString(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + e);
    }

    public static boolean convertToBoolean(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + e);
    }

    public static int convertToInt(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be a Int, was " + e);
    }

    private static JsonElement required(JsonObject json, String name) {
        if (json.has(name)) return json.get(name);
        // Minecraft's message also names the expected type; this one gives only the member name.
        throw new JsonSyntaxException("Missing " + name);
    }

    public static JsonObject getAsJsonObject(JsonObject json, String name) {
        return convertToJsonObject(required(json, name), name);
    }

    public static JsonArray getAsJsonArray(JsonObject json, String name) {
        return convertToJsonArray(required(json, name), name);
    }

    public static String getAsString(JsonObject json, String name) {
        return convertToString(required(json, name), name);
    }

    public static String getAsString(JsonObject json, String name, String fallback) {
        return json.has(name) ? convertToString(json.get(name), name) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String name, boolean fallback) {
        return json.has(name) ? convertToBoolean(json.get(name), name) : fallback;
    }

    public static int getAsInt(JsonObject json, String name, int fallback) {
        return json.has(name) ? convertToInt(json.get(name), name) : fallback;
    }
}
