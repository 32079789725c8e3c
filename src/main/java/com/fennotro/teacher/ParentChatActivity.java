package com.fennotro.teacher;

/**
 * The parents a teacher chats with; ParentListAdapter shows their rows.
 */
public class ParentChatActivity {
    /** One parent's row: avatar url and nickname. */
    public static class ParentInfo {
        public String avatar;
        public String nickname;
    }
}
