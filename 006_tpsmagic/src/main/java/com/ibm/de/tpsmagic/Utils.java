/*
 * Static helpers that release Domino objects through recycle, singly or across a collection, and
 * read typed values from a Gson JsonObject by key, returning null or a given default when the key
 * is absent.
 */
package com.ibm.de.tpsmagic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

import lotus.domino.Base;
import lotus.domino.NotesException;

public class Utils {

	/**
	 * Null is ignored, and a NotesException from recycle is discarded so that cleanup does not
	 * propagate a failure.
	 */
	public static void shred(Base moriturus) {
		if (moriturus != null) {
			try {
				moriturus.recycle();
			}
			catch (NotesException ne) {}
			moriturus = null;
		}
	} 

	/**
	 * A null collection is ignored; each element goes through the single-object overload.
	 */
	public static void shred(Collection<Base> morituri) {
		if (morituri != null)
			morituri.forEach(moriturus -> shred(moriturus));
		} 
	
	public static String getStringFromJson (JsonObject jObject, String paramName) {
		// Stays null and is returned when the key is absent.
		String param = null;
		
		if (jObject.has(paramName)) {
			JsonElement jElement = jObject.get(paramName);
			if (jElement != null) {
				param = jElement.getAsString();
				return param;
			}
		}		
		return param;
	}
	
	public static Integer getIntFromJson (JsonObject jObject, String paramName) {
		Integer param = null;
		
		if (jObject.has(paramName)) {
			JsonElement jElement = jObject.get(paramName);
			if (jElement != null) {
				// Gson also parses numeric strings, so "42" yields 42.
				param = jElement.getAsInt();
				return param;
			}
		}		
		return param;
	}
	
	public static JsonElement getElementFromJson (JsonObject jObject, String paramName) {
		
		if (jObject.has(paramName)) {
			JsonElement jElement = jObject.get(paramName);
			if (jElement != null) {
				return jElement;
			}
		}		
		return null;
	}
	
	public static Boolean getBooleanFromJson(JsonObject jObject, String paramName, Boolean defaultValue) {
		
		if(jObject.has(paramName)) {
			JsonElement value = jObject.get(paramName);
			// non-primitive values (null, objects, arrays) fall back to the default
			if (value != null && value.isJsonPrimitive()) {
				JsonPrimitive jp = value.getAsJsonPrimitive();
				// Only a real boolean counts: the string "true" is a primitive but not a boolean,
				// so the default is returned.
				if (jp.isBoolean()) return value.getAsBoolean();
			}
		}
		return defaultValue;
	}
}
