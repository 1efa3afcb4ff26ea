package com.obtalin.core.json;

import com.google.gson.Gson;

/**
 * json解析类
 */
public class HttpJsonAdapter
{
    private static final HttpJsonAdapter instance = new HttpJsonAdapter();

    private final Gson gson = new Gson();

    public static HttpJsonAdapter getInstance()
    {
        return instance;
    }

    /** Throws JsonSyntaxException when the text is not JSON of that shape. */
    public <T> T get(String json, Class<T> clazz)
    {
        return gson.fromJson(json, clazz);
    }
}
