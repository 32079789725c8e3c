/*
 * Shows a list of ParentChatActivity.ParentInfo entries as rows, each with an avatar and a
 * nickname. getView recycles row views through a ViewHolder stored as the view's tag. It
 * highlights the row whose index was last passed to setCheckedItem. getMessageDigest turns a chat
 * message into a short text preview built from string resources.
 */
package com.fennotro.teacher;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.fennotro.R;
import com.fennotro.chat.db.NicknameDao;

import java.util.List;

import org.qtproject.qt5.android.bindings.Fennotro;

public class ParentListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Caches a row's child views so a recycled row skips findViewById; getView fills in only
	 * avatar and name.
	 */
	private static class ViewHolder {
        ImageView avatar;
        TextView  name;
        TextView  message;
        TextView  time;
        View      msgState;
        RelativeLayout list_item_layout;
        TextView  unreadLabel;
    }
	
	List<ParentChatActivity.ParentInfo> mParentsInfo;
	Cursor mCursor;
	/**
	 * -1 means no row is highlighted, because a real position is never negative.
	 */
	int mCheckedPositon = -1;
	NicknameDao mNicknameDao;
	int mFromCol;
	int mTimeCol;
	int mMsgIdCol;
	int mNicknameCol,mContentCol;
	Context mContext;
	
	/**
	 * Looks up a string resource through the given context's resources.
	 */
	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	
    public ParentListAdapter(Context context, List<ParentChatActivity.ParentInfo> ParentsInfo) {
    	inflater = LayoutInflater.from(context);
    	this.mParentsInfo = ParentsInfo;
    }
    /**
     * Builds preview text by message type. TXT gives the message text. IMAGE gives the picture
     * label followed by the file name. Other known types give a fixed label. Any other type prints
     * an error and returns an empty string.
     */
    private String getMessageDigest(EMMessage message, Context context) {
        String digest = "";
        switch (message.getType()) {
            case TXT:
                TextMessageBody txtBody = (TextMessageBody) message.getBody();
                digest = txtBody.getMessage();
                break;
            case IMAGE:
                ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
                digest = getStrng(context, R.string.picture) + imageBody.getFileName();
                break;
            case VIDEO:
                digest = getStrng(context, R.string.video);
                break;
            case LOCATION:
                // For a received location, the resource text is used as a format pattern and the
                // sender id is filled in. A sent location uses the prefix string unformatted.
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    digest = getStrng(context,
                        R.string.location_recv);
                    digest = String.format(digest, message.getFrom());
                    break;
                } else {
                    digest = getStrng(context,
                        R.string.location_prefix);
                }
                break;
            case VOICE:
                digest = getStrng(context, R.string.voice);
                break;
            case FILE:
                digest = getStrng(context, R.string.file);
                break;
            default:
                System.err.println("error, unknow type");
                return "";
        }

        return digest;
    }

    @Override
    public int getCount() {
        return mParentsInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mParentsInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names a slot in the list rather than a particular parent.
        return position;
    }

    public void setCheckedItem(int position) {
        mCheckedPositon = position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated against parent without being attached, which lets the ListView
        // attach it. The holder is stored as the tag so a later call with this recycled view can
        // fetch it at 124.
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.row_parent, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the background because a recycled view keeps whatever background its
        // previous row had.
        if (mCheckedPositon == position)
        	convertView.setBackgroundResource(R.drawable.mm_listitem_grey);
        else
        	convertView.setBackgroundResource(R.drawable.mm_listitem);

		ParentChatActivity.ParentInfo info = mParentsInfo.get(position);	

		// The placeholder is set before the loader is asked for info.avatar, so a recycled row
		// does not keep showing the previous parent's picture.
		holder.avatar.setImageResource(R.drawable.default_avatar);

		Fennotro.imageLoader.displayImage(info.avatar, holder.avatar);
		
		holder.name.setText(info.nickname);

		return convertView;
    }
}
