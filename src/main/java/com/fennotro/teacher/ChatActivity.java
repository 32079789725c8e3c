package com.fennotro.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

/**
 * The chat with one user (extra answer_uid, chatType 1) or one group (extra groupId, chatType 2),
 * shown by ChatFragment; the extras class_name and app_id name the course, answer_nickname the
 * title.
 */
public class ChatActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean group = intent.getIntExtra("chatType", 1) == 2;
        String toChatId = intent.getStringExtra(group ? "groupId" : "answer_uid");
        if (TextUtils.isEmpty(toChatId)) {
            finish();
            return;
        }
        String nickname = intent.getStringExtra("answer_nickname");
        setTitle(TextUtils.isEmpty(nickname) ? toChatId : nickname);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("userId", toChatId);
            args.putInt("chatType", group ? 2 : 1);
            args.putString("class_name", intent.getStringExtra("class_name"));
            args.putString("app_id", intent.getStringExtra("app_id"));
            ChatFragment chat = new ChatFragment();
            chat.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commit();
        }
    }
}
