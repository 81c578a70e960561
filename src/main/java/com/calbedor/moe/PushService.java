/*
 * A background Android service checks a server at intervals and turns a newly published document
 * into a status-bar notification. onCreate gets the notification manager and the preferences, then
 * starts one worker thread running GetPushDocThreadHandler. Each pass sleeps for the configured
 * interval and checks the auto-push setting and the network. isValidate then downloads lpt.txt and
 * compares its timestamp with the value stored under "lpt" in the "push" preferences. Only when
 * that value is new and at most 24 hours old does the loop download notify.xml, read the first d
 * element and pass its attributes to showNotification.
 */
package com.calbedor.moe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.calbedor.moe.manage.ServerConfigInfoHelper;
import com.calbedor.moe.manage.SysSettingHelper;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PushService extends Service {
    /**
     * Name of the private preferences file that holds the last seen lpt value; onCreate and
     * isValidate both open it.
     */
    public final static String PUSH = "push";
    private static final String TAG = "PushService";
    private Thread mythread;
    private SharedPreferences push;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only in started form.
        return null;
    }

    //设置通知栏
    private NotificationManager mNotificationManager = null;

    //设置定时休息时间
    private Long sleepTime = AppConstants.PUSH_SLEEP_TIME;

    /**
     * The worker loop runs on the thread started in onCreate. It shares mNotificationManager, NID
     * and push with the outer service.
     */
    class GetPushDocThreadHandler implements Runnable {
        public GetPushDocThreadHandler() {
        }

        /**
         * 检查是否有推送信息，检查的方法是依据lpt.txt文件中的时间信息，
         * 若最新有，则将其保存到本地
         */
        private boolean isValidate() {
            // Returns true only when the downloaded timestamp differs from the stored one and is
            // recent. It also stores the new value, so a second call against the same file returns
            // false and each update is reported once. Any exception, including a bad number, is
            // logged and gives false.
            try {
                String sLptUrl = ServerConfigInfoHelper.getConfigInfo(getApplicationContext(), AppConstants.NOTIFY_LPT_URL);
                if (StringHelper.isEmpty(sLptUrl)) { //当前没有配置lpt_url
                    CMyLog.e(TAG, "notify_lpt_url is null");
                    return false;
                }

                String sLptLocalPath = StringHelper.setStrEndWith(FilePathHelper.getRootFilePath(), File.separator) + "lpt.txt";
                HttpClient.post(sLptUrl, sLptLocalPath);
                //文件存在
                if (FileHelper.fileExists(sLptLocalPath)) {
                    push = getSharedPreferences(PUSH, MODE_PRIVATE);
                    //将lpt文件读取出来
                    String sServerLpt = FileHelper.readFile(sLptLocalPath, "utf-8");
                    // The whole file must be a bare decimal millisecond count. Surrounding
                    // whitespace or text throws NumberFormatException, which ends in the catch
                    // below.
                    long lServerLpt = Long.parseLong(sServerLpt);
                    //最大容忍时间 24小时
                    long lTolerantHour = 24 * 3600 * 1000;
                    long currentTime = System.currentTimeMillis();
                    // The limit is 86,400,000 ms. If the difference is 90,000,000 ms, the value is
                    // too old and the stored lpt stays unchanged. A server time in the future
                    // gives a negative difference and passes.
                    if ((currentTime - lServerLpt) > lTolerantHour) {//超过最大容忍时间，则返回
                        return false;
                    }
                    // The default "0" makes the first valid, recent value count as new.
                    String localLpt = push.getString("lpt", "0");
                    //将localLpt与sServerLpt比较，若不相等，则返回true;
                    if (!localLpt.equals(sServerLpt)) {
                        //更新本地的lpt
                        SharedPreferences.Editor localPushEditor = push.edit();
                        localPushEditor.putString("lpt", sServerLpt);
                        // commit writes synchronously before true is returned. The stamp is
                        // therefore saved before notify.xml is fetched, and a later failure in run
                        // does not bring the same update back.
                        localPushEditor.commit();
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception e) {
                CMyLog.e(TAG, e.getMessage());
            }
            return false;
        }


        @Override
        public void run() {
            // The loop sleeps first, so the first check happens one full interval after the
            // service starts.
            while (true) {
                try {
                    // The interval is re-read every pass, so a changed setting takes effect on the
                    // next cycle; Thread.sleep takes milliseconds.
                    sleepTime = SysSettingHelper.getPushSleepTime(getApplicationContext());
                    //休眠时间由设置决定
                    Thread.sleep(sleepTime);

                    //判断是否开启自动推送
                    if(!SysSettingHelper.isAutoPush(getApplicationContext())){
                        continue;
                    }
                    //① 判断网络状态
                    if (Tool.checkNetWork(getApplicationContext()) == false) {
                        continue;
                    }
                    //② 使用canNotify来判断是否有新的信息，如果内容更新，则进入如下操作
                    boolean canNotify = isValidate();
                    if (!canNotify) {
                        continue;
                    }


                    //③ 设置推送信息
                    String sPushUrl = ServerConfigInfoHelper.getConfigInfo(getApplicationContext(), AppConstants.NOTIFY_URL);
                    if (StringHelper.isEmpty(sPushUrl)) continue; //当前没有配置push_url

                    String sPushLocalPath = StringHelper.setStrEndWith(FilePathHelper.getRootFilePath(), File.separator) + "notify.xml";
                    //发送读取通知信息请求
                    HttpClient.post(sPushUrl, sPushLocalPath);
                    if (!FileHelper.fileExists(sPushLocalPath)) continue;
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    //不解析外部实体
                    factory.setExpandEntityReferences(false);
                    try {
                        // These switch off loading of external general and parameter entities. A
                        // parser that rejects either feature throws, the exception is ignored, and
                        // parsing goes on with its defaults.
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // 解析器不支持该特性
                    }
                    DocumentBuilder builder;
                    builder = factory.newDocumentBuilder();
                    File f = new File(sPushLocalPath);
                    Document doc = builder.parse(f);
                    // Only the first d element is used; if there is none, nothing is posted and
                    // the file is still deleted.
                    Node node = doc.getElementsByTagName("d").item(0);
                    if (node != null) {
                        NamedNodeMap attributes = node.getAttributes();
                        // A missing id, url, t or cid attribute makes getNamedItem return null.
                        // The resulting exception skips the delete below and is logged by the
                        // outer catch.
                        String newDocId = attributes.getNamedItem("id").getNodeValue();
                        String docUrl = attributes.getNamedItem("url").getNodeValue();//doc对应的url
                        String docTitle = attributes.getNamedItem("t").getNodeValue();//doc的标题
                        String channelid = attributes.getNamedItem("cid").getNodeValue();
                        //推送
                        showNotification(newDocId, channelid, docTitle, docUrl);
                    } else {
                        CMyLog.e(TAG, "node is null for push info");
                    }
                    // Removing the file makes the fileExists check above depend on a fresh
                    // download in the next cycle.
                    FileHelper.deleteFile(sPushLocalPath);

                } catch (Exception e) {
                    CMyLog.e(TAG, e.getMessage());
                }

            }
        }

    }

    /**
     * Incremented after each notify, so every notification gets its own id starting at 1 and
     * earlier ones are not replaced.
     */
    private int NID = 1;

    /**
     * Targets DocumentDetailActivity. Both ids must be decimal integers, or Integer.parseInt
     * throws back through showNotification into the worker's catch.
     */
    private Intent getIntent4Xml(String _docid, String _channelId, String _docTitle, String _docUrl) {
        Intent intent = new Intent();
        intent.setClass(this, DocumentDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //打开一个新的任务
        Bundle bundle = new Bundle();
        bundle.putInt("docid", Integer.parseInt(_docid));
        bundle.putString("docurl", _docUrl);
        bundle.putInt("channelid", Integer.parseInt(_channelId));
        bundle.putBoolean("showotherinfo", true);
        bundle.putBoolean("ispush", true);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * Targets DocWebViewActivity, which receives only the URL, the channel id and the push flag,
     * without a document id.
     */
    private Intent getIntent4Html(String _docUrl, String _channelId) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, DocWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //打开一个新的任务
        bundle.putString("docurl", _docUrl);
        bundle.putInt("channelid", Integer.parseInt(_channelId));
        bundle.putBoolean("ispush", true);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * The activity is chosen by URL suffix, and endsWith is case sensitive. "a/1.xml" opens the
     * detail screen and "a/1.htm" or "a/1.html" opens the web view, while "a/1.HTML" is logged and
     * dropped.
     */
    private void showNotification(String _docid, String _channelId, String _docTitle, String _docUrl) {
        Notification localNotification = new Notification(R.drawable.ic_launcher,
                _docTitle, System.currentTimeMillis());
        localNotification.defaults = Notification.DEFAULT_ALL;
        // An empty URL or title returns before anything is posted, leaving the built Notification
        // unused.
        if (StringHelper.isEmpty(_docUrl) || StringHelper.isEmpty(_docTitle)) return;
        Intent intent;
        if (_docUrl.endsWith(".xml")) {
            intent = getIntent4Xml(_docid, _channelId, _docTitle, _docUrl);
        } else if ((_docUrl.endsWith(".html")) || (_docUrl.endsWith(".htm"))) {
            intent = getIntent4Html(_docUrl, _channelId);
        } else {
            CMyLog.e(TAG, "不支持docUrl：" + _docUrl);
            return;
        }
        // Tapping the notification fires a PendingIntent that starts the chosen activity. The
        // fixed heading is shown above the document title.
        localNotification.setLatestEventInfo(this, "最新发布",
                _docTitle,
                PendingIntent.getActivity(this, 2, intent,
                        Intent.FLAG_ACTIVITY_NEW_TASK));
        //点击后自动清除该通知
        localNotification.flags = Notification.FLAG_AUTO_CANCEL;
        //发出通知
        mNotificationManager.notify(NID++, localNotification);
    }


    /**
     * 首先调用onCreate()方法，其次再调用onStartCommand
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before the worker starts, because showNotification uses it from that
        // thread.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //开启push开始整个操作
        push = getSharedPreferences(PUSH, MODE_PRIVATE);
        // One worker thread is created each time onCreate runs.
        mythread = new Thread(new GetPushDocThreadHandler());
        mythread.start();
    }

}
