/*
 * Fetches a URL with a GET through the connection that Configuration builds, returns the body as
 * UTF-8 text, and keeps bodies in an in-memory cache keyed by URL. requesturl answers from the
 * cache when asked to; otherwise it connects, reads the body, updates the cache and records the
 * outcome in the static errType. The urlConnection field holds the live connection only while a
 * request runs, so cancel can disconnect it from outside, and the finally block disconnects and
 * clears it when the request ends.
 */
package com.obtalin.core.http;

import com.obtalin.jsnccqjy.common.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * http请求类
 * 
 */

public class HttpConnection
{
	 // 连接服务器超时
    public static final int ERR_CONNECT_TIMEOUT = 901;
    // 用户未登陆
    public static final int ERR_NOLOGIN = 423;
    // 禁止访问
    public static final int ERR_REJECT = 403;
    // 服务器异常
    public static final int ERR_SERVER = 500;
    // 服务器暂停服务
    public static final int ERR_SERVER_NOT_AVAILABLE = 503;
    // 没有错误
    public static final int ERR_NONE = 200;
    // 验证失败
    public static final int ERR_VALIDATE_ERROR = 401;
    // 未验证成功
    public static final int ERR_INVALID_PASSWORD = 422;
    // 请求无效
    public static final int ERR_INVALID_REQUEST = 400;
    // 请求过大
    public static final int ERR_BIG_REQUEST = 413;
    // 其他错误
    public static final int ERR_OTHERS = 999;
    /**
     * Shared by all instances. Each request resets it to ERR_NONE first, then a failure sets it to
     * the HTTP status, ERR_CONNECT_TIMEOUT or ERR_OTHERS.
     */
    private static int errType = ERR_NONE;
    private static int MAX_CACHE_SIZE = 30;
    /**
     * Keyed by the full request URL, valued by the decoded response body. Entries stay until one
     * of the removeDataCache methods drops them; all go once MAX_CACHE_SIZE is reached.
     */
    Map<String, String> dataCache = new HashMap<String, String>();
    private HttpURLConnection urlConnection = null;
    public void cancel()
    {
        // Reads the field once into a local, so the null check and the disconnect act on the same
        // object.
        HttpURLConnection connection = urlConnection;
        if (connection != null)
        {
            connection.disconnect();
            urlConnection = null;
        }
    }

    public void Finish()
    {
        if (urlConnection != null)
        {
            urlConnection.disconnect();
        }
    }

	private void saveDataCache(String key, String value)
    {
        // Eviction clears the whole map rather than one entry: once 30 entries are stored, the
        // next save empties the map and leaves only the new entry.
        if (dataCache.size() >= MAX_CACHE_SIZE)
        {
            removeDataCache();
        }
        dataCache.put(key, value);
    }

    private void removeDataCache(String key)
    {
        Iterator it = dataCache.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            String key2 = entry.getKey().toString();
            // Both keys are compared with any currentPage=N removed, so every page of one query
            // goes together: "list.do?currentPage=2&type=1" and "list.do?currentPage=5&type=1"
            // both reduce to "list.do?&type=1" and match.
            key2 = key2.replaceAll("currentPage=\\d+", "");
            if (key2.equals(key.replaceAll("currentPage=\\d+", "")))
            {
                it.remove();
            }
        }
    }
    
    public void removeDataCache()
    {
        Iterator<Map.Entry<String, String>> iterator = dataCache.entrySet().iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }


    /**
     * key 为URL地址 value 为返回的json字符串
     */
    public String requesturl(String url, boolean usecache)
    {
    	System.err.println(url);
        errType = ERR_NONE;
        String responString = null;
        // 如果开启了缓存且有缓存时,直接返回缓存内容
        if (usecache)
        {
            if (dataCache.containsKey(url))
            {
                String str = dataCache.get(url);
                if (str != null)
                {
                    return str;
                }
            }
        }
        try
        {
            urlConnection = Configuration.getInstance().getHttpURLConnection(url, "GET", "application/json", "");

            urlConnection.connect();

            int httpStatus = urlConnection.getResponseCode();

            if (httpStatus == HttpURLConnection.HTTP_OK)
            {
                InputStream is = urlConnection.getInputStream();
                // 取得返回结果,转换回文字
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads up to 1024 bytes at a time until read returns -1. An empty body leaves
                // responString null, so nothing is cached for it.
                while ((len = is.read(buffer, 0, 1024)) != -1)
                {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                if (data.length > 0)
                {
                    responString = new String(data, "UTF-8");
                }
                is.close();
                is = null;
                baos.close();
                baos = null;
                // With the cache off, a URL already cached has its entry dropped, along with every
                // other page of the same query, and only this URL is stored again with the fresh
                // body. A URL not already cached is not added.
                if (!usecache)
                {
                    if (dataCache.containsKey(url))
                    {
                        removeDataCache(url);
                        if (responString != null) 
                        {
                            saveDataCache(url, responString);
                        }
                    }
                }
                if (usecache && responString != null)
                {
                    saveDataCache(url, responString);
                }
            }
            else
            {
                // Any status other than 200 is stored unchanged, so callers compare errType
                // against constants such as ERR_NOLOGIN or ERR_SERVER.
                errType = httpStatus;
                responString = null;
            }
        }
        catch (IOException e)
        {
            // Every IOException, not only a timeout, is reported as ERR_CONNECT_TIMEOUT.
            errType = ERR_CONNECT_TIMEOUT;
            responString = null;
        }
        catch (Exception e){
        	errType = ERR_OTHERS;
        	responString = null;
        } finally
        {
            HttpURLConnection connection = urlConnection;
            if (connection != null)
            {
                connection.disconnect();
                urlConnection = null;
            }
        }
       
        return responString;
    }
}
