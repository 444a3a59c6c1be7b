/*
 * Sends HTTP requests and downloads files for callers that get results through
 * TextRequest.Listener. The instance request and post methods build a TextRequest, queue it
 * through RequestManager under requestTag with the tags from setTags, and Volley then calls the
 * listener. The static post builds an Apache multipart POST, runs it on a new thread and hands the
 * outcome through UiHandler to a CallbackAdapter that calls the listener. download runs a
 * DownloadTask that reports to the instance's Callback and writes to savePath; the static
 * asyncTasks map, shared by all instances and keyed by tag, lets cancel(tag) stop it.
 */
package com.bellebex.ultimatefram.net;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.ValueUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 简单的网络请求拓展
 */
public class HttpHelper {
    /**
     * 存储所有的异步访问任务
     */
    private final static HashMap<Object, AsyncTask> asyncTasks = new LinkedHashMap<>();
    /**
     * 网络数据下载到本地的异步回溯器
     */
    private Callback callback;
    /**
     * 下载文件的存储地址
     */
    private String savePath;
    /**
     * 网络请求队列的扩展标签
     */
    private Object[] tags;
    /**
     * 网络请求的文本监听器
     */
    private final TextRequest.Listener listener;
    /**
     * 网络请求的标记，一个标签可能对应多个请求
     */
    private final Object requestTag;
    /**
     * 异步的附属请求参数
     */
    private Object[] args;

    /**
     * With no Callback, download can still be called but fetches nothing, because runInBackground
     * needs a Callback, and onDownloadResult then reports nothing.
     */
    private HttpHelper(Object requestTag, TextRequest.Listener listener) {
        this.requestTag = requestTag;
        this.listener = listener;
    }

    private HttpHelper(Object requestTag, TextRequest.Listener listener, Callback callback, String savePath, Object[] args) {
        this.requestTag = requestTag;
        this.listener = listener;
        this.callback = callback;
        this.args = args;
        this.savePath = savePath;
    }

    /**
     * 创建一个默认的HTTP服务代理类，该类属于被回调类
     * @param requestTag 本请求的标签
     * @param listener 本请求异步返回的结果监听
     * @return com.bellebex.ultimatefram.net.HttpHelper 网络请求调度器
     */
    public static HttpHelper create(Object requestTag, TextRequest.Listener listener) {
        return new HttpHelper(requestTag, listener);
    }

    /**
     * 创建一个默认的HTTP服务代理类，其中默认使用了可以关联异步下载服务回调的请求服务类
     * @param requestTag 根据既定标签可以取消所有与之相关的异步加载服务的中断请求
     * @param listener 本请求异步返回的结果监听
     * @param callback 关联异步加载的回调类
     * @param savePath 异步加载文件保存路径
     * @param args 异步加载所需要的参数
     * @return com.bellebex.ultimatefram.net.HttpHelper 网络请求调度器
     */
    public static HttpHelper createWithCallback(Object requestTag, TextRequest.Listener listener, Callback callback, String savePath, Object... args) {
        return new HttpHelper(requestTag, listener, callback, savePath, args);
    }

    /**
     * 简单的网络请求调度器，只适合基于文本的请求，如果需要携带其他信息，可以调用request
     * @param tags 标签拓展内容，可以是列表或任意对象内容
     * @see com.bellebex.ultimatefram.net.HttpHelper#request(String, int, Map, int)
     * */
    public HttpHelper setTags(Object... tags) {
        // The array is read when a request is built, so tags must be set before request or post;
        // every later request from this instance carries the same array.
        this.tags = tags;
        return this;
    }

    /**
     * 用Post的网络请求方式返回一个结果
     * @param url 网络请求地址
     * @param dataParams 请求的参数
     */
    public void post(String url, Map<String, String> dataParams) {
        // The listener receives flag 0 with the response.
        post(url, dataParams, 0);
    }

    /**
     * 用Post的网络请求方式返回一个结果
     * @param url 网络请求地址
     * @param dataParams 请求的参数
     * @param flag 请求的标记
     */
    public void post(String url, Map<String, String> dataParams, int flag) {
        // This sends method 1, which MultipartHttpStack builds as a POST with
        // params in a multipart body.
        request(url, Request.Method.POST, dataParams, flag);
    }

