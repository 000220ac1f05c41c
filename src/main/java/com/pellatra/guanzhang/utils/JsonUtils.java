/*
 * Converts between JSON text and objects with Gson. stringToJson parses into the given type, or
 * JsonResponse<String> when none is given, using custom Date adapters and a yyyy-MM-dd HH:mm:ss
 * pattern; toJsonString serializes a list.
 */
package com.pellatra.guanzhang.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pellatra.guanzhang.bean.JsonResponse;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class JsonUtils {
    public static <T> T stringToJson(String json, Type type) {
        JsonResponse<String> t = null;
        Type jsonType = type;
        if(type == null) {
            jsonType = new TypeToken<JsonResponse<String>>() {}.getType();
        }

        try {
        	GsonBuilder gb = new GsonBuilder();  
        	
        	gb.registerTypeAdapter(Date.class, new DateSerializer()).setDateFormat(DateFormat.LONG);  
        	gb.registerTypeAdapter(Date.class, new DateDeserializer()).setDateFormat(DateFormat.LONG);
        			
        			
        	Gson gson = gb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();  
            t = gson.fromJson(json, jsonType);
            System.out.println(t);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The cast to T is unchecked, so a mismatched type fails with ClassCastException in the
        // caller.
        return (T)t;
    }
    
    public static String toJsonString(List<?> list){
    	Gson gson = new Gson();
    	return gson.toJson(list);
    }
}
