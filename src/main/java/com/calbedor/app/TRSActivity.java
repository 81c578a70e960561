package com.calbedor.app;

import android.app.Activity;

/**
 * 客户端页面的基类：除主页面外的每个页面都继承它
 */
public class TRSActivity extends Activity {
}
