/*
 * Gson deserializer for Integer values that parses the element's text and returns 0 for any text
 * Integer.valueOf rejects.
 */
package com.norleno.catalistdigital.mobile.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class EveryoneKnowsEmptyStringsAreNotIntegersDeserializer implements JsonDeserializer<Integer>{
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext
        context)
    {
        Integer asInt;
        try
        {
            asInt=Integer.valueOf(json.getAsString());
        }
        catch(NumberFormatException e)
        {
            // Decimals are rejected as well, so "3.5" becomes 0 rather than 3.
            return 0;
        }

        return asInt;
    }
}
