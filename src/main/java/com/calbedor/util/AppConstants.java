/*
 * Global constants and shared settings for the whole client. Most fields are static final, but
 * IS_TEST_MODE, the channel-navigation settings, CHANNEL_NAV_SHOW_NUM and the page-size counts are
 * plain statics. Any code may reassign those at runtime, and the new value is then seen across the
 * process. The final primitive and String constants are compile-time constants, so classes that
 * use them get the values copied in when they compile.
 */
package com.calbedor.util;

/**
 * 设置全局的常量，以方便在整个客户端中使用
 *
 */
public class AppConstants {
	//调试模式开关
	public static final boolean ISDEBUG = true;
	/**
	 * Unlike ISDEBUG, this is not final, so a test switch can be flipped at runtime. ISDEBUG, by
	 * contrast, only changes after callers are rebuilt.
	 */
	public static boolean IS_TEST_MODE=true;

	//新闻列表界面显示
	public static final String NEWS_LIST_SHOW_TYPE = "NEWSLIST";

	//图片列表界面显示
	public static final String PICS_LIST_SHOW_TYPE = "PICSLIST";

	//网络连接相关常量
	public static final int CONNECTION_BEGIN = 0;
	public static final int CONNECTION_MAX = 2;

	//更多频道应用中导航栏显示方式
	public static int MORE_CHANNEL_NAV_TYPE = 5;
	/**
	 * Both navigation settings are mutable, so a value set by one screen stays in effect for later
	 * readers.
	 */
	public static int MORE_CHANNEL_NAV_ID = -1;

	//列表结构常量
	public static final int INIT_LIST_DATA = 1;
	/**
	 * The two list-operation codes must stay distinct so that initial loading and refreshing can
	 * be told apart.
	 */
	public static final int REFRESH_LIST_DATA =2;

	public static int CHANNEL_NAV_SHOW_NUM = 3;

	// 缓存清楚类型
	public static final int CLEAR_CACHE_LAST_WEEK_MODE = 1;
	/**
	 * The cache-clearing modes are separate codes, 1 for last week and 2 for all, and must not
	 * collide.
	 */
	public static final int CLEAR_CACHE_ALL_MODE = 2;

	// 图片规格
	public static final String SIZE_PIC_LIST= "_200";
	public static final String SIZE_PIC_TITLE_LIST = "_120";
	public static final String SIZE_INTERVIEWLIST_BIG = "_480";
	public static final String SIZE_TOP_BIG = "_960";
	public static final String SIZE_DOC_DETAIL = "_300";
	public static int DOC_PAGE_SIZE = 20;
	/**
	 * The page sizes are mutable and shared, so changing one affects every later list or comment
	 * page request.
	 */
	public static int COMMENT_PAGE_SIZE = 10;
	public static int MAINPAGE_TOPPIC_SIZE = 3;
	public static int MAINPAGE_TOPPIC_MAX_SIZE = 20;

	// 推送消息时的休眠时间（毫秒）
	public static final long PUSH_SLEEP_TIME= 10*1000;

	/**
	 * These constants hold short key names such as "wuid", not the user, token or address values
	 * themselves.
	 */
	public static final String UID="wuid";
	public static final String TOKEN="wtoken";
	public static final String TOKEN_SECRET="wbtokensecret";//WCM系统分配的令牌密钥
	public static final String OFFICE_UID ="wouid";//WCM系统分配的微信所属单位名称
	public static final String EXPIRE ="wexp"; //过期时间
	public static final String COMPANY_INFO = "compinfo";
	public static final String NOTIFY_URL = "notifyurl";
	public static final String NOTIFY_LPT_URL = "notifylpturl";
	public static final String COMMENT_URL = "cmturl";
	public static final String UPDATEURL = "updateurl";
	public static final String APKURL = "apkurl";
	public static final String COPYRIGHT = "copyright";
	public static final String WCMADDRESS_VALUE = "http://app.portal.example";
	public static final String WEIBO_TYPE = "wbtype";//微博:类型名称
	public static final String WBCALLBACK = "wbcallback"; //微博:回调地址
	public static final String WBAPPSECRET = "wbappsecret";//微博:密钥
	public static final String WBAPPKEY = "wbappkey";//微博:appkey
	public static final String APP_NAME = "appname";//App Name
	public static final String ACCESS_TOKEN = "token";
	public static final String ACCESS_TOKEN_SECRET = "secret";
	public static final String ACCESS_USERID = "userid";
	public static final String APP_PACKAGE_NAME = "com.calbedor.moe";
	//文档对象类型
	public static final int OBJ_TYPE_CHANNEL = 101;
	public static final int OBJ_TYPE_DOCUMENT = 605;
	public static final int OBJ_TYPE_WEIBO = 606;
	//分享目标
	public static final int SHARE_TO_NETEASE = 0;
	public static final int SHARE_TO_SINA = 1;
	/**
	 * The share targets take the values 0, 1 and 2 and must stay unique to select one destination.
	 */
	public static final int SHARE_TO_QQ = 2;
}
