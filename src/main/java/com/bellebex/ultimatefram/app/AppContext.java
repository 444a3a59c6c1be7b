/*
 * Serves as the application object for the framework. onCreate stores the instance in a static
 * field that getInstance and getContext read, and derives DEBUG from the manifest's debuggable
 * flag. It then creates the framework singletons with this context and hands FileUtils the folder
 * layout built by createPathConfig. Both static accessors return null until onCreate has run, and
 * subclasses change the folders by overriding createPathConfig.
 */
package com.bellebex.ultimatefram.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bellebex.ultimatefram.net.RequestManager;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.UiHandler;

/**
 * 框架的Application，应用的Application须继承此类，在 onCreate 中初始化框架的单例
 */
public class AppContext extends Application {

    /**
     * 是否为调试态（输出日志），取自清单的 debuggable
     */
    public static boolean DEBUG;

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the singletons are created, so any of them that calls getContext during
        // setup already gets a context.
        instance = this;
        DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // UiHandler must be created here, on the main thread, so its messages run there.
        UiHandler.getInstance(this);
        PrefsHelper.getInstance(this);
        KeyboardHelper.getInstance(this);
        ScreenInfo.getInstance(this);
        RequestManager.getInstance(this);
        FileUtils.getInstance().setConfig(createPathConfig());
        ImageLoader.init(this);
    }

    /**
     * 文件目录配置：基础目录为包名，图片在 image 下，其它文件在 file 下
     */
    protected FileUtils.PathConfig createPathConfig() {
        FileUtils.PathConfig config = new FileUtils.PathConfig();
        config.setBaseFolder(getPackageName());
        config.setImageFolder("image");
        config.setDefaultFolder("file");
        return config;
    }
}
