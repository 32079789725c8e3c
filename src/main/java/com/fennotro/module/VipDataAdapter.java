/*
 * Adapts a list of VIP benefits for a ListView. Each row shows the image at face_path, the title,
 * and the excerpt rendered from HTML. Rows are reused through convertView.
 */
package com.fennotro.module;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotro.R;

import java.util.List;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Lists VIP benefits: image, title and the HTML excerpt of each.
 */
public class VipDataAdapter extends ArrayAdapter<VipData> {

    public VipDataAdapter(Context context, List<VipData> elements) {
        // Resource 0 is never used, because getView inflates its own row layout.
        super(context, 0, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field is set again below, so no old values remain.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.listitem_vip_data, null);
        }
        ImageView face = (ImageView) convertView.findViewById(R.id.vip_data_face);
        TextView title = (TextView) convertView.findViewById(R.id.vip_data_title);
        TextView excerpt = (TextView) convertView.findViewById(R.id.vip_data_excerpt);

        VipData data = getItem(position);
        title.setText(data.title);
        // A null excerpt becomes empty text. Otherwise HTML tags such as <b> are turned into
        // styled text.
        excerpt.setText(data.excerpt == null ? "" : Html.fromHtml(data.excerpt));
        // The image is handed to the shared Fennotro.imageLoader with the reused view, so a
        // recycled row gets its new image.
        Fennotro.imageLoader.displayImage(data.face_path, face);
        return convertView;
    }
}
