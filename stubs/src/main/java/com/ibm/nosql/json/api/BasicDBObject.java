/*
 * Stand-in for IBM's NoSQL BasicDBObject, which no registry serves: a JSON object as a map of its
 * members in document order.
 */
package com.ibm.nosql.json.api;

import java.util.LinkedHashMap;

public class BasicDBObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
