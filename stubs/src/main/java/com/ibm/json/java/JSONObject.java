/*
 * Stand-in for IBM's JSON4J JSONObject, which no registry serves: the members the web server
 * calls, with parsing and writing done by Jackson.
 */
package com.ibm.json.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object as a map of its members in document order: nested objects are JSONObjects,
 * arrays JSONArrays, integers Longs, other numbers Doubles.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static JSONObject parse(String json) throws IOException {
        JsonNode node = MAPPER.readTree(json);
        if (node == null || !node.isObject()) {
            throw new IOException("Not a JSON object");
        }
        return (JSONObject) convert(node);
    }

    static Object convert(JsonNode node) {
        if (node.isObject()) {
            JSONObject object = new JSONObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                object.put(field.getKey(), convert(field.getValue()));
            }
            return object;
        }
        if (node.isArray()) {
            JSONArray array = new JSONArray();
            for (JsonNode element : node) {
                array.add(convert(element));
            }
            return array;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        return node.isNull() ? null : node.textValue();
    }

    public String serialize() throws IOException {
        return MAPPER.writeValueAsString(this);
    }
}