    /**
     * 用指定方式（get或post）的网络请求方式返回一个结果
     * @param url 网络请求地址
     * @param method 请求方式
     * @param params 携带的文本信息
     * @param flag 请求标记
     */
    public void request(String url, int method, Map<String, String> params, int flag) {
        request(url, method, params, null, flag);
    }

    /**
     * 用指定方式的网络请求方式返回一个结果
     * @param url 网络请求地址
     * @param method 请求方式
     * @param params 携带的文本信息
     * @param fileParams 携带的文件信息
     * @param flag 请求标记
     */
    public void request(String url, int method, Map<String, String> params, Map<String, BitmapMap.BitmapEntry> fileParams, int flag) {
        String mUrl = url;
        // Only GET puts params in the URL. Other methods leave the URL unchanged.
        if (method == Request.Method.GET) {
            StringBuilder builder = new StringBuilder();
            // 如果遇到get，将参数编码拼接到尾部
            builder.append(url);
            if (params != null) {
                builder.append('?');
                for (Map.Entry<String, String> p : params.entrySet()) {
                    builder.append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue())).append('&');
                }
                // Drops the trailing '&'; with an empty params map it drops the '?' instead,
                // leaving the URL as given.
                builder.deleteCharAt(builder.length() - 1);
            }
            mUrl = builder.toString();
        }

        // For GET, params still reach TextRequest, but the GET request gets no body, so only
        // the query string carries them.
        TextRequest request = new TextRequest(method, mUrl, listener, flag, params, fileParams, tags);
        // POST gets a 50000 ms timeout, one retry and a backoff multiplier of 1.0, so it is tried
        // at most twice at 50000 ms each; MultipartHttpStack also uses this timeout as the socket
        // timeout.
        if (method == Request.Method.POST) {
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(50000, 1, 1.0F));
        }
        // RequestManager.add needs the queue that RequestManager.getInstance creates; the tag lets
        // RequestManager.cancel(requestTag) drop every request queued under it.
        RequestManager.add(request, requestTag);

        // 输出请求日志
        logRequest(mUrl, method, params, fileParams, flag, tags);
    }

    /**
     * 非调试状态下日志中断
     */
    private static void logRequest(String url, int method, Map<String, String> params, Map<String, BitmapMap.BitmapEntry> fileParams, int flag, Object[] tags) {
        // 输出请求日志
        Logger.debug("Url:" + url + "  TYPE:" + method + "  Params:" + params + "  Files:" + fileParams + "  Flag:" + flag + "  Tag:" + Arrays.toString(tags));
    }

    /**
     * 判断字符串是不是可用的网络url请求
     */
    public static boolean isValidUrl(Object url) {
        return !ValueUtils.isAnyEmpty(url) && (String.valueOf(url).startsWith("http://") || String.valueOf(url).startsWith("https://"));
    }

    /**
     * 使用原生Http封装的请求拓展，用此请求不允许使用Volley的队列控制
     * @param url 请求网络
     * @param params 请求的文本参数
     * @param fileParams 请求的图形参数
     * @param flag 请求标记
     * @param listener 请求监听器
     * @param tags 请求拓展标签
     */
    public static void post(String url, Map<String, String> params, Map<String, BitmapMap.BitmapEntry> fileParams, int flag, TextRequest.Listener listener, Object... tags) {
        // An invalid URL makes this method do nothing: no request, no log, and the listener is
        // never called.
        if (isValidUrl(url)) {
            HttpRequestBase sMethod = new HttpPost(url); // 选用网络请求的Post方式
            // A fresh client per call; executeInThread shuts down its connection manager once the
            // call ends.
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // 使用多部分请求信息
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // 添加请求的普通参数
            ContentType contentType = ContentType.create("text/plain", "UTF-8");
            // Uses the same part building as the Volley path through MultipartHttpStack, so both
            // paths encode text and file parameters alike.
            MultipartHttpStack.addStringParts(builder, contentType, params);

            // 添加请求的文件参数
            MultipartHttpStack.addFileParts(builder, fileParams);

            ((HttpPost) sMethod).setEntity(builder.build());
            // The send happens on the new thread, so this method returns at once and then logs
            // with method code 1, Volley's Request.Method.POST.
            executeInThread(flag, listener, sMethod, httpClient, tags);

            // 输出请求日志
            logRequest(url, 1, params, fileParams, flag, tags);
        }
    }

    /**
     * 子线程执行网络请求
     */
    private static void executeInThread(final int flag, final TextRequest.Listener listener, final HttpRequestBase request, final HttpClient client, final Object... tags) {
        // One new thread per request; the outcome, success or failure, goes to
        // UiHandler.sendMessage with a CallbackAdapter around the listener, together with flag and
        // tags.
        new Thread(new Runnable() {
            public void run() {
                // Stays 0 when execute throws before a status line is read, so the failure message
                // then carries 0.
                int statusCode = 0;
                String result;
                try {
                    HttpResponse response = client.execute(request);
                    statusCode = response.getStatusLine().getStatusCode();
                    // UTF-8 is used only when the response's Content-Type names no charset.
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Logger.debug("状态code：" + statusCode + "\tresult:" + result);
                    UiHandler.sendMessage(UiHandler.UiMessage.create(null, result, statusCode, new CallbackAdapter(listener), flag, tags), 1118481);

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure after the status line was read, such as while reading the body,
                    // sends that status code with null text.
                    UiHandler.sendMessage(UiHandler.UiMessage.create(null, null, statusCode, new CallbackAdapter(listener), flag, tags), 1118481);
                } finally {
                    // Runs on both the success and the failure path, so the per-call client always
                    // releases its connections.
                    client.getConnectionManager().shutdown();
                }

            }
        }).start();
    }

    /**
     * 开启一个下载任务
     */
    public void download(String url, Object tag) {
        // A second download under a tag already in asyncTasks replaces the map entry, and the
        // earlier task keeps running but can no longer be reached through cancel(tag).
        DownloadTask task = new DownloadTask(url, tag);
        // 添加任务标签
        asyncTasks.put(tag, task);
        // args from createWithCallback reaches doInBackground, but runInBackground does not read
        // it; for helpers made by create it is null.
        task.execute(args);
    }

    /**
     * 停止与之相关的异步下载
     */
    public static void cancel(Object tag) {
        // The task is removed from asyncTasks once it finishes or its cancellation completes.
        AsyncTask task = asyncTasks.get(tag);
        // An unknown tag is ignored. For a task still running, cancel(true) interrupts its thread,
        // and Android then calls onCancelled instead of onPostExecute, which removes the map
        // entry.
        if (task != null) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    /**
     * 异步加载监听器
     */
    public interface Callback {
        /**
         * 异步开始回调
         */
        void onAsyStart();

        /**
         * 异步加载回调中
         */
        void onAsyLoading(Object[] result);

        /**
         * 异步加载结束回调
         * @param savePath 下载内容保存到的本地文件路径
         * @param result 下载结果
         */
        void onAsyEnd(String savePath, Object result);

        /**
         * 异步加载失败回调
         */
        void onAsyFail();
    }

    /**
     * 异步下载网络文件
     * @see android.os.AsyncTask
     */
    class DownloadTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * 下载文件的链接
         */
        private final String url;
        /**
         * 该异步任务的标签，用于区别其他异步任务
         */
        private final Object tag;

        /**
         * An inner class, so each task reads the creating helper's callback and savePath.
         */
        public DownloadTask(String url, Object tag) {
            this.url = url;
            this.tag = tag;
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Each progress call carries four values from downloadFile: a copy of the chunk's
            // bytes, its length, the running total, and the total from getContentLength, which is
            // -1 when the server sends no length.
            if (callback != null) {
                callback.onAsyLoading(values);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadResult(result);
            // The identity check keeps a finishing task from removing a newer task registered
            // under the same tag.
            if (asyncTasks.get(tag) == this) {
                asyncTasks.remove(tag);
            }
        }

        @Override
        protected void onCancelled() {
            if (asyncTasks.get(tag) == this) {
                asyncTasks.remove(tag);
            }
        }

        @Override
        protected void onPreExecute() {
            // A missing Callback or an invalid URL skips onAsyStart; with a Callback but an
            // invalid URL, the task still ends in onAsyFail.
            if (isValidUrl(url) && callback != null) {
                callback.onAsyStart();
            }
        }

        /**
         * 后台执行下载行为
         * @param params 下载所需要的参数
         * @return java.lang.Boolean 下载行为是否成功被执行
         */
        protected Boolean runInBackground(Object[] params) {
            boolean successResult = false;
            if (isValidUrl(url) && callback != null) {
                successResult = downloadFile(url);
            }
            return successResult;
        }

        /**
         * 下载结果
         * @param result 下载结果
         */
        protected void onDownloadResult(Boolean result) {
            if (callback != null) {
                // result comes from runInBackground and is never null; onAsyEnd receives savePath
                // and Boolean true, while the bytes themselves went out only through onAsyLoading.
                if (result) {
                    callback.onAsyEnd(savePath, true);
                } else {
                    callback.onAsyFail();
                }
                // 取消该任务
                HttpHelper.cancel(tag);
            }
        }

        /**
         * 下载任务的核心行为体<li>下载成功或失败才会停止该动作</li>
         * @param urlStr 下载地址
         */
        private boolean downloadFile(String urlStr) {
            boolean success = false;
            HttpURLConnection connection = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                // Bounds only the connect phase, at 5000 ms.
                connection.setConnectTimeout(5000);
                // 发送http请求
                int responseCode = connection.getResponseCode();
                Logger.debug("状态Code：" + responseCode);
                // Any status other than 200 returns false without throwing, so the task ends in
                // onAsyFail.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = connection.getInputStream();
                    // With a null savePath the body is still read and published as progress but
                    // not written to disk.
                    if (savePath != null) {
                        out = new FileOutputStream(new File(savePath));
                    }
                    if (in != null) {
                        // Each read returns at most 65536 bytes, so a 100000-byte body needs at
                        // least two reads, with totalLen reaching 100000 when read returns -1.
                        byte[] buf = new byte[64 * 1024];
                        int len = 0;
                        long totalLen = 0;
                        long totalSize = connection.getContentLength();// 文件总大小
                        // 从网络读取文件
                        while ((len = in.read(buf)) != -1) {
                            // 记录下载条的进度
                            totalLen += len;
                            if (out != null) {
                                out.write(buf, 0, len);
                            }
                            // 显示异步进度时，onProgressUpdate会接收这些参数
                            publishProgress(Arrays.copyOf(buf, len), len, totalLen, totalSize);
                        }
                        if (out != null) {
                            out.flush(); // 表示写入结束
                        }
                        // Set only after the stream reached its end; an IOException from any read
                        // or write leaves it false.
                        success = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 关闭网络输入流
                if (in != null) {
                    // Each close has its own guard, so a failure closing the input still closes
                    // the file and disconnects.
                    try {
                        in.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // 将文件输出流关闭
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return success;
        }
    }

    /**
     * 将UI消息回调转换为文本请求监听器的适配器
     */
    private static class CallbackAdapter implements UiHandler.UiMessage.Callback {
        private final TextRequest.Listener callback;

        public CallbackAdapter(TextRequest.Listener callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(UiHandler.UiMessage msg, int what, int action) {
            // With no listener the result is dropped.
            if (callback != null) {
                // Only a message whose data is the Integer 200 counts as success, and its text
                // goes through ValueUtils.toSafeString to onResponse; any other value reaches
                // onError with a null VolleyError. Either way the message's what and args become
                // the flag and tags.
                if ((Integer) msg.getData() == 200) {
                    callback.onResponse(ValueUtils.toSafeString(msg.getText()), msg.getWhat(), msg.getArgs());
                } else {
                    callback.onError(null, msg.getWhat(), msg.getArgs());
                }
            }
        }
    }

}
