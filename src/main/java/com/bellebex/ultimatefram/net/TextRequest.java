/*
 * Volley request whose result is the response body decoded to a String, delivered with the
 * request's flag and tags to a Listener; errors go to the same Listener. Its text and file
 * parameters are exposed through MultipartSource, which makes MultipartHttpStack send it over
 * Apache HttpClient with a multipart body for POST and PUT.
 */
package com.bellebex.ultimatefram.net;

import com.bellebex.ultimatefram.util.IoUtils;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 纯文本（xml和new String（Byte[] data，String charset））请求对象
 * <li>这里使用Volley方式作为辅助调用工具</li>
 * <li>该请求的结果只是返回一个文本，而不是其他任何的Bitmap和其他类型</li>
 */
public class TextRequest extends Request<String> implements MultipartSource {
    /**
     * 请求的文本参数
     */
    private final Map<String, String> params;
    /**
     * 请求的文件类参数
     */
    private final Map<String, BitmapMap.BitmapEntry> fileParts;
    /**
     * 请求队列返回的监听器
     */
    private final Listener listener;
    /**
     * 请求队列的一个请求整型标识
     */
    private final int flag;
    /**
     * 请求队列返回的扩展参数（标签）
     */
    private final Object[] tags;

    public TextRequest(int method, String url, Listener listener, int flag, Map<String, String> params, Map<String, BitmapMap.BitmapEntry> fileParts, Object... tags) {
        // No Volley error listener is passed, because deliverError is overridden to report errors
        // to the Listener instead.
        super(method, url, null);
        this.fileParts = fileParts;
        this.params = params;
        this.listener = listener;
        this.flag = flag;
        this.tags = new WeakReference<>(tags).get();
    }

    /**
     * 重写结析网络请求，这里以字节字符串的流作为数据读取方式
     * */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = "";
        // 获取接口返回的字符集
        String charset = HttpHeaderParser.parseCharset(response.headers);
        ByteArrayInputStream bs = new ByteArrayInputStream(response.data);
        StringBuilder sb = new StringBuilder(); // 输入流读取结果
        int len; // 流分段
        // The buffer holds the whole body, so the body is decoded in a single pass.
        byte[] buf = new byte[Math.max(response.data.length, 1)]; // 最大分段内容

        try {
            // An empty body gives a 1-byte buffer whose first read returns -1, so the result is
            // the empty string.
            while ((len = bs.read(buf)) != -1) {
                // The charset comes from the Content-Type header, with Volley falling back to
                // ISO-8859-1 when none is named; an unknown charset name makes new String throw
                // UnsupportedEncodingException, an IOException, which turns the response into a
                // ParseError.
                String mStr = new String(buf, 0, len, charset);
                sb.append(mStr);
            }
            parsed = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        } finally {
            IoUtils.close(bs);
        }
        // parseCacheHeaders supplies the entry Volley's cache stores alongside the text.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * 扩展Volley的响应
     */
    @Override
    protected void deliverResponse(String response) {
        // Routing through deliverString lets a subclass override that method to change how text
        // reaches the listener.
        deliverString(response);
    }

    /**
     * 返回结果传递
     */
    protected void deliverString(String response) {
        // A null listener drops the result.
        if (listener != null) {
            listener.onResponse(response, flag, tags);
        }
    }

    /**
     * 错误返回
     */
    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            listener.onError(error, flag, tags);
        }
    }

    /**
     * 获取请求的文本参数
     */
    @Override
    public Map<String, String> getParams()  {
        return params;
    }

    /**
     * 获取请求的文件类参数
     */
    @Override
    public Map<String, BitmapMap.BitmapEntry> getFileParts() {
        return fileParts;
    }

    @Override
    public String getBodyContentType() {
        // Returning null keeps MultipartHttpStack from adding a Content-Type header, so the
        // request takes it from the multipart entity, which carries the boundary.
        return null;
    }

    /**
     * 响应对象的拓展监听器
     */
    public interface Listener {
        /**
         * 请求成功回调
         * @param response 返回的文本
         * @param flag 请求队列的响应整型标识
         * @param tags 请求队列的扩展标签
         */
        void onResponse(String response, int flag, Object... tags);

        /**
         * 响应错误回调
         * @param error 请求错误对象
         * @param flag 请求队列的响应整型标识
         * @param tags 请求队列的扩展标签
         */
        void onError(VolleyError error, int flag, Object... tags);
    }
}
