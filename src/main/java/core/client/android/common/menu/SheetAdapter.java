/*
 * Builds one list row per SheetItem for a bottom-sheet menu, reusing a recycled row or inflating
 * the dark list-item layout, then setting the item's label and the current theme's text colour.
 */
package core.client.android.common.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;

import app.conversation.AppSettings;

/**
 * Rows of a bottom-sheet menu, one label each.
 */
public class SheetAdapter extends ArrayAdapter<SheetItem> {

    public SheetAdapter(Activity activity, ArrayList<SheetItem> items) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(activity, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item_dark, parent, false);
        }
        TextView label = view.findViewById(R.id.list_item_main);
        label.setText(getItem(position).getLabel());
        // The colour is set on every bind, so recycled rows also follow the current theme.
        label.setTextColor(AppSettings.getInstance().getThemeColors().getTextColor(getContext()));
        return view;
    }
}
