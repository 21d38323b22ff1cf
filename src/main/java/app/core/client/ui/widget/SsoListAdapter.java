/*
 * Supplies one dark list row per SSO provider for a picker, reusing recycled rows. Each row's text
 * comes from ServiceLabelUtil, with the provider's name used when that returns null. The text is
 * coloured with the theme text colour.
 */
package app.core.client.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import java.util.List;

import app.conversation.AppSettings;
import app.sso.ServiceLabelUtil;
import app.xsi.token.SsoProvider;

/**
 * Rows of the identity-provider picker: one label per provider, the provider's button label when
 * it has one, else its name.
 */
public class SsoListAdapter extends ArrayAdapter<SsoProvider> {

    public SsoListAdapter(Context context, List<SsoProvider> providers) {
        // Resource 0 is passed because getView inflates its own layout, so ArrayAdapter's default
        // row creation is never used.
        super(context, 0, providers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item_dark, parent, false);
        }
        TextView label = view.findViewById(R.id.list_item_main);
        SsoProvider provider = getItem(position);
        String text = ServiceLabelUtil.getLabel(getContext(), provider);
        label.setText(text != null ? text : provider.getName());
        label.setTextColor(AppSettings.getInstance().getThemeColors().getTextColor(getContext()));
        return view;
    }
}
