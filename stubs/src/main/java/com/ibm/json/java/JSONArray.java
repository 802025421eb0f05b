/*
 * Stand-in for IBM's JSON4J JSONArray, which no registry serves: a JSON array as a list, its
 * elements as JSONObject.parse makes them.
 */
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
