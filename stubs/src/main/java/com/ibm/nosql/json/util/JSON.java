/*
 * Stand-in for IBM's NoSQL JSON utility, which no registry serves: parsing by Jackson into the
 * BasicDBObject and BasicDBList stand-ins.
 */
package com.ibm.nosql.json.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;

public class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The value of the JSON text: objects are BasicDBObjects, arrays BasicDBLists, integers that
     * fit Integers, other integers Longs, other numbers Doubles.
     */
    public static Object parse(String json) {
        try {
            return convert(MAPPER.readTree(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object convert(JsonNode node) {
        if (node.isObject()) {
            BasicDBObject object = new BasicDBObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                object.put(field.getKey(), convert(field.getValue()));
            }
            return object;
        }
        if (node.isArray()) {
            BasicDBList list = new BasicDBList();
            for (JsonNode element : node) {
                list.add(convert(element));
            }
            return list;
        }
        if (node.isInt()) {
            return node.intValue();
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
}
