/*
 * Binds each Templet to a reused or newly inflated list row, filling its title and excerpt and
 * handing its image path to Fennotro.imageLoader.
 */
package com.fennotro.teacher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotro.R;

import java.util.List;

import org.qtproject.qt5.android.bindings.Fennotro;

/**
 * Lists templates: cover image, title and excerpt of each.
 */
public class ModelListAdapter extends ArrayAdapter<Templet> {

    public ModelListAdapter(Context context, List<Templet> elements) {
        // Resource 0 is never inflated, since getView builds rows from its own layout.
        super(context, 0, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled row; a recycled row is rebound below.
            convertView = View.inflate(getContext(), R.layout.listitem_model_list, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.model_image);
        TextView title = (TextView) convertView.findViewById(R.id.model_title);
        TextView excerpt = (TextView) convertView.findViewById(R.id.model_excerpt);

        Templet templet = getItem(position);
        title.setText(templet.title);
        excerpt.setText(templet.excerpt);
        Fennotro.imageLoader.displayImage(templet.img_path, image);
        return convertView;
    }
}
