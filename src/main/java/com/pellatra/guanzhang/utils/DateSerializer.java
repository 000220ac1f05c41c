/*
 * Gson adapter that writes a Date as its epoch milliseconds, the numeric form that
 * DateDeserializer reads back into the same instant.
 */
package com.pellatra.guanzhang.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * 日期转为毫秒数
 */
public class DateSerializer implements JsonSerializer<Date> {
	@Override
	public JsonElement serialize(Date src, Type typeOfSrc,
			JsonSerializationContext context) {
		return new JsonPrimitive(src.getTime());
	}
}
