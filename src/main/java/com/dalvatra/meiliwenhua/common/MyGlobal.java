/*
 * Sets up process-wide state when the app process starts and exposes it through static fields and
 * a static instance getter. onCreate runs a fixed order: record the instance, start the push and
 * share SDKs, load the last user and a fresh PushInfo, and register a connectivity receiver that
 * keeps wifiConnected current. It then configures the shared ImageLoader and finally starts chat,
 * which it skips in the TCMS service process. Other code reads these fields, so their values
 * depend on onCreate having already run.
 */
package com.dalvatra.meiliwenhua.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.wxlib.util.SysUtil;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.taobao.openimui.sample.InitHelper;
import com.dalvatra.meiliwenhua.data.PushInfo;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.db.DBAdapter;
import com.dalvatra.meiliwenhua.MainActivity;
import com.dalvatra.meiliwenhua.util.AppApplication;

import org.geometerplus.android.fbreader.FBReaderApplication;

public class MyGlobal extends AppApplication {
	
	/***###云旺聊天配置###***/
	public static final String NAMESPACE = "openimdemo";
	public static final String CHATTING_PWD = "YOUR_CHATTING_PASSWORD";
	
    /**
     * Set only inside mustRunFirstInsideApplicationOnCreate, so getContext returns null until
     * onCreate has reached chatInit.
     */
    private static Context sContext;

	/**
	 * Assigned first in onCreate; getInstance returns null before that.
	 */
	private static MyGlobal mInstance = null;

	/**
	 * Starts true and is overwritten by the connectivity receiver, which sets it false when there
	 * is no active network or the active one is not Wi-Fi, for example on mobile data.
	 */
	public static boolean wifiConnected = true;						// wifi连接状态

	public static boolean picOnlyOnWifi = false;					// 只有在WIFI网络状态下才下载图片

	public static String cache_path = "";							// 缓存目录

	public static String temp_path = "";							// 临时目录

	public MainActivity mainActivity = null;						// 主窗口

	public UserInfo user = null;									// 用户信息

	public int SCR_WIDTH = 0;										// 屏幕宽度
	public int SCR_HEIGHT = 0;										// 屏幕高度
	public float SCR_DENSITY = 0;									// 屏幕密度

	public DBAdapter dbAdp = null;									// 数据库Adapter

    /**
     * The same 109 codes, in the same order, that SmileUtils maps to drawables; a code added here
     * without a matching SmileUtils entry is never turned into an image by SmileUtils.addSmiles.
     */
    public String[] emoticons = {"e415","e056","e057","e414","e405","e106","e418","e417","e40d","e40a","e404","e105","e409","e40e","e402",
                                "e108","e403","e058","e407","e401","e40f","e40b","e406","e413","e411","e412","e410","e107","e059","e416",
                                "e408","e40c","e11a","e10c","e32c","e32a","e32d","e328","e32b","e022","e023","e327","e329","e32e","e335",
                                "e334","e337","e336","e13c","e330","e331","e326","e03e","e11d","e05a","e00e","e421","e420","e00d","e010",
                                "e011","e41e","e012","e422","e22e","e22f","e231","e230","e427","e41d","e00f","e41f","e14c","e201","e115",
                                "e428","e51f","e429","e424","e423","e253","e426","e111","e425","e31e","e31f","e31d","e001","e002","e005",
                                "e004","e51a","e519","e518","e515","e516","e517","e51b","e152","e04e","e51c","e51e","e11c","e536","e003",
                                "e41c","e41b","e419","e41a"};

	public PushInfo pushInfo = null;								// 推送信息

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any SDK starts, so code reached during the rest of onCreate can already call
		// getInstance.
		mInstance = this;

		PushManager.getInstance().initialize(getApplicationContext());

		ShareSDK.initSDK(this);
		
		initVariable();

		// The connection broadcast is sticky: the current state arrives at once, then each change.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Asks for the current active network rather than reading the broadcast extras; a
				// null NetworkInfo means no connection and yields false.
				NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				wifiConnected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// The ImageLoader singleton has to be initialised before it can load images, and this call
		// supplies its configuration.
		initImageLoader(getApplicationContext());

        chatInit();
	}

	@Override
	public void onTerminate() {
		recycle();											// 回收资料
		
		super.onTerminate();
	}
	
	/**
	 * Replaces user with the stored one from Utils.getUserInfo and pushInfo with a new PushInfo.
	 */
	public void initVariable() {
		user = Utils.getUserInfo(this);									// 上次登录的用户
		pushInfo = new PushInfo();
	}

	/**
	 * Null-checked because pushInfo stays null until initVariable has run.
	 */
	public void recycle() {
		if (pushInfo != null) pushInfo.recycle();
	}

	public static MyGlobal getInstance() {
		return mInstance;
	}
	
	public static void initImageLoader(Context context) {
        // Three worker threads one step below normal priority, newest requests first (LIFO),
        // in-memory images capped at 480×800 with one cached size per image, a 2 MB LRU memory
        // cache (2 * 1024 * 1024 = 2,097,152 bytes), a 50 MB disc cache with MD5-hashed file
        // names, and decoding with logging off.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(false))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static Context getContext() {
        return sContext;
    }

    /***###云旺聊天###***/
    private void chatInit() {
        /**
         * 多进程时Application会在每个进程中运行，所以在此检测当前进程，TCMS服务进程中不做初始化。
         */
        if (!mustRunFirstInsideApplicationOnCreate()) {
            // 初始化操作
            InitHelper.initYWSDK(this);

            /**
             * 安全图片初始化
             */
            AlibabaSDK.asyncInit(this, new InitResultCallback() {
                @Override
                public void onSuccess() {
                    // Runs only after the asynchronous Alibaba init succeeds; it turns on HTTP DNS
                    // and logging for the media service.
                    MediaService mediaService = AlibabaSDK.getService(MediaService.class);
                    MediaService.enableHttpDNS();
                    MediaService.enableLog();
                }

                @Override
                public void onFailure(int code, String message) {
                }
            });
        }
    }

    /**
     * Has side effects despite returning a flag: it registers this Application with SysUtil and
     * fills sContext before asking whether this is the TCMS service process, and chatInit starts
     * chat only when the answer is false.
     */
    private boolean mustRunFirstInsideApplicationOnCreate() {
        SysUtil.setApplication(this);
        sContext = getApplicationContext();
        return SysUtil.isTCMSServiceProcess(sContext);
    }
}
