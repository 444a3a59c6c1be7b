/*
 * Gives MultipartHttpStack a request's text parameters and file parts.
 */
package com.bellebex.ultimatefram.net;

import java.util.Map;

interface MultipartSource {
    /**
     * 获取请求的文本参数
     */
    Map<String, String> getParams();

    /**
     * 获取请求的文件类参数
     */
    Map<String, BitmapMap.BitmapEntry> getFileParts();
}
