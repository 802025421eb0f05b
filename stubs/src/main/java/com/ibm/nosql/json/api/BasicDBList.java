/*
 * Stand-in for IBM's NoSQL BasicDBList, which no registry serves: a JSON array as a list whose
 * elements are also reached by their index as text.
 */
package com.ibm.nosql.json.api;

import java.util.ArrayList;

public class BasicDBList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /** The element at the index written as text, e.g. "0". */
    public Object get(String key) {
        return get(Integer.parseInt(key));
    }
}
