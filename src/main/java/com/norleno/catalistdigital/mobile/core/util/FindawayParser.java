/*
 * Streams a JSON response object and keeps only its content_list array, bound as CatalistContent
 * objects, while consuming and discarding the status, availability, duration, time and message
 * fields. parseContentList walks the top-level keys and hands the reader to parseCatalistContents
 * when it reaches the array, and that method binds each element with Gson. I/O errors from the
 * reader are rethrown as JsonSyntaxException.
 */
package com.norleno.catalistdigital.mobile.core.util;

import com.norleno.catalistdigital.model.CatalistContent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FindawayParser {

    public List<CatalistContent> parseContentList(JsonReader reader)
    {Log.d("FindawayParser","PARSING!!!!");
        List<CatalistContent> contentList = new ArrayList<>();
        try
        {
            reader.beginObject();
            while(reader.hasNext())
            {
                String name = reader.nextName();
                Log.d("FindawayParser","Name is " + name);
                // Known keys are read with typed calls, so a value of another type (for example
                // status sent as a string) throws IllegalStateException instead of being skipped;
                // unknown keys fall to skipValue.
                if(name.equals("status"))
                {
                    reader.nextBoolean();
                }
                else if(name.equals("available"))
                {
                    reader.nextBoolean();
                }
                else if(name.equals( "activationDuration") && reader.peek() != JsonToken.NULL)
                {
                    // Reached only for a non-null value; a null activationDuration fails the guard
                    // and is consumed by skipValue in the last branch.
                    reader.nextInt();
                }
                else if(name.equals("content_list"))
                {
                    // If content_list appears twice the later array wins; if it never appears, the
                    // empty list created above is returned.
                    contentList = parseCatalistContents(reader);
                }
                else if(name.equals("sys_time"))
                {
                    reader.nextString();
                }
                else if(name.equals("message"))
                {
                    reader.nextString();
                }
                else
                    reader.skipValue();

            }
            // The object must be closed before returning, or the reader would be left inside it
            // for any caller that keeps reading.
            reader.endObject();
        }
        catch(IOException e){e.printStackTrace(); throw new JsonSyntaxException(e);}
        return contentList;

    }

    private static List<CatalistContent> parseCatalistContents(JsonReader reader)
    {
        List<CatalistContent> contentList = new ArrayList<>();

        // A plain Gson instance, so the custom empty-string number deserializers are not applied
        // to these elements.
        Gson gson = new Gson();

        try
        {
            reader.beginArray();
            while(reader.hasNext())
            {
                // Reading from the JsonReader consumes exactly one array element and leaves the
                // reader at the next one.
                CatalistContent content = gson.fromJson(reader,CatalistContent.class);
                // Precondition: every element must be a non-null object with a chapters list,
                // since this log line dereferences both.
                Log.d("FindawayParser",content.title + " has " + content.chapters.size() + " chapters!");
                contentList.add(content);
            }
            reader.endArray();
        }
        catch(IOException e){e.printStackTrace(); throw new JsonSyntaxException(e);}
        return contentList;

    }
}
