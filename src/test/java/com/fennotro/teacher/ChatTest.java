/*
 * Drives the teacher chat screens under Robolectric with the sample account logged in. Incoming
 * messages are fed through the chat manager, and the tests read the notifications posted, the
 * intents those notifications open, toasts, and the views of the session list, chat, notice list
 * and parent list. Each test begins in start(), which closes the chat database and relaunches. The
 * helpers arrive, lastNotification and opens therefore assume login has happened and that the main
 * looper is idled after each delivery.
 */
package com.fennotro.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.fennotro.Accounts;
import com.fennotro.R;
import com.fennotro.Screens;
import com.fennotro.chat.db.EMOpenHelper;
import com.fennotro.chat.db.NicknameDao;
import com.fennotro.chat.db.NotifyDao;
import com.fennotro.login.ShadowFennotro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.Fennotro;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFennotro.class)
public class ChatTest {
    /**
     * Notification service taken from the Fennotro instance in start(). The helpers read posted
     * notifications from its shadow.
     */
    private NotificationManager notifications;

    /** A new process: the launcher starts chat; the sample account logs in (and into chat). */
    @Before
    public void start() throws Exception {
        // Closes the chat database held over from any earlier test before the launcher starts chat
        // again.
        EMOpenHelper.getInstance(RuntimeEnvironment.getApplication()).closeDB();
        Screens.launch();
        Accounts.login("demo@mail.example", "demo1234");
        notifications = (NotificationManager) Fennotro.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Toasts shown during launch and login are cleared, so later toast checks see only this
        // test's toasts.
        ShadowToast.reset();
    }

