/*
 * Gson deserializer for Double values that reads the JSON element as text and parses it, turning
 * any text Double.valueOf rejects into 0.0 instead of failing the whole parse.
 */
package com.norleno.catalistdigital.mobile.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class EveryoneKnowsEmptyStringsAreNotDoublesDeserializer implements JsonDeserializer<Double>
{
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext
        context)
    {
        Double asDouble;
        try
        {
            asDouble=Double.valueOf(json.getAsString());
        }
        catch(NumberFormatException e)
        {
            // So "abc" yields 0.0, which callers cannot tell apart from a real zero.
            return 0.0;
        }

        return asDouble;
    }
}
