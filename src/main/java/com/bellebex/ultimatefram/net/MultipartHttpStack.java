/*
 * Volley HTTP stack that sends requests implementing MultipartSource through Apache HttpClient and
 * leaves all others to HurlStack. For such a request it builds the Apache request for the Volley
 * method code, copies headers, sets timeouts and executes it on a new DefaultHttpClient. POST and
 * PUT bodies are multipart: each text parameter becomes a UTF-8 text/plain part and each file
 * entry a file or byte part, with image data re-encoded at falling quality until it fits a KB
 * limit. The part builders are package-visible, so HttpHelper's thread-based POST builds its body
 * the same way.
 */
package com.bellebex.ultimatefram.net;

import android.graphics.Bitmap;

import com.bellebex.ultimatefram.bitmap.BitmapUtils;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.IoUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 重写HTTP请求栈，这里只修改支持对图像文件类型的请求
 */
class MultipartHttpStack extends HurlStack {
    /**
     * Routing is by type alone, so any request implementing MultipartSource skips HurlStack,
     * whatever its method.
     */
    @Override
    public HttpResponse performRequest(Request<?> request,
                          Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        // 根据获取的请求类型区别走基类的请求，或本类重写的多部分类型的请求
        return !(request instanceof MultipartSource)
                ? super.performRequest(request, additionalHeaders)
                : performMultipartRequest(request, additionalHeaders);
    }