    /**
     * Builds a received text message from the sender, with attributes given as name/value pairs.
     * For example, ("nick", "李老师", "v_id", "88") sets two string attributes. Only addContact is
     * stored as an int, parsed from its value, so ("addContact", "1") sets the integer 1.
     */
    private static EMMessage arrive(String from, String text, String... attributes) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setBody(new TextMessageBody(text));
        for (int i = 0; i < attributes.length; i += 2)
            if (attributes[i].equals("addContact"))
                message.setAttribute("addContact", Integer.parseInt(attributes[i + 1]));
            else
                message.setAttribute(attributes[i], attributes[i + 1]);
        // The delivery must be accepted. The looper is then idled so the broadcasts and
        // notifications it queues have run before the caller checks them.
        assertTrue(EMChatManager.getInstance().deliverIncomingMessage(message));
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * The newest notification is the last in the shadow's list. With none posted, get(-1) throws.
     */
    private Notification lastNotification() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.get(all.size() - 1);
    }

    /**
     * The intent a notification would open is read back from its content PendingIntent through the
     * shadow.
     */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void chatStartsWithItsOptionsAndArrivingMessagesPostTheirNotifications() throws Exception {
        // Options set when chat starts: invitations are not auto-accepted, sound is on and
        // vibration is off.
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        assertFalse(options.getAcceptInvitationAlways());
        assertTrue(options.getNoticeBySound());
        assertFalse(options.getNoticedByVibrate());
        List<String> actions = new ArrayList<String>();
        // Collects every action of every receiver registered on the application. This lets the
        // test check that new, offline and command message broadcasts each have a receiver.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            for (int i = 0; i < w.intentFilter.countActions(); i++)
                actions.add(w.intentFilter.getAction(i));
        EMChatManager chat = EMChatManager.getInstance();
        assertTrue(actions.containsAll(Arrays.asList(chat.getNewMessageBroadcastAction(),
                chat.getOfflineMessageBroadcastAction(), chat.getCmdMessageBroadcastAction())));

        // A plain message. The nick attribute names the sender in the title, and v_title and v_id
        // reach the chat screen as class_name and app_id.
        EMMessage plain = arrive("20001", "明天上课吗？", "nick", "李老师", "v_title", "数学", "v_id", "88");
        Notification n = lastNotification();
        assertEquals("李老师发来了一条消息哦", shadowOf(n).getContentTitle());
        Intent chatScreen = opens(n);
        assertEquals(ChatActivity.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals("20001", chatScreen.getStringExtra("answer_uid"));
        assertEquals("数学", chatScreen.getStringExtra("class_name"));
        assertEquals("88", chatScreen.getStringExtra("app_id"));
        // The notify text and click listener in the options must give the same title and target as
        // the posted notification.
        assertEquals("李老师发来了一条消息哦", options.getNotifyText().onNewMessageNotify(plain));
        assertEquals(ChatActivity.class.getName(),
                options.getOnNotificationClickListener().onNotificationClick(plain).getComponent().getClassName());

        // notify=1 marks a notice. It opens NotifyListActivity instead of the chat and is stored
        // in NotifyDao under its sender, one row here.
        EMMessage notice = arrive("20002", "放假通知", "notify", "1", "nick", "王校长", "v_title", "放假");
        n = lastNotification();
        assertEquals("王校长发来了一条通知", shadowOf(n).getContentTitle());
        assertEquals(NotifyListActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("20002", opens(n).getStringExtra("answer_uid"));
        Cursor rows = new NotifyDao(Fennotro.instance()).queryNotify("20002");
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals(NotifyListActivity.class.getName(),
                options.getOnNotificationClickListener().onNotificationClick(notice).getComponent().getClassName());

        // A message with addContact=1 posts no notification, and the chat manager keeps no message
        // under its id.
        int posted = shadowOf(notifications).getAllNotifications().size();
        EMMessage invite = arrive("20003", "加个好友", "addContact", "1");
        assertEquals(posted, shadowOf(notifications).getAllNotifications().size());
        assertNull(EMChatManager.getInstance().getMessage(invite.getMsgId()));
    }

    @Test
    public void eachNotificationOpensItsOwnSender() throws Exception {
        // Four senders in a row. Each title is mapped to the answer_uid its notification opens, so
        // a notification that opened another sender's intent would show the wrong uid.
        arrive("30501", "第一条", "nick", "甲");
        arrive("30502", "第二条", "nick", "乙");
        arrive("30511", "通知一", "notify", "1", "nick", "丙", "v_title", "一");
        arrive("30512", "通知二", "notify", "1", "nick", "丁", "v_title", "二");
        Map<String, String> opened = new HashMap<String, String>();
        for (Notification n : shadowOf(notifications).getAllNotifications())
            opened.put(shadowOf(n).getContentTitle().toString(), opens(n).getStringExtra("answer_uid"));
        assertEquals("30501", opened.get("甲发来了一条消息哦"));
        assertEquals("30502", opened.get("乙发来了一条消息哦"));
        assertEquals("30511", opened.get("丙发来了一条通知"));
        assertEquals("30512", opened.get("丁发来了一条通知"));
    }

    @Test
    public void disconnectionElsewhereLogsOutAndClosesTheChatDatabase() throws Exception {
        // The database is opened before the disconnect so the test can see the disconnect close
        // it.
        EMOpenHelper helper = EMOpenHelper.getInstance(Fennotro.instance());
        android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
        // Cleared so that index 0 is the first intent recorded after the disconnect.
        ShadowFennotro.sReceived.clear();
        // With code -1014 the test expects a toast, the stored uid removed, a logout broadcast, a
        // closed database and a new helper from getInstance.
        EMChatManager.getInstance().reportDisconnected(-1014);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户已经在其它设备登陆", ShadowToast.getTextOfLatestToast());
        assertFalse(Fennotro.instance().getSharedPreferences("fennotro", Context.MODE_PRIVATE).contains("fennotro_uid"));
        assertEquals("fennotro.intent.action.FENNOTRO_LOGOUT", ShadowFennotro.sReceived.get(0).getAction());
        assertFalse(db.isOpen());
        assertTrue(helper != EMOpenHelper.getInstance(Fennotro.instance()));

        ShadowToast.reset();
        // Code -1 is expected to show no toast.
        EMChatManager.getInstance().reportDisconnected(-1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionListShowsConversationsByNicknameAndChatsInTheDetailPane() throws Exception {
        // The nickname is saved before the message arrives, so the session row starts with that
        // nickname.
        Nickname teacher = new Nickname();
        teacher.setUserName("20011");
        teacher.setNickName("赵老师");
        new NicknameDao(Fennotro.instance()).saveContact(teacher);
        arrive("20011", "作业收到了");

        // The session list hosts the history list in item_list and opens a chat in
        // item_detail_container when a row is clicked.
        SessionListActivity sessions = Robolectric.buildActivity(SessionListActivity.class).setup().get();
        ChatHistoryFragment history = (ChatHistoryFragment) sessions.getSupportFragmentManager().findFragmentById(R.id.item_list);
        ListView list = history.getListView();
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("赵老师"));
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment chat = (ChatFragment) sessions.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        ListView messages = (ListView) chat.getView().findViewById(R.id.chat_list);
        // Rows read as "sender: text". The received message comes first, then the sent one
        // labelled with the chat_me string, and the conversation then holds two messages.
        assertEquals("赵老师: 作业收到了", messages.getAdapter().getItem(0).toString());
        ((EditText) chat.getView().findViewById(R.id.chat_input)).setText("好的，谢谢");
        chat.getView().findViewById(R.id.chat_send).performClick();
        assertEquals(sessions.getString(R.string.chat_me) + ": 好的，谢谢", messages.getAdapter().getItem(1).toString());
        assertEquals(2, EMChatManager.getInstance().getConversation("20011").getMsgCount());

        // The first back press only removes the detail chat fragment. The second press finishes
        // the screen.
        sessions.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sessions.getSupportFragmentManager().findFragmentById(R.id.item_detail_container));
        assertFalse(sessions.isFinishing());
        sessions.onBackPressed();
        assertTrue(sessions.isFinishing());
    }

    @Test
    public void chatScreenShowsOneUsersOrAGroupsChat() throws Exception {
        arrive("20021", "老师好", "nick", "小明");
        // chatType 1 is a chat with one user, keyed by answer_uid. class_name and app_id are
        // attached to the sent message as v_title and v_id.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("answer_uid", "20021").putExtra("chatType", 1).putExtra("class_name", "语文")
                .putExtra("app_id", "7").putExtra("answer_nickname", "小明")).setup().get();
        assertEquals("小明", chat.getTitle().toString());
        ListView messages = (ListView) chat.findViewById(R.id.chat_list);
        assertEquals("小明: 老师好", messages.getAdapter().getItem(0).toString());
        ((EditText) chat.findViewById(R.id.chat_input)).setText("你好");
        chat.findViewById(R.id.chat_send).performClick();
        EMMessage sent = EMChatManager.getInstance().getConversation("20021").getLastMessage();
        assertEquals("语文", sent.getStringAttribute("v_title"));
        assertEquals("7", sent.getStringAttribute("v_id"));

        // chatType 2 with a groupId sends a GroupChat message addressed to that group id.
        ChatActivity group = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("groupId", "g300").putExtra("chatType", 2)).setup().get();
        ((EditText) group.findViewById(R.id.chat_input)).setText("大家好");
        group.findViewById(R.id.chat_send).performClick();
        EMMessage toGroup = EMChatManager.getInstance().getConversation("g300").getLastMessage();
        assertEquals(EMMessage.ChatType.GroupChat, toGroup.getChatType());
        assertEquals("g300", toGroup.getTo());
    }

    @Test
    public void notifyListShowsTheSendersNoticesNewestFirst() throws Exception {
        // The first notice's time is moved a second earlier so the two times differ. The list must
        // still show the second notice above it.
        EMMessage first = arrive("20031", "第一条通知", "notify", "1", "nick", "孙老师", "v_title", "一");
        first.setMsgTime(first.getMsgTime() - 1000);
        arrive("20031", "第二条通知", "notify", "1", "nick", "孙老师", "v_title", "二");
        NotifyListActivity list = Robolectric.buildActivity(NotifyListActivity.class,
                new Intent().putExtra("answer_uid", "20031")).setup().get();
        assertEquals(list.getString(R.string.notify_list_title, "孙老师"), list.getTitle().toString());
        ListView rows = (ListView) list.findViewById(R.id.notify_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().endsWith("第二条通知"));
        assertTrue(rows.getAdapter().getItem(1).toString().endsWith("第一条通知"));
        // Two notices from one sender give a single row in queryFromUser.
        Cursor senders = new NotifyDao(list).queryFromUser();
        assertEquals("one sender, once", 1, senders.getCount());
        senders.close();
    }

    @Test
    public void parentRowsShowAvatarAndNicknameAndHighlightTheCheckedOne() {
        // The avatar URLs differ only by nickname length. The test checks that the avatar view is
        // visible, not what image it shows.
        List<ParentChatActivity.ParentInfo> parents = new ArrayList<ParentChatActivity.ParentInfo>();
        for (String name : new String[] {"明明妈妈", "小红爸爸"}) {
            ParentChatActivity.ParentInfo info = new ParentChatActivity.ParentInfo();
            info.nickname = name;
            info.avatar = "http://i.service.example/users/face/" + name.length() + ".png";
            parents.add(info);
        }
        ParentListAdapter adapter = new ParentListAdapter(Fennotro.instance(), parents);
        // Checking item 1 must give it the grey background, while item 0 keeps mm_listitem.
        adapter.setCheckedItem(1);
        ListView parent = new ListView(Fennotro.instance());
        View first = adapter.getView(0, null, parent), second = adapter.getView(1, null, parent);
        assertEquals("明明妈妈", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.mm_listitem, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.mm_listitem_grey, shadowOf(second.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, first.findViewById(R.id.avatar).getVisibility());
    }
}
