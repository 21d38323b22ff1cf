package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.xsi.contacts.ContactInfo;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.DynamicBrandingUtil;

/**
 * Rows of the new-call directory search: contacts (database, device and server results) and the
 * placeholder rows told apart by their ids: "-100" no local match, "-200" no server match, "-300"
 * searching, "-400" loading the next page. Contact rows carry their contact as tag for the click
 * listener.
 */
public class DirectoryResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_NO_MATCH = 1;
    private static final int TYPE_PROGRESS = 2;

    private final Context context;
    private final List<ContactInfo> items;
    private final View.OnClickListener clickListener;
    private final HashMap<String, HashMap<String, Contact2>> storedContacts = new HashMap<>();
    private int searchMode;
    private int displayMode;
    private String query;

    public DirectoryResultsAdapter(Context context, List<ContactInfo> items, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    /** 1 shows the number under the name, other values the chat address. */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Stored contacts (by user id) for the given key; rows of those users show the stored name.
     */
    public void updateContacts(String key, HashMap<String, Contact2> contacts) {
        storedContacts.put(key, contacts);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public boolean contains(ContactInfo contact) {
        return items.contains(contact);
    }

    private static boolean isPlaceholder(ContactInfo item, String id) {
        return id.equals(item.getId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        ContactInfo item = items.get(position);
        String key = item.getId() != null ? item.getId() : item.getUserId() + "|" + item.getNumber();
        return key.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        ContactInfo item = items.get(position);
        if (isPlaceholder(item, "-100") || isPlaceholder(item, "-200")) {
            return TYPE_NO_MATCH;
        }
        if (isPlaceholder(item, "-300") || isPlaceholder(item, "-400")) {
            return TYPE_PROGRESS;
        }
        return TYPE_CONTACT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == TYPE_CONTACT) {
            view = inflater.inflate(R.layout.directory_contact_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.directory_results_nomatches, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        int viewType = getItemViewType(position);
        if (viewType != TYPE_CONTACT) {
            TextView text = view.findViewById(R.id.directory_header);
            View progress = view.findViewById(R.id.progressBar);
            text.setText(R.string.no_matches);
            text.setVisibility(viewType == TYPE_NO_MATCH ? View.VISIBLE : View.GONE);
            progress.setVisibility(viewType == TYPE_PROGRESS ? View.VISIBLE : View.GONE);
            view.setOnClickListener(null);
            return;
        }

        ContactInfo contact = items.get(position);
        TextView name = view.findViewById(R.id.full_name);
        TextView detail = view.findViewById(R.id.number);

        String displayName = contact.getDisplayName();
        Contact2 stored = findStored(contact.getUserId());
        if (stored != null && !TextUtils.isEmpty(stored.getDisplayName())) {
            displayName = stored.getDisplayName();
        }
        name.setText(highlight(displayName));
        name.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.PrimaryContentText));

        String second = displayMode == 1 || TextUtils.isEmpty(contact.getImpId()) ? contact.getNumber() : contact.getImpId();
        detail.setText(second);
        detail.setVisibility(TextUtils.isEmpty(second) ? View.GONE : View.VISIBLE);
        detail.setTextColor(DynamicBrandingUtil.getBrandedColor(context, R.color.SecondaryContentText));

        view.setTag(contact);
        view.setOnClickListener(clickListener);
    }

    private Contact2 findStored(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        for (HashMap<String, Contact2> contacts : storedContacts.values()) {
            if (contacts != null && contacts.containsKey(userId)) {
                return contacts.get(userId);
            }
        }
        return null;
    }

    private CharSequence highlight(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query) || "*".equals(query)) {
            return text;
        }
        String term = query.trim().toLowerCase(Locale.getDefault());
        int start = text.toLowerCase(Locale.getDefault()).indexOf(term);
        if (start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                Math.min(text.length(), start + term.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
