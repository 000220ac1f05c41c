/*
 * Process-wide JSON category caches, starting as empty arrays rather than null.
 */
package com.pellatra.guanzhang;

import org.json.JSONArray;

public class SystemParam {
    /**
     * While empty, SelectTypeActivity fetches categories and stores the reply here.
     */
    public static JSONArray WORKS_TYPE_JSON = new JSONArray();
    public static JSONArray KNOWLEDGE_TYPE_JSON = new JSONArray();
}
