/*
 * Holds one Volley request queue backed by MultipartHttpStack, through which HttpHelper queues
 * requests and cancels them by tag. The queue is static but only assigned when getInstance first
 * constructs the manager, so getInstance must run before add, and cancel does nothing while there
 * is no queue.
 */
package com.bellebex.ultimatefram.net;

import android.content.Context;

import com.bellebex.ultimatefram.util.ValueUtils;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * 网络请求队列管家，由此管家管理网络请求队列空间
 */
public class RequestManager {
    /**
     * 单例的请求队列管家核心
     */
    private static RequestManager instance;
    /**
     * 网络请求队列
     */
    private static RequestQueue queue;

    private RequestManager(Context context) {
        queue = Volley.newRequestQueue(context, new MultipartHttpStack());
    }

    /**
     * 创建或复用一个请求队列管家
     * @param context 当前请求队列使用的上下文
     * @return com.bellebex.ultimatefram.net.RequestManager 请求队列的管家
     */
    public static RequestManager getInstance(Context context) {
        // Later calls return the first instance and ignore their context argument.
        return instance == null ? instance = new RequestManager(context) : instance;
    }

    /**
     * 添加用于网络请求的相关对象到请求队列
     */
    public static void add(Request<?> request, Object tag) {
        ValueUtils.checkApplication(queue);
        if (tag != null) {
            // A null tag leaves the request's existing tag in place.
            request.setTag(tag);
        }
        queue.add(request);
    }

    /**
     * 移除请求队列中的一个请求对象
     */
    public static void cancel(Object tag) {
        if (queue != null) {
            queue.cancelAll(tag);
        }
    }
}
