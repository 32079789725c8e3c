/*
 * Serves as the process-wide Application and the Java half of a Qt app: onCreate records storage
 * paths and, only in the app's main process, watches connectivity, while initDelay later brings up
 * the Volley queue, the two image loaders and the chat SDK with its notification handling. Most
 * other members are static helpers that reach Android through QtNative.activity(), launching
 * activities, driving video, audio and an embedded browser, reading device state and writing app
 * lists and icons under the files directory. The native declarations at the end carry events back
 * to the Qt side. State is shared through static fields, so onCreate must run before any helper
 * that uses sInstance, and a Qt activity must exist before those that use QtNative.activity().
 */
package org.qtproject.qt5.android.bindings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.fennotro.ConnectionChangedReceiver;
import com.fennotro.MpkFactory;
import com.fennotro.R;
import com.fennotro.chat.db.EMOpenHelper;
import com.fennotro.chat.db.NotifyDao;
import com.fennotro.chat.db.NicknameDao;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.login.MProgressDialog;
import com.fennotro.media.AudioPlayBack;
import com.fennotro.media.EMusicPlayer;
import com.fennotro.media.Util;
import com.fennotro.media.VideoPlayer;
import com.fennotro.module.FennotroRequest;
import com.fennotro.network.MBrowser;
import com.fennotro.teacher.ChatActivity;
import com.fennotro.teacher.NotifyListActivity;
import com.fennotro.teacher.Nickname;
import com.fennotro.util.MNetworkUtil;
import com.fennotro.util.MZipUtil;
import com.fennotro.util.SignMpk;
import com.fennotro.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.torvorix.crypto.MD5Code;
import org.qtproject.qt5.android.QtNative;

public class Fennotro extends Application
{
    /**
     * Set in onCreate; logOut, handleNotify, the chat receivers and the preference getters read
     * it, so they depend on onCreate having run first.
     */
    public static Fennotro sInstance = null;
    public static RequestQueue mRequestQueue;
    public static boolean sIsPortrait;
    /**
     * Next id handed out for chat notifications; each use post-increments it, and the same number
     * serves as the PendingIntent request code, so every notification keeps its own intent even
     * with FLAG_UPDATE_CURRENT.
     */
    public static int sCmdMsgNotifyId = 0x10000000;
    public static final String RES_UNZIPPED = "res_unzipped";
    public static String sMacAddress = "";
    public static boolean sResUnzipped = false;
    public static float s_density = 1.0f;
    public static String sPushUid = "";
    /**
     * Parallel arrays: labelList[i] and packagenameList[i] describe the same launcher activity,
     * the latter as "package?@?class". getPreinstalledPackages or getIntalledPackges replace both
     * at once, and initAppInfo reads them.
     */
    private static String[] labelList = new String[]{};
    private static String[] packagenameList = new String[]{};
    private static String[] songInfo = new String[]{};
    /**
     * These four values are written only by setDeviceId, setMpkPath, setData and setMpkType and
     * read back only by their getters; startMpkActivity passes its own arguments instead.
     */
    private static String m_deviceId;
    private static String m_mpkPath;
    private static String m_mpkData;
    private static int m_mpkType;
    /**
     * Created lazily by showProgressDialog and cleared on dismissal; every read and write happens
     * inside a runnable posted to the UI thread.
     */
    static MProgressDialog m_progressDialog = null;
    private static boolean m_isBackToLaunch = false;
    /**
     * Holds each AudioPlayBack made by getAudoiCB, one per call, keeping it reachable.
     */
    private static ArrayList<AudioPlayBack> mAudioList = new ArrayList<AudioPlayBack>();


    public static int id = -1;
    private static MBrowser m_browser;
    private static final int m_moveThreshold = 0;
    private static boolean m_done = false;
    private static boolean m_videoStarted = false;
    private static ContentResolver m_contentResolver = null;
    public static final String TAG = "Fennotro";
    /**
     * Result of invokeDelegate; invoked tells a delegate that ran and returned null apart from the
     * case where no delegate method matched.
     */
    public static class InvokeResult
    {
        public boolean invoked = false;
        public Object methodReturns = null;
    }

    /**
     * The delegate set by setQtActivityDelegate, and its matching public methods keyed by name; a
     * name maps to several entries when the delegate has overloads.
     */
    static public Object m_delegateObject = null;
    static public HashMap<String, ArrayList<Method>> m_delegateMethods = new HashMap<String, ArrayList<Method> >();

    // Filled by setQtActivityDelegate(): each field receives the delegate method of the same name
    static public Method dispatchKeyEvent = null;
    static public Method dispatchPopulateAccessibilityEvent = null;
    static public Method dispatchTouchEvent = null;
    static public Method dispatchTrackballEvent = null;
    static public Method onKeyDown = null;
    static public Method onKeyMultiple = null;
    static public Method onKeyUp = null;
    static public Method onTouchEvent = null;
    static public Method onTrackballEvent = null;
    static public Method onActivityResult = null;
    static public Method onCreate = null;
    static public Method onKeyLongPress = null;
    static public Method dispatchKeyShortcutEvent = null;
    static public Method onKeyShortcut = null;
    static public Method dispatchGenericMotionEvent = null;
    static public Method onGenericMotionEvent = null;

    /**
     * mFilesPath and APPDIR both hold the internal files directory; DATADIR adds "/data/" with a
     * trailing slash, so callers append names such as "mpkprofile/appInfo" directly.
     */
    static public String mFilesPath;
    static public String mPackageName;
    static public String DATADIR;
    static public String APPDIR;
    static public String sExternalStoragePath;
    /**
     * Launcher icon density from ActivityManager, used by getFullResIcon(Resources, int) to pick
     * the icon variant for that density.
     */
    public static int sLauncherIconDensity;

    /**
     * Keys read from the default shared preferences by getChatUserName and getChatPassword.
     */
    public static final String PREF_USERNAME = "easemob.chat.loginuser";
    public static final String PREF_PWD = "easemob.chat.loginpwd";
    /**
     * Caches for those preference reads; a null value stays null and is read again on the next
     * call.
     */
    private static String mChatUsername;
    private static String mChatPasswd;
    /**
     * getScreenWidth and getScreenHeight return these as stored, 0 until set; sTouchSlop is filled
     * on demand by getTouchSlop, where 0 means not yet read.
     */
    public static int sScreenWidth = 0;
    public static int sScreenHeight = 0;
    public static int sTouchSlop = 0;
    /**
     * Built lazily by getContactList; not static, so it lives with this Application instance.
     */
    private Map<String, Nickname> contactList;
    /**
     * Cleared in onCreate when this process is not the one named after the package; initChat and
     * the connectivity receiver registration run only while it is true.
     */
    private boolean mIsMainProcess = true;
    ConnectionChangedReceiver mConnectionReceiver;
    /**
     * Index into the stack trace where the first BaseActivity frame sat on the first
     * invokeDelegate call made with a delegate set; -1 until then, and reused unchanged
     * afterwards.
     */
    private static int stackDeep = -1;

    /**
     * Both fields are taken from ImageLoader.getInstance() and configured in initImageLoader, one
     * with a disk cache and one with a memory cache.
     */
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    public static ImageLoader imageLoaderNoCache = ImageLoader.getInstance();

    /**
     * Runs once per process before any activity. It records paths and the content resolver, reads
     * the launcher icon density, then decides from the process name whether this is the main
     * process; only there is a ConnectivityManager.CONNECTIVITY_ACTION receiver registered. Chat,
     * image loading and the request queue are left to initDelay.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "Application onCreate!");
        sInstance = this;
        mFilesPath = getFilesDir().getAbsolutePath();
        sExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        m_contentResolver = getContentResolver();

        mFilesPath = getFilesDir().getAbsolutePath();
        APPDIR = mFilesPath;
        DATADIR = APPDIR + "/data/";
        mPackageName = getPackageName();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        sLauncherIconDensity = am.getLauncherLargeIconDensity();
        int pid = android.os.Process.myPid();
        // The process name is looked up by pid; a null name, or one differing from the package
        // name such as a separate ":"-suffixed service process, marks this as a secondary process.
        String processAppName = getAppName(pid);

        if (processAppName == null ||!processAppName.equalsIgnoreCase(getPackageName())) {
            mIsMainProcess = false;
        }
        if(mIsMainProcess) {
            mConnectionReceiver = new ConnectionChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectionReceiver, intentFilter);
        }
    }

    /**
     * Must run after onCreate: initImageLoader uses sInstance and initChat checks mIsMainProcess.
     * The order here makes the request queue and image loaders ready before chat callbacks are
     * registered.
     */
    public void initDelay() {
        mRequestQueue = Volley.newRequestQueue(this.getApplicationContext());
        initImageLoader(sInstance);
        initChat();
    }

    /**
     * Logs out of the chat service, removes the stored account keys from the "fennotro"
     * preferences with a synchronous commit, marks the bank account data for refresh, and hands a
     * FENNOTRO_LOGOUT intent straight to the native side through onReceiveBroadcast; no system
     * broadcast is sent.
     */
    public static void logOut() {
        EMChatManager.getInstance().logout();
        SharedPreferences pref = sInstance.getSharedPreferences("fennotro", MODE_PRIVATE);
        pref.edit().remove("fennotro_uid")
        .remove("fennotro_account")
        .remove("fennotro_role")
        .remove("token")
        .remove("zhName")
        .remove("mobile")
        .remove("vip")
        .remove("is_real")
        .commit();
        FennotroRequest.MyBankAccountNeedRefresh = true;
        Intent it = new Intent("fennotro.intent.action.FENNOTRO_LOGOUT");
        onReceiveBroadcast(it);
    }