    /**
     * 请求头参数处理
     */
    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> headers) {
        // setHeader replaces an existing header of the same name rather than adding a second one.
        for (String key : headers.keySet()) {
            httpRequest.setHeader(key, headers.get(key));
        }
    }

    /**
     * 执行网络请求（请求的策略类型）
     */
    public HttpResponse performMultipartRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        HttpUriRequest httrequest = createRequest(request, additionalHeaders);
        // Headers are set with setHeader in this order, so for a repeated name the request's own
        // headers from request.getHeaders() overwrite the additional ones.
        addHeaders(httrequest, additionalHeaders);
        addHeaders(httrequest, request.getHeaders());

        HttpParams httpParams = httrequest.getParams();
        int timeoutMs = request.getTimeoutMs();
        // The connection timeout is fixed at 5000 ms, while the socket timeout follows the
        // request's retry policy; a POST from HttpHelper gets 50000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        // Each call builds a new DefaultHttpClient from the request's params.
        return new DefaultHttpClient(httpParams).execute(httrequest);
    }

    /**
     * 创建请求方式策略类型
     */
    private HttpUriRequest createRequest(Request<?> request, Map<String, String> additionalHeaders) throws AuthFailureError {
        HttpUriRequest httpRequest;
        // The codes match those HttpHelper passes: GET appends params to the URL, and POST carries them
        // as a multipart body.
        switch (request.getMethod()) {
            // With DEPRECATED_GET_OR_POST the choice depends on request.getBody(): a non-null result is sent as a raw byte
            // POST, and null falls back to GET.
            case Request.Method.DEPRECATED_GET_OR_POST: {
                // Volley's default getBody form-encodes a non-empty getParams map, so a
                // TextRequest with text parameters takes the POST branch here, without its file
                // parts.
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    HttpPost postRequest = new HttpPost(request.getUrl());
                    httpRequest = postRequest;

                    // request.getBodyContentType() is null for TextRequest, so no Content-Type is forced here.
                    if (request.getBodyContentType() != null) {
                        postRequest.addHeader("Content-Type", request.getBodyContentType());
                    }

                    HttpEntity entity = new ByteArrayEntity(postBody);
                    postRequest.setEntity(entity);
                } else {
                    // 属于无参数，即获取请求的情形
                    httpRequest = new HttpGet(request.getUrl());
                }
                break;
            }
            case Request.Method.GET:
                httpRequest = new HttpGet(request.getUrl());
                break;
            case Request.Method.DELETE:
                httpRequest = new HttpDelete(request.getUrl());
                break;
            case Request.Method.POST: {
                HttpPost postRequest = new HttpPost(request.getUrl());
                httpRequest = postRequest;

                if (request.getBodyContentType() != null) {
                    postRequest.addHeader("Content-Type", request.getBodyContentType());
                }
                // Only POST and PUT get the multipart body from addBody. GET, DELETE and
                // PATCH are sent without it.
                addBody(postRequest, request);
                break;
            }
            case Request.Method.PUT: {
                HttpPut putRequest = new HttpPut(request.getUrl());
                httpRequest = putRequest;

                if (request.getBodyContentType() != null) {
                    putRequest.addHeader("Content-Type", request.getBodyContentType());
                }

                addBody(putRequest, request);
                break;
            }
            case Request.Method.PATCH: {
                HttpPatch patchRequest = new HttpPatch(request.getUrl());
                httpRequest = patchRequest;

                if (request.getBodyContentType() != null) {
                    patchRequest.addHeader("Content-Type", request.getBodyContentType());
                }
                break;
            }
            default:
                // Any method code outside the six cases above throws IllegalStateException before
                // any connection is made.
                throw new IllegalStateException("Unknown request method.");
        }
        return httpRequest;
    }

    /**
     * 给基于HTTP请求的结果体添加请求参数
     */
    private void addBody(HttpEntityEnclosingRequestBase httpRequest, Request<?> request) {
        // A request that isn't a MultipartSource gets no entity at all.
        if (request instanceof MultipartSource) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); // 多部分请求类型

            // 添加请求的普通参数
            ContentType contentType = ContentType.create("text/plain", "UTF-8");
            addStringParts(builder, contentType, ((MultipartSource) request).getParams());

            // 添加请求的文件请求参数
            addFileParts(builder, ((MultipartSource) request).getFileParts());

            httpRequest.setEntity(builder.build());
        }
    }

    /**
     * 添加字符串参数类型到请求结果
     * @param builder 实体请求器
     * @param contentType 实体文件类型
     * @param params 文件资源对象（这里已经封装好参数的）
     */
    static void addStringParts(MultipartEntityBuilder builder, ContentType contentType, Map<String, String> params) {
        // A null map adds nothing; each entry becomes one part named by its key, so a HashMap
        // gives at most one part per name.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addPart(entry.getKey(), new StringBody(entry.getValue(), contentType));
            }
        }
    }

    /**
     * 添加文件类参数类型
     * @param builder 实体请求器
     * @param fileParts 文件资源对象（这里已经封装好参数的）
     */
    static void addFileParts(MultipartEntityBuilder builder, Map<String, BitmapMap.BitmapEntry> fileParts) {
        // Entries are walked in the map's iteration order; with a BitmapMap, keys with equal text
        // become separate parts of the same name.
        if (fileParts != null) {
            String key;
            BitmapMap.BitmapEntry entry;
            Bitmap bitmap;
            String path;
            long size;
            File f;
            String fName;

            for (Map.Entry<String, BitmapMap.BitmapEntry> entryP : fileParts.entrySet()) {
                key = entryP.getKey();
                entry = entryP.getValue();
                bitmap = entry.getBitmap();
                path = entry.getPath();
                size = entry.getSize();
                // Whether the path passes FileUtils.isImageFile decides the branch. A path that does
                // not pass is always sent unchanged as a FileBody under its own file name.
                if (FileUtils.isImageFile(path)) {
                    // An entry with neither a path nor a Bitmap adds no part.
                    if (path != null || bitmap != null) {
                        // 图像类文件参数
                        if (path == null) {
                            f = null;
                            fName = String.valueOf(System.currentTimeMillis());
                        } else {
                            f = new File(path);
                            fName = f.getName();
                        }

                        // A Bitmap takes priority over the path: the path then only supplies the
                        // part's file name, and the Bitmap is encoded under the size limit.
                        if (bitmap != null) {
                            // 使用图像文件为参数，本文件会有时间标记名字
                            builder.addPart(key, new ByteArrayBody(compressBitmap(bitmap, size), fName));
                        } else {
                            // f is non-null here, because the check above requires a path when
                            // there is no Bitmap; a limit of -1 sends the file unchanged, and a
                            // missing file is skipped without error.
                            if (size == -1) {
                                // 使用文件作为请求参数
                                if (f.exists()) {
                                    builder.addPart(key, new FileBody(f));
                                }
                            } else {
                                // 使用文件路径作为请求参数，但是文件的内容是按照控制文件最大限制的大小
                                byte[] datas = compressFile(f, size);
                                // Skipped when the file is missing or no Bitmap is obtained for
                                // it, since compressFile then yields null.
                                if (datas != null && datas.length > 0) {
                                    builder.addPart(key, new ByteArrayBody(datas, fName));
                                }
                            }
                        }
                    }
                } else {
                    // 使用文件路径作为请求参数，本文件名字是直接从文件获取
                    builder.addPart(key, new FileBody(new File(path)));
                }
            }
        }
    }

    /**
     * 尝试压缩文件路径为一定范围内大小的图像内容数据结构
     * @param f 文件路径
     * @param size 最大占用磁盘空间，单位kbs
     */
    static byte[] compressFile(File f, long size) {
        byte[] datas = null;
        if (f != null && f.exists()) {
            Bitmap tempBitmap = null;
            // 1.从内存缓存中获取该文件对应的图像
            List<Bitmap> temps = MemoryCacheUtils.findCachedBitmapsForImageUri(ImageDownloader.Scheme.FILE.wrap(f.getPath()), ImageLoader.getInstance().getMemoryCache());
            if (!ValueUtils.isListEmpty(temps)) {
                // Picks the cached Bitmap with the largest BitmapUtils.getSize: for sizes 4000 and
                // 16000 the second wins, and because len starts at 0 a Bitmap of size 0 is never
                // picked.
                int len = 0;
                for (Bitmap temp : temps) {
                    // 选择占用最大的缓存图像
                    int size2 = BitmapUtils.getSize(temp);
                    if (len < size2) {
                        len = size2;
                        tempBitmap = temp;
                    }
                }
            }
            if (tempBitmap == null) {
                // 缓存中没有时直接加载文件图像
                tempBitmap = ImageLoader.getInstance().loadBitmap(ImageDownloader.Scheme.FILE.wrap(f.getPath()));
            }
            // 获取一个图像输出流尝试降低图像源的质量品质到指定状态
            datas = compressBitmap(tempBitmap, size);
        }
        return datas;
    }

    /**
     * 尝试压缩bitmap为一定范围内大小的图像内容数据结构
     * @param bitmap 图像源
     * @param size 图像文件占用的最大磁盘空间，单位kbs
     */
    static byte[] compressBitmap(Bitmap bitmap, long size) {
        byte[] datas = null;
        if (bitmap != null) {
            // Encodes once at quality 100; with a limit of -1 that single encoding is returned.
            int quality = 100; // 图片的实际质量
            ByteArrayOutputStream baos = IoUtils.compress(bitmap, quality); // 创建第一个字节输出流
            // Size is length / 1024 with integer division, so a limit of 200 accepts up to 205823
            // bytes; at most 20 re-encodings follow, and the last output is returned even if still
            // over the limit.
            if (size != -1) {
                // 获得压缩后的内容流数组
                long mSize = baos.toByteArray().length / 1024;
                // 循环判断如果压缩后图片是否大于最大上传值,大于继续压缩
                while (mSize > size && quality > 0) {
                    baos.reset();// 重置baos即让下一个baos指向最初的位置
                    // 每次都减少5
                    quality = quality - 5;
                    // Quality goes 100, 95, 90 and so on. For example, 260 kb at 100 with a limit
                    // of 200 tries 95, then 90, until the output is 200 kb or less. The loop
                    // stops after quality 0 is tried.
                    IoUtils.compress(bitmap, quality, baos);
                    // 重新获取一次流的大小
                    mSize = baos.toByteArray().length / 1024;
                }
            }
            // Closing a ByteArrayOutputStream leaves its contents intact, so toByteArray still
            // returns the final encoding.
            IoUtils.close(baos);
            datas = baos.toByteArray();
        }
        return datas;
    }
}
