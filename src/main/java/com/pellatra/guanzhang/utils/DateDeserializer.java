/*
 * Gson adapter that turns a JSON number into a Date of those epoch milliseconds, and any other
 * primitive's text into a Date parsed as yyyy-MM-dd HH:mm:ss in the default time zone.
 */
package com.pellatra.guanzhang.utils;

import android.annotation.SuppressLint;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 毫秒数或 "yyyy-MM-dd HH:mm:ss" 文本转为日期
 */
@SuppressLint("SimpleDateFormat")
public class DateDeserializer implements JsonDeserializer<Date> {
	@Override
	public Date deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		// getAsJsonPrimitive throws on a JSON object or array, so only primitives get past this
		// line.
		if (json.getAsJsonPrimitive().isNumber()) {
			return new Date(json.getAsLong());
		}
		try {
			// A new formatter on every call avoids sharing a SimpleDateFormat between threads;
			// text in another layout, e.g. with slashes, becomes a JsonParseException.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.getAsString());
		} catch (ParseException e) {
			throw new JsonParseException(e);
		}
	}
}