    /**
     * Does nothing outside the main process. ShareSDK and EMChat are initialised first, the chat
     * options and listeners are configured, three broadcast receivers are registered, and
     * setAppInited is called last, after every listener and receiver is in place.
     */
    private void initChat() {
        if(mIsMainProcess) {
            //init ShareSDK
            ShareSDK.initSDK(this);
            EMChat.getInstance().init(this);

            EMChat.getInstance().setDebugMode(true);//在做打包混淆时，要关闭debug模式，避免消耗不必要的资源

            EMChatOptions options = EMChatManager.getInstance().getChatOptions();
            // Invitations are not auto-accepted; SDK notifications play a sound but do not
            // vibrate, and audio plays through the speaker.
            options.setAcceptInvitationAlways(false);
            options.setNotificationEnable(true);
            options.setNoticeBySound(true);
            options.setNoticedByVibrate(false);
            options.setUseSpeaker(true);
            // 设置notification点击listener
            options.setOnNotificationClickListener(new OnNotificationClickListener() {

                @Override
                public Intent onNotificationClick(EMMessage message) {

                    boolean isNotify = false;
                    try {
                        // A missing attribute throws EaseMobException, which is printed, leaving
                        // isNotify false.
                        isNotify = "1".equals(message.getStringAttribute("notify"));
                    } catch (EaseMobException e1) {
                        e1.printStackTrace();
                    }
                    String courseTitle = "";
                    String courseId = "";
                    // Both reads share one try, so if "v_title" throws, "v_id" is not read and
                    // both stay "".
                    try {
                        courseTitle = message.getStringAttribute("v_title");
                        courseId = message.getStringAttribute("v_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent;
                    if (isNotify) {
                        intent = new Intent(Fennotro.this.sInstance, NotifyListActivity.class);
                        intent.putExtra("answer_uid", message.getFrom());
                        intent.putExtra("chatType", 1);
                    } else {

                        intent = new Intent(Fennotro.this.sInstance, ChatActivity.class);

                        EMMessage.ChatType chatType = message.getChatType();

                        intent.putExtra("class_name", courseTitle);
                        intent.putExtra("app_id", courseId);

                        // For group messages getTo() is the group id, so the group conversation is
                        // opened instead of one with the sender.
                        if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
                            intent.putExtra("answer_uid", message.getFrom());
                            intent.putExtra("chatType", 1);
                        } else { // 群聊信息
                            // message.getTo()为群聊id
                            intent.putExtra("groupId", message.getTo());
                            intent.putExtra("chatType", 2);
                        }
                    }
                    return intent;
                }
            });

            EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());

            //设置一个connectionListener监听账号冲突

            // 最简单的自定义通知栏
            options.setNotifyText(new OnMessageNotifyListener() {

                @Override
                public String onSetNotificationTitle(EMMessage arg0) {
                    //修改标题,这里使用默认
                    return null;
                }

                @Override
                public int onSetSmallIcon(EMMessage arg0) {
                    //设置小图标，这里为默认
                    return 0;
                }

                @Override
                public String onNewMessageNotify(EMMessage message) {
                    String nickname = "";
                    try {
                        nickname = message.getStringAttribute("nick");
                    } catch (EaseMobException e) {
                        e.printStackTrace();
                    }
                    if(handleNotify(message,false)){
                        return nickname + "发来了一条通知";
                    }
                    String toChatUserId = message.getFrom();
                    if (TextUtils.isEmpty(nickname)) {
                        nickname = toChatUserId;
                    }
                    return nickname + "发来了一条消息哦";
                }

                @Override
                public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                    // handleNotify runs only for its storage side effect; the summary text built
                    // from the two counts is returned whatever kind of message came last.
                    handleNotify(message, false);
                    return fromUsersNum + "个老师，发来了" + messageNum + "条消息";
                }
            });

            //注册一个接收消息的BroadcastReceiver
            IntentFilter newMessageIntentFileter = new IntentFilter(EMChatManager.getInstance()
                    .getNewMessageBroadcastAction());
            // Priority 4 orders this receiver among other receivers of the same ordered broadcast.
            newMessageIntentFileter.setPriority(4);
            // For each new message, looked up by the "msgid" extra, a notify message is handled by
            // handleNotify with its own notification and an invite message is removed; only
            // messages that are neither get the chat notification built below. The &&
            // short-circuit means the invite check runs only for non-notify messages.
            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // 消息id
                    String msgId = intent.getStringExtra("msgid");
                    EMMessage message = EMChatManager.getInstance().getMessage(msgId);
                    if (!handleNotify(message, true) && !handleInviteMessage(message)) {
                        String toChatUserId = intent.getStringExtra("from");//从哪个环信账户来的
                        String nickname = "";
                        String courseTitle = "";
                        String courseId = "";
                        try {
                            // Each attribute has its own try, so a missing title does not stop the
                            // id or nickname from being read.
                            courseTitle = message.getStringAttribute("v_title");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            courseId = message.getStringAttribute("v_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            nickname = message.getStringAttribute("nick");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (TextUtils.isEmpty(nickname)) {
                            nickname = toChatUserId;
                        }

                        Intent it = new Intent(sInstance, ChatActivity.class);
                        it.putExtra("answer_uid", toChatUserId);
                        it.putExtra("chatType", 1);
                        it.putExtra("class_name", courseTitle);
                        it.putExtra("app_id", courseId);
                        it.putExtra("answer_nickname", nickname);
                        // Example: the first notification uses 0x10000000 as both the notification
                        // id and the PendingIntent request code, the next uses 0x10000001, so a
                        // newer one doesn't overwrite the extras of an older one.
                        int notifyId = sCmdMsgNotifyId++;
                        Notification notify = new NotificationCompat.Builder(sInstance)
                                .setAutoCancel(true)
                                .setContentTitle(nickname + "发来了一条消息哦").setContentText("")
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap())
                                .setSmallIcon(R.drawable.icon)
                                        // PendingIntent.FLAG_UPDATE_CURRENT 每次都刷新界面
                                .setContentIntent(PendingIntent.getActivity(sInstance, notifyId, it, PendingIntent.FLAG_UPDATE_CURRENT)).build();

                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(notifyId, notify);

                    }

                }
            }, newMessageIntentFileter);
            // 注册一个离线消息的BroadcastReceiver
            IntentFilter offlineMessageIntentFileter = new IntentFilter(
                    EMChatManager.getInstance().getOfflineMessageBroadcastAction());

            // The offline and command message receivers only log the intent they get.
            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("OfflineMessage", "OfflineMessage is:" + intent);

                }
            }, offlineMessageIntentFileter);
            // 注册一个透传消息的BroadcastReceiver
            IntentFilter cmdMessageIntentFileter = new IntentFilter(
                    EMChatManager.getInstance().getCmdMessageBroadcastAction());

            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i("CMDMessage", "CMDMessage is:" + intent);
                }
            }, cmdMessageIntentFileter);
            EMChat.getInstance().setAppInited();

        }
    }

    /**
     * Reacts to chat disconnects on the UI thread of the current Qt activity, so
     * QtNative.activity() must be non-null when the SDK calls it. Connect events are ignored.
     */
    private class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int error) {
            QtNative.activity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only these two codes are handled, each with its own toast followed by logOut
                    // and closing the chat database; any other code leaves the session as it is.
                    if (error == -1023) {
                        // 显示帐号已经被移除
                        Toast.makeText(sInstance, "用户已经被移除",
                                Toast.LENGTH_LONG).show();
                        logOut();
                        EMOpenHelper.getInstance(sInstance).closeDB();
                    } else if (error == -1014) {
                        // 显示帐号在其他设备登陆
                        Toast.makeText(sInstance, "用户已经在其它设备登陆",
                                Toast.LENGTH_LONG).show();
                        logOut();
                        EMOpenHelper.getInstance(sInstance).closeDB();
                    }
                }

            });
        }
    }
    // easeMob function end


    private String getAppName(int pID) {
        // Walks the running app processes and returns the name of the one whose pid matches, or
        // null when none does; an exception on one entry is swallowed and the scan continues.
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }
    public static Fennotro instance()
    {
        return sInstance;
    }

    /**
     * Records listener as the delegate and indexes its public methods declared by classes under
     * org.qtproject.qt5.android. A method is kept only if BaseActivity declares one with the same
     * name and parameter types; otherwise getDeclaredMethod throws and the loop skips it. Kept
     * methods are grouped by name in m_delegateMethods, and each is also stored into this class's
     * public static Method field of that name. Example: a delegate onKeyDown(int, KeyEvent)
     * matched by BaseActivity lands in m_delegateMethods["onKeyDown"] and in the onKeyDown field.
     */
    public static void setQtActivityDelegate(Object listener)
    {
        m_delegateObject = listener;

        ArrayList<Method> delegateMethods = new ArrayList<Method>();

        for (Method m: listener.getClass().getMethods())
            if (m.getDeclaringClass().getName().startsWith("org.qtproject.qt5.android"))
                delegateMethods.add(m);

        ArrayList<Field> applicationFields = new ArrayList<Field>();

        // getFields also returns inherited public fields, so only fields declared directly in this
        // class are kept.
        Field[] fields = org.qtproject.qt5.android.bindings.Fennotro.class.getFields();
        for (Field field : fields)
            if (field.getDeclaringClass().getName().equals(org.qtproject.qt5.android.bindings.Fennotro.class.getName()))
                applicationFields.add(field);

        for (Method delegateMethod : delegateMethods) {
            try {
                BaseActivity.class.getDeclaredMethod(delegateMethod.getName(), delegateMethod.getParameterTypes());
                if (m_delegateMethods.containsKey(delegateMethod.getName()))
                    m_delegateMethods.get(delegateMethod.getName()).add(delegateMethod);
                else {
                    ArrayList<Method> delegateSet = new ArrayList<Method>();
                    delegateSet.add(delegateMethod);
                    m_delegateMethods.put(delegateMethod.getName(), delegateSet);
                }



                for (Field applicationField : applicationFields)
                    if (applicationField.getName().equals(delegateMethod.getName()) ) {
                        try {
                            // The fields are static, so null is the target; a same-named field of
                            // another type makes set throw, which is printed and ignored.
                            applicationField.set(null, delegateMethod);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            } catch (Exception e) {
                continue;
            }
        }
    }

    /**
     * Unregisters the connectivity receiver, then calls the delegate's first "onTerminate" entry
     * with no arguments before the framework's own onTerminate.
     */
    @Override
    public void onTerminate()
    {
        unregisterReceiver(mConnectionReceiver);
        if (m_delegateObject != null && m_delegateMethods.containsKey("onTerminate"))
            invokeDelegateMethod(m_delegateMethods.get("onTerminate").get(0));

        super.onTerminate();
    }

    /**
     * Finds which BaseActivity method is running by reading the stack, then calls the first
     * delegate overload of that name whose parameter count equals args.length; parameter types are
     * not compared. The frame index is searched only on the first call and cached in stackDeep, so
     * every later call must come through the same stack depth. Example: BaseActivity.onKeyDown
     * calling invokeDelegate(keyCode, event) picks the two-parameter "onKeyDown" entry. With no
     * delegate or no match, invoked stays false.
     */
    public static InvokeResult invokeDelegate(Object ... args) {
        InvokeResult result = new InvokeResult();

        if (m_delegateObject != null) {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();

            if (-1 == stackDeep) {
                final String activityClassName = BaseActivity.class.getCanonicalName();
                for (int it = 0; it < elements.length; it++) {
                    if (elements[it].getClassName().equals(activityClassName)) {
                        stackDeep = it;
                        break;
                    }
                }
            }

            String methodName = elements[stackDeep].getMethodName();

            if ( -1 != stackDeep && m_delegateMethods.containsKey(methodName)) {
                Iterator<Method> iterator = m_delegateMethods.get(methodName).iterator();
                while (iterator.hasNext()) {
                    Method m = iterator.next();
                    if (m.getParameterTypes().length == args.length) {
                        result.methodReturns = invokeDelegateMethod(m, args);
                        result.invoked = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Calls m on the delegate; any exception, including one thrown by the delegate itself, is
     * printed and turns into a null return, so invokeDelegate still reports invoked true.
     */
    public static Object invokeDelegateMethod(Method m, Object ... args) {
        Object o = null;
        try {
            o = m.invoke(m_delegateObject, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Returns the uid held by AccountLoginActivity; getContactList treats null as no user.
     */
    public static String getUserName() {
        return AccountLoginActivity.sUid;
    }


    /**
     * Resolves an explicit intent for the component with MATCH_DEFAULT_ONLY, logs every match, and
     * returns true when at least one activity resolves.
     */
    private static boolean isActivityExisted(String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        List<ResolveInfo> list = QtNative.activity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < list.size(); i++) {
            Log.i("pack:", "" + list.get(i));
        }
        if (list.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Keeps the launcher activities that match a line of assets/preinstalled_app.txt, writes a PNG
     * of each one's icon under files/apkicon, and replaces labelList and packagenameList with
     * them. If the icon directory can neither be found nor created, it returns with both lists
     * unchanged.
     */
    private void getPreinstalledPackages() {

        PackageManager pManager = getPackageManager();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ra = pManager.queryIntentActivities(it, 0);
        List<String> ignoreFilter = new ArrayList<String>();
        ignoreFilter.add(sInstance.getPackageName());

        File dir = new File(getFilesDir().getAbsolutePath() + "/apkicon");
        if (!dir.exists() && !dir.mkdir()) {
            Log.w("Dir Create fail!", dir.getPath());
            return;
        }
        List<ResolveInfo> defaultResolveInfo = new ArrayList<ResolveInfo>();
        try{
            InputStream is=sInstance.getAssets().open("preinstalled_app.txt");
            List<String> apps = Utils.getStringList(is, "utf-8");
            // The query result is scanned from its end, so the kept activities come out in reverse
            // query order; an activity matching two lines is added twice.
            for (int i = ra.size() - 1; i >= 0; i--) {
                ResolveInfo ri = ra.get(i);
                for (String app : apps) {
                    // Lines split on "?@?"; field 1 is the package and field 2 the class name with
                    // its last four characters, the ".apk" suffix, removed. Example:
                    // "Clock?@?com.example.clock?@?com.example.clock.Main.apk" matches package
                    // com.example.clock and class com.example.clock.Main, case-insensitively.
                    String infos[] = app.split("\\?@\\?");
                    if (ri.activityInfo.packageName.equalsIgnoreCase(infos[1]) && ri.activityInfo.name.equalsIgnoreCase(infos[2].substring(0, infos[2].length() - 4))) {
                        defaultResolveInfo.add(ri);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both arrays are sized to the match count, so no matches leaves them empty.
        labelList = new String[defaultResolveInfo.size()];
        packagenameList = new String[defaultResolveInfo.size()];
        for (int i = 0; i < defaultResolveInfo.size(); i++) {

            ResolveInfo ri = defaultResolveInfo.get(i);
            String activityInfoName = ri.activityInfo.name;
            labelList[i] = ri.activityInfo.loadLabel(pManager).toString();
            packagenameList[i] = ri.activityInfo.packageName + "?@?" + activityInfoName;
            String path = dir.getAbsolutePath() + "/" + ri.activityInfo.packageName + "@" + ri.activityInfo.name + ".png";

            File iconFile = new File(path);
            if (!iconFile.exists()) {
                Bitmap bm = iconBitmap(getLauncherIcon(pManager, ri.activityInfo));
                try {
                    saveBitmap(bm, path);
                } catch (IOException e) {
                    // A failed write deletes the partial file so a later run tries again.
                    iconFile.delete();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A BitmapDrawable's own bitmap; any other icon (adaptive, vector, XML) is drawn at its
     * intrinsic size.
     */
    static Bitmap iconBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a natural size,
        // and createBitmap rejects sizes below 1, hence the floor at 1 pixel.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()),
                Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
        icon.draw(canvas);
        return bm;
    }

    /**
     * Above ICE_CREAM_SANDWICH the icon is loaded at the launcher's large icon density; older
     * releases use loadIcon.
     */
    public static Drawable getLauncherIcon(PackageManager pm, ActivityInfo ai) {
        return Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                getFullResIcon(pm, ai):
                ai.loadIcon(pm);
    }
    /**
     * Falls back to the system default app icon when the package's resources can't be loaded or
     * the activity has no icon resource.
     */
    public static Drawable getFullResIcon(PackageManager pm, ActivityInfo info) {
        Resources resources = null;
        try {
            resources = pm.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (resources != null) {
            int iconId = info.getIconResource();
            if (iconId != 0) {
                return getFullResIcon(resources, iconId);
            }
        }
        return getFullResDefaultActivityIcon();
    }
    /**
     * Fetches the icon variant for sLauncherIconDensity; a missing resource or a null result falls
     * back to the default icon.
     */
    public static Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d = null;
        try {
            d = resources.getDrawableForDensity(iconId,
                    sLauncherIconDensity);
        } catch (Resources.NotFoundException e) {
        }
        if (d == null) {
            d = getFullResDefaultActivityIcon();
        }
        return d;
    }
    /**
     * The platform's default app icon from system resources, at the same density.
     */
    public static Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(),
                android.R.mipmap.sym_def_app_icon);
    }


    /**
     * Builds DATADIR/mpkprofile/fennotro_apk_info once. Nothing is done while that file exists. The
     * output order is: entries named in defaultapp, then the remaining appInfo lines, then the
     * other preinstalled launcher apps. Example: appInfo [A, B, C] with defaultapp [C] gives C, A,
     * B, then the apps.
     */
    public static void initAppInfo() {
        File file = new File(DATADIR + "mpkprofile/fennotro_apk_info");
        if(!file.exists()) {
            try{
                List<String> mpks = Utils.getStringList(DATADIR + "mpkprofile/appInfo", "UTF8");
                List<String> defaultApps = Utils.getStringList( DATADIR + "mpkprofile/defaultapp", "UTF8");
                List<String> firstApp = new ArrayList<String>();
                if(defaultApps != null) {
                    // Both loops run from the end, so remove(j) and remove(i) never shift an index
                    // still to be visited. Each defaultapp line is consumed by its first match,
                    // counted from the end of appInfo. Example: appInfo [A, B, C] with defaultapp
                    // [A, C] moves C then A, giving firstApp [C, A].
                    for(int j= mpks.size() - 1 ;j>=0;j--) {
                        for(int i= defaultApps.size() - 1;i>=0;i--) {
                            if(mpks.get(j).equals(defaultApps.get(i).trim())) {
                                firstApp.add(mpks.get(j));
                                mpks.remove(j);
                                defaultApps.remove(i);
                                break;
                            }
                        }
                    }
                }
                // Fills labelList and packagenameList from the preinstalled launcher apps before
                // they are merged.
                sInstance.getPreinstalledPackages();
                List<String> apks = new ArrayList<String>();
                // Without a defaultapp file no launcher entry is promoted; with one, a line equal
                // to "package?@?class" moves that activity into firstApp, after the appInfo
                // entries already there.
                if(defaultApps==null) {
                    for(int n=0; n< labelList.length; n++) {
                        apks.add(labelList[n] + "?@?" + packagenameList[n] + ".apk");
                    }
                } else {
                    for(int n=0;n<labelList.length;n++) {
                        boolean isFirst = false;
                        for(int j = defaultApps.size()-1;j>=0;j--) {
                            if(packagenameList[n].equals(defaultApps.get(j).trim())) {
                                firstApp.add(labelList[n] + "?@?" + packagenameList[n] + ".apk");
                                defaultApps.remove(j);
                                isFirst = true;
                                break;
                            }
                        }
                        if(!isFirst) {
                            apks.add(labelList[n] + "?@?" + packagenameList[n] + ".apk");
                        }
                    }
                }

                // Each launcher entry is written as label?@?package?@?class.apk.
                // getPreinstalledPackages reads this same shape back from preinstalled_app.txt.
                List<String> apps = new ArrayList<String>();
                apps.addAll(firstApp);
                if(mpks != null) {
                    apps.addAll(mpks);
                }
                if(apps != null) {
                    apps.addAll(apks);
                }
                // Writing this file is what makes later calls do nothing; a failure is printed and
                // the next call tries again.
                Utils.writeFileFromString(DATADIR + "mpkprofile/fennotro_apk_info", apps, "UTF8");
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * Same output as getPreinstalledPackages, but over every launcher activity. Only one activity
     * from this app's own package is dropped, because the filter entry is removed after its first
     * match.
     */
    private static void getIntalledPackges() {
        // Needs a live Qt activity for the package manager, its own package name and its files
        // directory.
        PackageManager pManager = QtNative.activity().getPackageManager();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ra = pManager.queryIntentActivities(it, 0);
        List<String> ignoreFilter = new ArrayList<String>();
        ignoreFilter.add(QtNative.activity().getComponentName().getPackageName());
        File dir = new File(QtNative.activity().getFilesDir().getAbsolutePath() + "/apkicon");
        // Unlike getPreinstalledPackages, a directory that cannot be created is only logged. The
        // lists are still filled, and the icon writes fail one by one.
        if (!dir.exists() && !dir.mkdir()) {
            Log.i("Dir Create fail!", dir.getPath());
        }

        // Runs from the end so ra.remove(i) leaves unvisited indexes in place.
        for (int i = ra.size() - 1; i >= 0; i--) {
            for (int j = 0; j < ignoreFilter.size(); j++) {
                if (ra.get(i).activityInfo.packageName.equals(ignoreFilter.get(j))) {
                    ra.remove(i);
                    ignoreFilter.remove(j);
                    break;
                }
            }
        }

        labelList = new String[ra.size()];
        packagenameList = new String[ra.size()];
        for (int i = 0; i < ra.size(); i++) {

            ResolveInfo ri = ra.get(i);

            labelList[i] = ri.activityInfo.loadLabel(pManager).toString();
            packagenameList[i] = ri.activityInfo.packageName + "?@?" + ri.activityInfo.name;

            String path = dir.getAbsolutePath() + "/" + ri.activityInfo.packageName + "@" + ri.activityInfo.name + ".png";

            File iconFile = new File(path);
            if (!iconFile.exists()) {
                Bitmap bm = iconBitmap(getLauncherIcon(pManager, ri.activityInfo));
                try {
                    saveBitmap(bm, path);
                } catch (IOException e) {
                    iconFile.delete();
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Creates or truncates the file before encoding, then writes a PNG; the quality argument has
     * no effect on PNG. The stream is closed in finally even when compress throws, and a false
     * compress result raises no error, so callers see only IOExceptions.
     */
    public static void saveBitmap(Bitmap bitmap, String filePath) throws IOException {

        File file = new File(filePath);
        FileOutputStream out = new FileOutputStream(file);

        try {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
            }
        } finally {
            out.close();
        }

    }

    /**
     * Same as the four-argument form with no data extra.
     */
    public static void startMpkActivity(String deviceId, String mpkPath, int mpkType)
    {
        startMpkActivity(deviceId, mpkPath, null, mpkType);
    }


    /**
     * Starts the activity that shows an mpk in a new task, passing path, device id, data, type and
     * the current BaseActivity layout size as screen_width and screen_height; the Qt activity must
     * be a BaseActivity. Type 100 opens the preview activity with Type 5, any other type lets
     * MpkFactory choose by path. When no activity is chosen nothing starts; otherwise the
     * transition animation is suppressed.
     */
    public static void startMpkActivity(String deviceId, String mpkPath, String data, int mpkType)
    {
        String pn = QtNative.activity().getPackageName();
        Intent intent = new Intent();
        intent.putExtra("MpkPath", mpkPath);
        intent.putExtra("DeviceId", deviceId);
        intent.putExtra("Data", data);
        intent.putExtra("screen_width", ((BaseActivity)QtNative.activity()).getLayout().getWidth());
        intent.putExtra("screen_height", ((BaseActivity)QtNative.activity()).getLayout().getHeight());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        String activity;
        if (mpkType == 100) {
            activity = "com.fennotro.mos.mpk.MpkPreview";
            intent.putExtra("Type", 5);
        } else {
            activity = MpkFactory.getMpkFactory(QtNative.activity()).requestActivity(mpkPath);
            intent.putExtra("Type", mpkType);
        }
        if (activity != null)
        {
            intent.setClassName(pn, activity);
            QtNative.activity().startActivity(intent);
            QtNative.activity().overridePendingTransition(0,0);
        }
    }

    /**
     * Starts the named component in a new task; only ActivityNotFoundException is caught and
     * logged, other failures reach the caller. Starting that one launcher component also sets
     * m_isBackToLaunch.
     */
    public static void startActivity(String packageName, String className) {
        Log.i(TAG, "package is:" + packageName + "  ,class name is:" + className);
        if(packageName.equals("com.android.launcher") && className.equals("com.android.launcher2.Launcher")) {

            m_isBackToLaunch = true;
        }
        try {
            Intent it = new Intent();
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.i("PackageName","class is:" + className);
            it.setClassName(packageName, className);
            QtNative.activity().startActivity(it);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "activity not found.");
        }
    }

    public static void startActivity(String path) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setClassName("com.magic.face.faceplayer", "com.magic.face.faceplayer.FacePlayerMain");
        it.setData(Uri.parse("file://" + path));
        Log.i("Debug", Uri.parse("file://" + path).toString());
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        QtNative.activity().startActivity(it);
    }

	/**
	 * Data is set only for a non-empty uriStr; any start failure shows a toast posted to the UI
	 * thread instead of throwing.
	 */
	public static void startActivity(String packageName, String activityName, String uriStr) {
        Log.i(TAG, "startActivity, packageName is:" + packageName + ",activityName:" + activityName  + "uriStr is:" + uriStr);
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        if (uriStr != null && uriStr.length() > 0)
            intent.setData(Uri.parse(uriStr));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
            QtNative.activity().startActivity(intent);
		} catch (Exception e2) {
			QtNative.activity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    Toast.makeText(QtNative.activity(),"No application is installed on your device!", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

    /**
     * Starts a caller-built intent; failures are printed and reported with a toast.
     */
    public static void nativeStartActivity(Intent it)
    {
        try {
            QtNative.activity().startActivity(it);
        }
        catch (Exception e) {
            e.printStackTrace();
			QtNative.activity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    Toast.makeText(QtNative.activity(),"No application is installed on your device!", Toast.LENGTH_SHORT).show();
				}
			});
        }
    }

    /**
     * The result comes back through the Qt activity's onActivityResult with requestCode; a start
     * failure shows a toast.
     */
    public static void nativeStartActivityForResult(Intent it, int requestCode)
    {
    	try {
            QtNative.activity().startActivityForResult(it, requestCode);
		} catch (Exception e2) {
			QtNative.activity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    Toast.makeText(QtNative.activity(),"No application is installed on your device!", Toast.LENGTH_SHORT).show();
				}
			});
		}
    }

    /**
     * Sent through the Qt activity with no receiver permission.
     */
    public static void nativeSendBroadcast(Intent intent)
    {
        QtNative.activity().sendBroadcast(intent);
    }

    /**
     * Any failure to start the service shows a toast on the UI thread.
     */
    public static void nativeStartService(Intent it)
    {
		try {
            QtNative.activity().startService(it);
		} catch (Exception e2) {
			QtNative.activity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    Toast.makeText(QtNative.activity(),"No service is installed on your device!", Toast.LENGTH_SHORT).show();
				}
			});

		}
    }

    /**
     * 0 and 2 ask for sensor portrait, 1 and 3 for sensor landscape, 4 for any sensor orientation;
     * other values change nothing.
     */
    public static void setOrientation(int orientation) {
        Log.i(TAG, "setOrientation " + orientation);
        switch (orientation) {
        case 0:
            QtNative.activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            break;
        case 1:
            QtNative.activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            break;
        case 2:
            QtNative.activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            break;
        case 3:
            QtNative.activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            break;
        case 4:
            QtNative.activity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            break;
        default:
            break;
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts count as false.
     */
    public static boolean getSdcardState() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Calls StorageManager's hidden isUsbMassStorageConnected through reflection; any failure,
     * including the method being absent, yields false.
     */
    public static boolean getUsbIsPlugIn() {
        boolean isPlugIn = false;
        try {
            Class<?> storageManagerCls = Class.forName("android.os.storage.StorageManager");
            Method usbMethod = storageManagerCls.getDeclaredMethod("isUsbMassStorageConnected");
            Object storageManager = QtNative.activity().getSystemService(Context.STORAGE_SERVICE);
            Boolean isConnected = (Boolean)usbMethod.invoke(storageManager);
            isPlugIn = isConnected.booleanValue();

        } catch (Exception e) {
            Log.i("ExpandStatusBar", e.getMessage());
        }
        return isPlugIn;
    }



    /**
     * Opens the file with the package installer MIME type; nothing is caught.
     */
    public static void installPackage(String path) {

        Uri uri = Uri.parse("file://" + path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        QtNative.activity().startActivity(intent);
    }

    /**
     * Opens the system uninstall screen for packageName.
     */
    public static void removePackage(String packageName) {
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        QtNative.activity().startActivity(uninstallIntent);
    }

    public static void registerAccelerationListen(int mode) {
    }
    public static void unregisterAccelerationListen() {
    }

    /**
     * Posts expandStatusBarImpl to the UI thread.
     */
    public static void expandStatusBar()
    {
        QtNative.activity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                expandStatusBarImpl();
            }
        });
    }

    /**
     * Reflects on the hidden StatusBarManager behind the "statusbar" service; any failure is
     * logged and the panel stays closed.
     */
    public static void expandStatusBarImpl()
    {
        try {
            Class<?> statusBarManagerCls = Class.forName("android.app.StatusBarManager");
            Method expandMethod = statusBarManagerCls.getMethod("expandNotificationsPanel");
            Object statusBarManager = QtNative.activity().getSystemService("statusbar");
            expandMethod.invoke(statusBarManager);
        } catch (Exception e) {
            Log.w(TAG, "expand status bar failed", e);
        }
    }

    /**
     * Reuses an existing dialog and only updates its message and listener. Dismissal clears the
     * field and calls the native progressDialogDismissed, so the Qt side hears of each dismissal
     * that fires the listener.
     */
    public static void showProgressDialog(final String msg)
    {
        QtNative.activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == m_progressDialog)
                        m_progressDialog = new MProgressDialog(QtNative.activity());
                    m_progressDialog.setMessage(msg);
                    m_progressDialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                m_progressDialog = null;
                                progressDialogDismissed();
                            }
                        }
                        );

                    if(!m_progressDialog.isShowing())
                        m_progressDialog.show();
                }
            });
    }

    /**
     * Clears the field directly, so the next showProgressDialog builds a fresh dialog.
     */
    public static void dismissProgressDialog()
    {
        QtNative.activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_progressDialog != null) {
                        m_progressDialog.dissmissNoListener();
                        m_progressDialog = null;
                    }
                }
            });
    }


    /**
     * Opens global search, with the Qt activity as the launching component.
     */
    public static void startSearch() {
        SearchManager searchManager = (SearchManager) QtNative.activity().getSystemService(Context.SEARCH_SERVICE);
        searchManager.startSearch(null, false, QtNative.activity().getComponentName(), null, true);  // globalSearch = true
    }

    /**
     * getWifiLevel and wifiIsConnected return fixed values, 1 and true.
     */
    public static int getWifiLevel() {
        return 1;
    }

    public static boolean wifiIsConnected() {
        boolean isConnected = true; //should get wifi connect state, but to make it work;
        return isConnected;
    }

    /**
     * Returns 1 when airplane mode is on, and 0 when it is off or the setting is absent.
     */
    public static int getAirplaneSetting() {
        int state = 0;
        try {
            state = Settings.System.getInt(QtNative.activity().getContentResolver(),
                       Settings.System.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e1) {
        }
        return state;
    }

    /**
     * Hidden StorageManager method through reflection; any of the caught failures returns false.
     */
    public static boolean isUsbMassStorageEnabled() {
         boolean result = false;

         try {
             Class<?> storageManagerCls = Class.forName("android.os.storage.StorageManager");
             Method isUsbMassEnable = storageManagerCls.getDeclaredMethod("isUsbMassStorageEnabled");
             Object storageManager = QtNative.activity().getSystemService(Context.STORAGE_SERVICE);
             Boolean isEnabled = (Boolean)isUsbMassEnable.invoke(storageManager);
             result = isEnabled.booleanValue();
         } catch (ClassNotFoundException e) {
             Log.e("isUsbMassStorageEnabled",e.getMessage());
         } catch (NoSuchMethodException e) {
             Log.e("isUsbMassStorageEnabled",e.getMessage());
         } catch (InvocationTargetException e) {
             Log.e("isUsbMassStorageEnabled","target exception");
         } catch (IllegalAccessException e) {
             Log.e("isUsbMassStorageEnabled",e.getMessage());
         }
         return result;
     }

     /**
      * Hidden StorageManager method through reflection; failures are only logged.
      */
     public static void disableUsbMassStorage() {
         Log.i("usb", "disableUsbMassStorage");
         try {
             Class<?> storageManagerCls = Class.forName("android.os.storage.StorageManager");
             Method disableUsbMassStorage = storageManagerCls.getDeclaredMethod("disableUsbMassStorage");
             Object storageManager = QtNative.activity().getSystemService(Context.STORAGE_SERVICE);
             disableUsbMassStorage.invoke(storageManager);
         } catch (ClassNotFoundException e) {
             Log.e("disableUsbMassStorage",e.getMessage());
         } catch (NoSuchMethodException e) {
             Log.e("disableUsbMassStorage",e.getMessage());
         } catch (InvocationTargetException e) {
             Log.e("disableUsbMassStorage","target exception");
         } catch (IllegalAccessException e) {
             Log.e("disableUsbMassStorage",e.getMessage());
         }
     }

    /**
     * Returns the ALBUM_ART of the last row matching albumId, or null when none match.
     */
    private static String getThumbByAlbumId(Long albumId) {

        String[] cols = { MediaStore.Audio.Albums.ALBUM_ART };
        String result = null;
        ContentResolver cr = QtNative.activity().getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Audio.Albums._ID + "=" + albumId;
        Cursor cursor = cr.query(uri,cols,where,null,null);
        int artIdx = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(artIdx);
            } while (cursor.moveToNext());
        }
        return result;
    }

    /**
     * Locale string such as "en_US" from the default locale.
     */
    public static String getLanguage() {
        return Locale.getDefault().toString();
    }

    /**
     * Writes the system app list only when that file is absent.
     */
    public void resetFactoryData() {
        createSystemAppInfo();
    }
    /**
     * Uses the standard external storage directory if it exists, else /mnt/sdcard2, else does
     * nothing. It then creates the six top-level folders and an empty .nomedia file in mpkapp,
     * which keeps the media scanner from indexing that folder.
     */
    public static void restoreSDCard() {
        String sdcardPath = "";
        String stdPathString = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (new File(stdPathString).exists())
        {
            sdcardPath = stdPathString;
        }
        else if (new File("/mnt/sdcard2").exists())
        {
            sdcardPath = "/mnt/sdcard2";
        }

        if (sdcardPath.length() > 0)
        {
            String[] files = new String[]{sdcardPath+"/mpkapp/", sdcardPath+"/book/", sdcardPath+"/data/",
                    sdcardPath+"/photo/", sdcardPath+"/video/", sdcardPath+"/music/"};
            Utils.createDirIfNotExist(files);
            File f = new File(sdcardPath+"/mpkapp/.nomedia");
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setData(String data) {
        m_mpkData = data;
    }

    public static String getMpkData() {
        return m_mpkData;
    }

    public static void setDeviceId(String id) {
        m_deviceId = id;
    }

    public static String getDeviceId_2() {
        return m_deviceId;
    }

    public static void setMpkPath(String path) {
        m_mpkPath = path;
    }

    public static String getMpkPath() {
        return m_mpkPath;
    }

    public static void setMpkType(int type) {
        m_mpkType = type;
    }

    public static int getMpkType() {
        return m_mpkType;
    }

    /**
     * Fixed values: getOrientation 5, getRotation 0.
     */
    public static int getOrientation() {
        return 5;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static int getRotation() {
        return 0;
    }

    /**
     * Creates one AudioPlayBack for playerId and keeps it in mAudioList.
     */
    public static void getAudoiCB(int playerId) {
        AudioPlayBack acb = new AudioPlayBack(playerId);
        mAudioList.add(acb);
    }

    /**
     * Browser calls are posted to the UI thread and use m_browser, so createBrowser must have run
     * first.
     */
    public static void setBrowserGeometry(final int id, final int x, final int y, final int w, final int h) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.setGeometry(id, x, y, w, h);
            }
        });
    }

    public static void openUrl(final int id, final String url, final int scale) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.openUrl(id, url, scale);
            }
        });
    }

    /**
     * Runs on the calling thread, creates the shared MBrowser on first use, and returns the id it
     * assigns, which the other browser calls take.
     */
    public static int createBrowser(final int x, final int y, final int width, final int height, final String path) {
        if(m_browser == null) {
            m_browser = MBrowser.getInstance(QtNative.activity());
        }
        return m_browser.createBrowser(QtNative.activity(), x, y, width, height);
    }

    public static void move(final int id, final int x, final int y) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.move(id, x, y);
            }
        });
    }

    public static void setSize(final int id, final int width, final int height) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.setSize(id, width, height);
            }
        });
    }

    public static void zoomIn(final int id) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.zoomIn(id);
            }
        });
    }

    public static void zoomOut(final int id) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.zoomOut(id);
            }
        });
    }

    public static void reload(final int id) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.reload(id);
            }
        });
    }

    public static void goBackOrForward(final int id, final int step) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.goBackOrForward(id, step);
            }
        });
    }

    public static void destroy(final int id) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.destroy(id);
            }
        });
    }

    /**
     * Calls MBrowser's static destroyAll, so it does not depend on m_browser.
     */
    public static void destroyAll() {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MBrowser.destroyAll();
            }
        });
    }

    public static void hideBrowser(final int id) {
        Log.i("Qt", "hide browser");
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.hide(id);
            }
        });
    }

    public static void showBrowser(final int id) {
        Log.i("Qt", "show browser");
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.show(id);
            }
        });
    }

    /**
     * Captures the page on the UI thread and reports id, path and a success flag to the native
     * side through onReceiveBroadcast.
     */
    public static void saveBrowserPicture(final int id, final String filePath) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent("fennotro.intent.action.CAPTURE_BROWSER");
                it.putExtra("id", id);
                it.putExtra("path", filePath);
                if (m_browser.capture(id, filePath))
                    it.putExtra("success", true);
                else
                    it.putExtra("success", false);
                onReceiveBroadcast(it);
            }
        });
    }

    public static void exerciseSubmit(final int id) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_browser.exerciseSubmit(id);
            }
        });
    }

    /**
     * Fixed at 0.
     */
    public static int getBrowserState(int id) {
        return 0;
    }

    /**
     * Adds step, which may be negative, to the current music volume and sets it with flags 0, so
     * no volume UI appears. Example: volume 7 with step -2 becomes 5.
     */
    public static void setVolume(int step) {
        AudioManager audioManager = (AudioManager)QtNative.activity().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume += step;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public static int getScreenWidth() {
        return sScreenWidth;
    }

    public static int getScreenHeight() {
        return sScreenHeight;
    }

    /**
     * Returns the full display height including system bars where the platform allows it. Below
     * API 13 the plain metrics are used, API 13 reflects getRealHeight, APIs 14 to 16 reflect
     * getRawHeight, and 17 onward use getRealMetrics. A reflection failure returns 0.
     */
    @SuppressLint("NewApi")
    public static int getDisplayScreenHeight() {
        int screenHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = QtNative.activity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int ver = Build.VERSION.SDK_INT;
        if ( ver < 13 )
        {
            screenHeight = metrics.heightPixels;
        }
        else if ( ver == 13 )
        {
            try {
                Method method = display.getClass().getMethod("getRealHeight");
                screenHeight = (Integer) method.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ( ver > 13 && ver < 17 )
        {
            try {
                Method method = display.getClass().getMethod("getRawHeight");
                screenHeight = (Integer) method.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            display.getRealMetrics(metrics);
            screenHeight = metrics.heightPixels;
        }

        return screenHeight;
    }
    /**
     * Width from getMetrics, which can exclude areas taken by system decorations, unlike the
     * height helper.
     */
    public static int getDisplayScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        QtNative.activity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    /**
     * Reads the BLUETOOTH_ON system setting; 1 maps to STATE_ON and any other value, or a missing
     * setting, to STATE_TURNING_OFF.
     */
    public static int getBluetoothState() {
        int on = 0;
        try {
            on = Settings.System.getInt(QtNative.activity().getContentResolver(),
                    Settings.System.BLUETOOTH_ON);
        }catch (Exception e) {
            Log.w("android","can not find bluetooth entry in settings");
         }
        return (on == 1) ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_TURNING_OFF;
    }

    /**
     * Current music stream volume.
     */
    public static int getVolume() {
        return ((AudioManager)QtNative.activity().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sets player state 1 on the calling thread, then starts playback at the given geometry on the
     * UI thread. stopVideo and pauseVideo set states 0 and 2 the same way.
     */
    public static void playVideo(final String path, final int x, final int y, final int w, final int h, final int ratio, final boolean hideMenu) {
        VideoPlayer.changeState(1);
        QtNative.activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoPlayer.playMedia(QtNative.activity(), path, x, y, w, h, ratio, hideMenu, null, null);
                }
            });
    }

    public static void hideVideo() {
        QtNative.activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoPlayer.hideVideo();
                }
            });
    }

    public static void showVideo() {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayer.showVideo();
            }
        });
    }

    public static Bitmap captureVideo() {
        return VideoPlayer.captureVideo();
    }

    /**
     * Audio calls go straight to EMusicPlayer on the calling thread, unlike the video calls that
     * post to the UI thread.
     */
    public static void playAudio(String path) {
        EMusicPlayer.playAudio(path);
    }

    public static void startAudio() {
        EMusicPlayer.start();
    }

    public static void pauseAudio() {
        EMusicPlayer.pause();
    }

    public static int getAudioDuration() {
        return EMusicPlayer.getDuration();
    }

    public static int getAudioCurrentPosition() {
        return EMusicPlayer.getCurrentPosition();
    }

    public static int getAudioState() {
        return EMusicPlayer.getState();
    }

    public static void audioSeekTo(int msec) {
        EMusicPlayer.seekTo(msec);
    }

    public static void stopAudio() {
        EMusicPlayer.stop();
    }

    public static void stopVideo() {
        VideoPlayer.changeState(0);
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayer.stopMedia();
            }
        });
    }

    public static void pauseVideo() {
        VideoPlayer.changeState(2);
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayer.pauseMedia();
            }
        });
    }

    /**
     * m_videoStarted turns false now and true once startMedia has run on the UI thread.
     */
    public static void startVideo() {
        m_videoStarted = false;
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayer.startMedia();
                m_videoStarted = true;
            }
        });
    }

    public static int getVideoDuration() {
        return VideoPlayer.getDuration();
    }

    public static int getVideoCurrentPostion() {
        return VideoPlayer.getCurrentPosition();
    }

    public static void videoSeekTo(int ms) {
        VideoPlayer.seekTo(ms);
    }

    public static void setVideoGeometry(final int x, final int y, final int w, final int h) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayer.setVideoGeometry(x, y, w, h);
            }
        });
    }

    public static int getVideoState() {
        return VideoPlayer.getState();
    }

    /**
     * True only when mobile data is CONNECTED; a device with no mobile network info returns false.
     */
    public static boolean get3GConnection() {
        ConnectivityManager conMan = (ConnectivityManager)QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // devices without a mobile radio have no mobile network info
        if (mobileInfo == null)
            return false;
        NetworkInfo.State mobile = mobileInfo.getState();
        if (mobile == NetworkInfo.State.CONNECTED)
            return true;
        else
            return false;
    }

    /**
     * Fixed at 99.
     */
    public static int getBatteryLevel() {
        return 99;
    }

    public static boolean isNetworkConnected() {
        return MNetworkUtil.isNetworkConnected(QtNative.activity());
    }

    /**
     * When MpkFactory knows an activity for mpkPath, broadcasts "<package>.MPKUNINSTALLED" naming
     * that activity; otherwise sends nothing.
     */
    public static void mpkUninstalled(String mpkPath) {
        Log.i("####", "mpkuninstalled:" + mpkPath);
        String activity = MpkFactory.getMpkFactory(QtNative.activity()).getActivity(mpkPath);
        if (activity != null)
        {
            String act = mPackageName + ".MPKUNINSTALLED";
            Intent b = new Intent();
            b.setAction(act);
            b.putExtra("PackageName", mPackageName);
            b.putExtra("ClassName", activity);
            QtNative.activity().sendBroadcast(b);
        }
    }

    public static List<String> getRunningMpks() {
        return MpkFactory.getMpkFactory(QtNative.activity()).getRunningMpks();
    }

    /**
     * Writes DATADIR/mpkprofile/systemapp once: each entry in /system/app is parsed as a package
     * archive, and the class name of every launcher activity whose package is among them is
     * written, one per line. Entries that don't parse are skipped; a write failure is logged.
     */
    public void createSystemAppInfo() {
        String SYSTEMAPPINFO = DATADIR + "mpkprofile/systemapp";
        if(!new File(SYSTEMAPPINFO).exists()){
            File sysAppDir = new File("/system/app/");
            String sysApps[] = sysAppDir.list();
            PackageManager pm = getPackageManager();
            List<String> apps = new ArrayList<String>();

            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> ra = pm.queryIntentActivities(it, 0);
            List<String> sysPackages = new ArrayList<String>();
            for (String app : sysApps) {
                PackageInfo pack = pm.getPackageArchiveInfo("/system/app/" + app, PackageManager.GET_ACTIVITIES);
                if (pack != null)
                    sysPackages.add(pack.packageName);
            }

            for (ResolveInfo ri : ra) {
                for (String pack : sysPackages) {
                    if (ri.activityInfo.packageName.equals(pack)) {
                        apps.add(ri.activityInfo.name);
                        break;
                    }
                }
            }

            try {
                Utils.writeFileFromString(SYSTEMAPPINFO, apps, "UTF8");
            } catch (IOException e) {
                Log.e("####", "create systme app info failed.");
                e.printStackTrace();
            }
        }
    }

    public static Bitmap decodeToBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Empty bodies; the status bar is left as it is.
     */
    public static void hideStatusBar() {
    }

    public static void showStatusBar() {
    }

    public static void hideSoftwareKeyboard() {
        QtNative.hideSoftwareKeyboard();
    }

    /**
     * Compares the display size with the window's visible frame; the height comes from the same
     * version branches as getDisplayScreenHeight. Example: a 1080x1920 display with a 1080x1845
     * visible frame returns false, while a 1080x1920 frame returns true.
     */
    public static boolean isFullScreen() {
        int screenWidth, screenHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = QtNative.activity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        Rect rc = new Rect();
        QtNative.activity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
        int visualWidth = rc.width();
        int visualHeight = rc.height();

        int ver = Build.VERSION.SDK_INT;
        if ( ver < 13 )
        {
            screenHeight = metrics.heightPixels;
        }
        else if ( ver == 13 )
        {
            try {
                Method method = display.getClass().getMethod("getRealHeight");
                screenHeight = (Integer) method.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ( ver > 13 && ver < 17 )
        {
            try {
                Method method = display.getClass().getMethod("getRawHeight");
                screenHeight = (Integer) method.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            display.getRealMetrics(metrics);
            screenHeight = metrics.heightPixels;
        }

        Log.i("Fennotro", "screenWidth:" + screenWidth + " ; visualWidth:" + visualWidth + " ; screenHeight:" + screenHeight + " ; visualHeight:" + visualHeight);
        return (screenWidth==visualWidth) && (screenHeight==visualHeight);
    }

    public static String getWifiMacAddress() {
        return MNetworkUtil.getWifiMac(QtNative.activity());
    }

    public static void updateActivityIcon(String packagename, String activity) {
        Log.i("####", "getActivityIcon");
        PackageManager pManager = QtNative.activity().getPackageManager();
        ComponentName cn = new ComponentName(packagename, activity);
        try {
            Drawable d = pManager.getActivityIcon(cn);
            String path = QtNative.activity().getFilesDir().getAbsolutePath() + "/apkicon/" + activity + ".png";
            Log.i("####", "save icon to " + path);
            saveBitmap(iconBitmap(d), path);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * MD5 of the wifi MAC as returned by MD5Code, or "" when no MAC is available.
     */
    public static String getSerialKey() {
        Log.i(TAG, "enter getSerialKey");
        String mac = MNetworkUtil.getWifiMac(QtNative.activity());

        String retString = "";
        if(!TextUtils.isEmpty(mac)){
            retString=MD5Code.MD5(mac.getBytes());
        }
        Log.i(TAG, "SerialKey is:"+retString);
        return retString;
    }

    /**
     * Maps an index to an intent: 0 home, 1 camera, 2 settings, 3 messaging, 4 dialer, 5 contact
     * picker, 7 wallpaper chooser. 6 expands the status bar instead of starting anything and 8
     * returns at once. Any other value reaches startActivity with an empty intent, which fails and
     * shows the toast. Start failures show a toast on the UI thread.
     */
    public static void startSystemActivity(int activity) {
        Intent it = new Intent();
        switch (activity)
        {
        case 0: // Globals.Home:
            // The home activity is looked up once and cached; without one the stock launcher
            // component is used.
            if (mHomeInfo == null)
                mHomeInfo = getHomeActivity();
            if(mHomeInfo == null) {
                it.setClassName("com.android.launcher", "com.android.launcher2.Launcher");
            }
            else
                it.setClassName(mHomeInfo.activityInfo.packageName, mHomeInfo.activityInfo.name);
            break;
        case 1: // Globals.Camera:
            it.setAction("android.media.action.STILL_IMAGE_CAMERA");
            break;
        case 2: // Globals.Setting:
            it.setAction("android.settings.SETTINGS");
            break;
        case 3: // Globals.Message:
            it.setAction("android.intent.action.MAIN");
            it.addCategory("android.intent.category.DEFAULT");
            it.setType("vnd.android-dir/mms-sms");
            break;
        case 4: // Globals.Dialer:
            it.setAction("android.intent.action.DIAL");
            break;
        case 5: // Globals.Contacts:
            it.setAction("android.intent.action.PICK");
            it.setData(ContactsContract.Contacts.CONTENT_URI);
            break;
        case 6: // Globals.ExpandStatusPanel:
            expandStatusBar();
            break;
        case 7: // Globals.Wallpaper:
            Intent chooseIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
            it.setAction(Intent.ACTION_CHOOSER);
            it.putExtra(Intent.EXTRA_INTENT, chooseIntent);
            it.putExtra(Intent.EXTRA_TITLE, QtNative.activity().getString(R.string.selectwallpaper));
            break;
        case 8:
            return;
        default:
            break;
        }

        if (activity != 6)
        {
            try {
                QtNative.activity().startActivity(it);
            } catch (Exception e2) {
                QtNative.activity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QtNative.activity(),"No application is installed on your device!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private static ResolveInfo mHomeInfo;
    /**
     * First home activity flagged as a system app that isn't this app's own, or null.
     */
    private static ResolveInfo getHomeActivity() {
        PackageManager pManager = QtNative.activity().getPackageManager();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> ra = pManager.queryIntentActivities(it, 0);
        for (int i = 0; i < ra.size(); i++) {
            if ((ra.get(i).activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                    && !ra.get(i).activityInfo.packageName.equals(QtNative.activity().getComponentName().getPackageName())) {
                return ra.get(i);
            }
        }
        return null;
    }

    /**
     * densityDpi of the default display.
     */
    public static int screenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        QtNative.activity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.densityDpi;
    }
    public static int osVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the internal status_bar_height dimen through reflection; any failure returns 0.
     */
    public static int getStatusBarHeight(){
        int sbar = 0;
        try{
            Class<?> c=Class.forName("com.android.internal.R$dimen");
            Object obj=c.newInstance();
            Field field=c.getField("status_bar_height");
            int x=Integer.parseInt(field.get(obj).toString());
            sbar=QtNative.activity().getResources().getDimensionPixelSize(x);
        } catch(Exception e1){
            Log.e(TAG, "get status bar height fail");
            e1.printStackTrace();
        }
        return sbar;
    }

    public static int signalStrength() { // UMPC, return 0
        return 0;
    }

    /**
     * Opens url with ACTION_VIEW; nothing is caught.
     */
    public static void openURL(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        QtNative.activity().startActivity(intent);
    }

    /**
     * Returns the bitmap held by the current wallpaper's BitmapDrawable.
     */
    public static Bitmap obtainWallpaper() {

        WallpaperManager wm = WallpaperManager.getInstance(QtNative.activity());
        BitmapDrawable drawable = (BitmapDrawable)wm.getDrawable();
        return drawable.getBitmap();
    }

    /**
     * PNG-encodes the bitmap into a byte array.
     */
    private static byte[] Bitmap2Bytes(Bitmap bm)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static byte[] obtainWallpaperData()
    {
        return Bitmap2Bytes(obtainWallpaper());
    }

    /**
     * Passes the current wallpaper bitmap to the native changeWallpaper.
     */
    public static void wallpaperChanged() {

        Bitmap bm = obtainWallpaper();
        changeWallpaper(bm);
    }

    /**
     * true on success, false after printing any exception.
     */
    public static boolean unzip(String zipFile, String destDir) {
        try {
            MZipUtil.unZip(zipFile, destDir);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Bitmap getVideoThumbnail(String path) {
        return Util.getVideoThumbnail(QtNative.activity().getContentResolver(), path);
    }

    /**
     * Returns the cursor from the resolver, or null on any exception; the caller must close it.
     */
    public static Cursor queryContentProvider(String uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            Uri providerUri = Uri.parse(uri);
            ContentResolver cr = QtNative.activity().getContentResolver();
            cursor = cr.query(providerUri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public static String getAlbumArtwork(long song_id, long album_id) {
        return Util.getAlbumArtwork(QtNative.activity(), song_id, album_id);
    }

    /**
     * True when at least one activity in packageName resolves.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = QtNative.activity().getPackageManager();
        Intent intent = new Intent();
        intent.setPackage(packageName);
        List<ResolveInfo> la = pm.queryIntentActivities(intent, 0);
        return !(null == la || la.size() == 0);
    }

    /**
     * Package name from the archive's manifest.
     */
    public static String packageNameOfApk(String apkFile) {
        PackageManager pm = QtNative.activity().getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkFile, 0);
        return pi.packageName;
    }

    /**
     * Calls StorageManager's hidden getVolumeState for volume; "not_exist" is returned when
     * reflection fails.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getVolumeState(String volume) {
        String state = "not_exist";

        StorageManager sm = (StorageManager)QtNative.activity().getSystemService(Context.STORAGE_SERVICE);
        Class<?> smCls = sm.getClass();

        try {
            Method method = smCls.getDeclaredMethod("getVolumeState", String.class);
            state = (String)method.invoke(sm, volume);

            Log.i("MOUNT", "/mnt/sdcard is Mounted:" + state);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return state;
    }
    public static String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * Negative ids return "". First looks up an existing thumbnail row for id; the return inside
     * try still runs finally, so the cursor is closed. Otherwise a second query carries
     * blocking=1, orig_id and group_id=0 parameters, and its DATA column is returned, or "" when
     * it yields no row.
     */
    public static String getImageThumbnail(int id) {
        if (id < 0)
            return "";

        String path = "";
        Cursor cursor = null;
        try {
            cursor = m_contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA}, MediaStore.Images.Thumbnails.IMAGE_ID + "= " + id, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        try {
            Uri blocking_uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("blocking", "1").appendQueryParameter("orig_id", String.valueOf(id)).appendQueryParameter("group_id", String.valueOf(0)).build();

            cursor = m_contentResolver.query(blocking_uri, new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return path;
    }

    /**
     * One path per id, same order, "" where none.
     */
    public static String[] getImageThumbnailList(int[] ids) {
        String paths[] = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            paths[i] = getImageThumbnail(ids[i]);
        }
        return paths;
    }

    /**
     * Signs using the MD5 of the wifi MAC; an empty digest returns false. verifySign checks with
     * the same value.
     */
    public static boolean signInstalledMpk(String dir, String userId)
    {
        String savedMac = MD5Code.MD5(MNetworkUtil.getWifiMac(QtNative.activity()).getBytes());
        if (savedMac == null || savedMac.length() == 0)
            return false;
        return SignMpk.SignInstalledMpk(dir, savedMac);
    }

    public static boolean verifySign(String dir, String userId)
    {
        String savedMac = MD5Code.MD5(MNetworkUtil.getWifiMac(QtNative.activity()).getBytes());
        if (savedMac == null || savedMac.length() == 0)
            return false;
        return SignMpk.verifySign(dir, savedMac);
    }

    /**
     * Duration in milliseconds from the file's metadata; any failure, including a missing
     * duration, returns 0.
     */
    @SuppressLint("NewApi")
    static long getMediaDuration(String path) {
        long d = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String lenght = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            d = Long.valueOf(lenght);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Any time other than LENGTH_LONG or LENGTH_SHORT becomes LENGTH_SHORT; the toast is shown on
     * the UI thread.
     */
    public static void toast(final String text, final int time) {
        final int type = (time == Toast.LENGTH_LONG || time == Toast.LENGTH_SHORT) ? time : Toast.LENGTH_SHORT;
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(QtNative.activity(), text, type).show();
            }
        });
    }

    /**
     * Read once from ViewConfiguration and cached; 0 or less means not yet read.
     */
    public static int getTouchSlop() {
        if (sTouchSlop <= 0)
            sTouchSlop = ViewConfiguration.get(QtNative.activity()).getScaledTouchSlop();
        return sTouchSlop;
    }

    public static float externalStorageAvaiableSpace() {
        return Utils.externalStorageAvaiableSpace();
    }
    /**
     * Finishes the Qt activity.
     */
    private static void quitApp() {
        QtNative.activity().finish();
    }

    /**
     * Configures two loaders. The first caches on disk with MD5 file names; the second keeps
     * images in memory. Both decode as RGB_565 scaled exactly, use weak memory caches, reject
     * several sizes of one image in memory, load newest requests first and run below normal thread
     * priority.
     */
    public void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.img_loading_default) // 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
        .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
        context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        // 设置当前线程的优先级
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new WeakMemoryCache())
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .defaultDisplayImageOptions(defaultOptions)
        .build();
        // Initialize ImageLoader with configuration.
        imageLoader.init(config);

        DisplayImageOptions defaultOptionsNoCache = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.img_loading_default) // 设置图片Uri为空或是错误的时候显示的图片
        .showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
        .cacheInMemory()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
        .build();
        ImageLoaderConfiguration configNoCache = new ImageLoaderConfiguration.Builder(
        context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        // 设置当前线程的优先级
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new WeakMemoryCache())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .defaultDisplayImageOptions(defaultOptionsNoCache)
        .build();
        // Initialize ImageLoader with configuration.
        imageLoaderNoCache.init(configNoCache);
    }
    /**
     * 获取内存中好友user list
     *
     * @return
     */
    public Map<String, Nickname> getContactList() {
        if (contactList == null) {
            contactList = new HashMap<String, Nickname>();
        }

        if (getUserName() != null && contactList.isEmpty()) {
            NicknameDao dao = new NicknameDao(this);
            contactList = dao.getContactList();
        }
        return contactList;
    }
    /**
     * 处理推送通知
     *
     * @param message
     * @return 是否为通知消息
     */
      public static boolean handleNotify(EMMessage message,boolean needNotify) {

        boolean isNotify = false;
        try{
            isNotify = "1".equals(message.getStringAttribute("notify"));
        } catch (EaseMobException e1) {
            e1.printStackTrace();
        }
        if (!isNotify) {
            return false;
        }

    try {
        String nickname = message.getStringAttribute("nick");
        String msgTitle = message.getStringAttribute("v_title");

        Intent it = new Intent(sInstance, NotifyListActivity.class);
        it.putExtra("answer_uid", message.getFrom());
        // PendingIntent.FLAG_UPDATE_CURRENT 每次都刷新界面
        if(needNotify){
        // Uses and advances the shared id, like the chat notifications in initChat.
        int notifyId = sCmdMsgNotifyId++;
        Notification notify = new NotificationCompat.Builder(sInstance)
                .setAutoCancel(true)
                .setContentTitle(nickname + "发来了一条通知").setContentText(msgTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(((BitmapDrawable) sInstance.getResources().getDrawable(R.drawable.icon)).getBitmap())
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(PendingIntent.getActivity(sInstance, notifyId, it, PendingIntent.FLAG_UPDATE_CURRENT)).build();

        NotificationManager nm = (NotificationManager) sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifyId, notify);
        }
        NotifyDao.Notify nf = new NotifyDao.Notify();
        nf.mFromId = message.getFrom();
        nf.mMsgId = message.getMsgId();
        nf.mTimeStamp = String.valueOf(message.getMsgTime());
        NotifyDao dao = new NotifyDao(sInstance);
        dao.saveNotify(nf);

        NotifyDao.NotifyRecent nr = new NotifyDao.NotifyRecent();
        nr.mFromId = nf.mFromId;
        nr.mMsgId = nf.mMsgId;
        nr.mTimeStamp = nf.mTimeStamp;
        nr.mContent = message.getBody().toString();
        nr.mNickname = nickname;
        dao.saveNotifyRecent(nr);

    }catch (Exception e){e.printStackTrace();}
    return true;
    }

    /**
     * 处理邀请消息
     * @param message
     */
    public static boolean handleInviteMessage(EMMessage message) {
        int isInvite = 0;
        try{
        isInvite = message.getIntAttribute("addContact", 0);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (isInvite == 1) {
        EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
        if (conversation != null) {
            conversation.removeMessage(message.getMsgId());
            return true;
        }
        }
        return false;
        }

    /**
     * Reads once from default preferences and caches; getChatPassword works the same way.
     */
    public static String getChatUserName() {
        if (mChatUsername == null)
            mChatUsername = PreferenceManager.getDefaultSharedPreferences(sInstance).getString(PREF_USERNAME, null);
        return mChatUsername;
    }

    public static String getChatPassword() {
        if (mChatPasswd == null)
            mChatPasswd = PreferenceManager.getDefaultSharedPreferences(sInstance).getString(PREF_PWD, null);
        return mChatPasswd;
    }

    /**
     * Native methods implemented in the loaded native library; Java code calls them to pass events
     * to the Qt side.
     */
    public static native void mediaCaptured(String filename);
    public static native void emediaPlayerCompleted(int id);
    public static native void audioPlayerCompletion(int id);
    public static native void audioPlayerPrepared(int id);
    public static native void mediaStopped();
    public static native void mediaError();
    public static native void mediaPrepared();
    public static native void mediaCompleted();
    public static native void usbUnplugged();
    public static native void usbPlugged();
    public static native void acPlugedChanged(boolean isPlugin);
    public static native void wifiConnected();
    public static native void wifiDisconnected();
    public static native void activityResumed();
    public static native void scanMcard();
    public static native void mcardMounted();
    public static native void signalStrengthUpdate(int level);
    public static native void mcardUnmounted();
    public static native void openTemplateMpk(String path, String id);
    public static native void previewTemplateMpk(String path, String id);
    public static native void cancleTemplateMpk(String path, String id);
    public static native void mcardShared();
    public static native void mpkDownloaded(String path, int percent, String id);
    public static native void packageInstalled(String packagename, String[] activity, String[] label, String path);
    public static native void packageRemoved(String name);
    public static native void wifiSignalLevelChanged(int level);
    public static native void musicServiceIndexChanged(int index);
    public static native void languageChanged(String language);
    public static native void progressDialogDismissed();
    public static native void bluetoothStateChanged(int curState);
    public static native void g3ConnectedChanged(boolean connected);
    public static native void screenOff();
    public static native void setMusicIcon(boolean on);
    public static native void changeWallpaper(Bitmap wallpaper);
    public static native void quitQt();
    public static native void setAcceleration(float x, float y, float z);
    public static native void onReceiveBroadcast(Intent intent);
    public static native void iconsUpdated();
    public static native void onBrowserFling(int id, boolean left);
    public static native void openCompressedMpk(String path);
    public static native void airplaneStateChanged(boolean on);
    public static native void batteryChanged(int level);
    public static native void setClassLoader(ClassLoader loader);
    public static native void fileOrDirectoryChanged(String path, int state);
    /**
     * Shares its name with the onActivityResult Method field; Java keeps fields and methods in
     * separate namespaces, so both exist.
     */
    public static native void onActivityResult(int requestCode, int resultCode, Intent data);
    public static native void alipayResult(String code, String result);
    public static native void noteButtonClicked();
    public static native void wechatPayResult(int result);
    public static native void sheepStatusChanged(int id, int status);
    public static native void windowFocusChanged(boolean hasFocus);
    public static native void browserLoadFinished(int id, String url);
    public static native void orientationChanged(int orientation);
    public static native void sdcardChanged(boolean mounted);
} //Class
