/*
 * Gson deserializer for Float values that parses the element's text and maps any text
 * Float.valueOf rejects to 0.0f rather than failing the parse.
 */
package com.norleno.catalistdigital.mobile.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class EveryoneKnowsEmptyStringsAreNotFloatsDeserializer implements JsonDeserializer<Float>
{
    public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext
        context)
    {
        Float asFloat;
        try
        {
            asFloat=Float.valueOf(json.getAsString());
        }
        catch(NumberFormatException e)
        {
            // E.g. "x1" becomes 0.0f, while "1e3" still parses to 1000.0.
            return 0.0f;
        }

        return asFloat;
    }
}
