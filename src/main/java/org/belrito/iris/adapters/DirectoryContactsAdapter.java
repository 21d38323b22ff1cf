package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.swisscom.businesstelephony.android.R;

import java.util.List;
import java.util.Locale;

import app.xsi.contacts.ContactInfo;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * Rows of one section of the new-chat contact search (quick results or directory results): name
 * with the typed text in bold, and the number or address below. Each row view carries its contact
 * as tag for the click and touch listeners.
 */
public class DirectoryContactsAdapter extends BaseAdapter {

    private final Context context;
    private final List<ContactInfo> contacts;
    private final View.OnClickListener clickListener;
    private final View.OnTouchListener touchListener;
    private final DirectorySearchView<?> searchView;
    private int mode;
    private int sourceType;
    private String query;

    public DirectoryContactsAdapter(Context context, List<ContactInfo> contacts, View.OnClickListener clickListener,
                                    View.OnTouchListener touchListener, DirectorySearchView<?> searchView) {
        this.context = context;
        this.contacts = contacts;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.searchView = searchView;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** 1 quick results, 2 directory results. */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ContactInfo getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.directory_contact_item, parent, false);
        }
        ContactInfo contact = getItem(position);
        TextView name = view.findViewById(R.id.full_name);
        TextView detail = view.findViewById(R.id.number);

        name.setText(highlight(contact.getDisplayName()));
        name.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryContentText));
        // Mode 3 (chat) shows the chat address, the others the phone number.
        String second = mode == 3 && !TextUtils.isEmpty(contact.getImpId()) ? contact.getImpId() : contact.getNumber();
        detail.setText(second);
        detail.setVisibility(TextUtils.isEmpty(second) ? View.GONE : View.VISIBLE);
        detail.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SecondaryContentText));

        view.setTag(contact);
        view.setOnClickListener(clickListener);
        view.setOnTouchListener(touchListener);
        return view;
    }

    private CharSequence highlight(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
            return text;
        }
        int start = text.toLowerCase(Locale.getDefault()).indexOf(query.trim().toLowerCase(Locale.getDefault()));
        if (start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                Math.min(text.length(), start + query.trim().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
