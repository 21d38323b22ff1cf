package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.swisscom.businesstelephony.android.R;

import app.actions.MUCManager;
import app.actions.SystemNotificationManager;
import app.logging.Logger2;
import app.notifications.NotificationListener;

import org.belrito.iris.datamodel.SyncNotification;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of system notifications (sync errors, unavailable services, ...), newest first. A tap
 * on an entry dismisses it; the list follows the changes of SystemNotificationManager. Requests to
 * join the user's room come first: a tap asks to accept or reject the request.
 */
public class SystemNotificationsFragment extends Fragment implements NotificationListener {

    public static final String TAG = SystemNotificationsFragment.class.getSimpleName();

    private final NotificationsAdapter adapter = new NotificationsAdapter();
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.widget.FrameLayout root = new android.widget.FrameLayout(inflater.getContext());
        root.setBackgroundColor(DynamicBrandingUtil.getColor(inflater.getContext(), R.color.ContentBackground));
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(R.id.notifications_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        root.addView(list);
        emptyView = new TextView(inflater.getContext());
        emptyView.setText(R.string.no_notifications);
        emptyView.setGravity(android.view.Gravity.CENTER);
        emptyView.setTextColor(DynamicBrandingUtil.getColor(inflater.getContext(), R.color.SecondaryText));
        root.addView(emptyView, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        SystemNotificationManager.getInstance().addListener(this);
        refresh();
    }

    @Override
    public void onStop() {
        SystemNotificationManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onNotificationChanged(SyncNotification notification) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    }

    private void refresh() {
        if (!isAdded()) {
            return;
        }
        List<SyncNotification> notifications = new ArrayList<>(SystemNotificationManager.getInstance().getNotifications());
        java.util.Collections.sort(notifications, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        List<Object> items = new ArrayList<>();
        List<MUCInfo> requests = MUCManager.getInstance().getJoinInfosByStatus("join_request");
        if (requests != null) {
            items.addAll(requests);
        }
        items.addAll(notifications);
        adapter.setItems(items);
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void dismiss(SyncNotification notification) {
        Logger2.debug(TAG, "Dismiss notification " + notification.getId());
        SystemNotificationManager.getInstance().removeNotification(notification.getId(), true);
        refresh();
    }

    /** The owner accepts or rejects a request to join the room. */
    private void answer(MUCInfo request) {
        IrisUtils.showDialog(getActivity(), getString(R.string.guest_request_join_title),
                getString(R.string.guest_request_join_message, nameOf(request)),
                getString(R.string.accept), getString(R.string.reject), (dialog, which) -> {
                    io.reactivex.Observable<String> answer = which == android.content.DialogInterface.BUTTON_POSITIVE
                            ? MUCManager.getInstance().acceptJoinRequestAsync(request)
                            : MUCManager.getInstance().rejectJoinRequestAsync(request);
                    answer.subscribe(result -> onAnswered(), this::onAnswerFailed);
                });
    }

    private void onAnswered() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    }

    private void onAnswerFailed(Throwable error) {
        Logger2.debug(TAG, "Answer to join request failed: " + error);
        android.app.Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                String message = error.getLocalizedMessage();
                android.widget.Toast.makeText(activity, TextUtils.isEmpty(message) ? error.toString() : message,
                        android.widget.Toast.LENGTH_LONG).show();
                refresh();
            });
        }
    }

    private String nameOf(MUCInfo request) {
        String name = IrisUtils.formatFullName(request.getFirstName(), request.getLastName());
        return TextUtils.isEmpty(name) ? request.getParticipantNick() : name;
    }

    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.Holder> {

        private final List<Object> items = new ArrayList<>();

        void setItems(List<Object> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            if (items.get(position) instanceof MUCInfo) {
                MUCInfo request = (MUCInfo) items.get(position);
                holder.message.setText(nameOf(request));
                holder.time.setText(DateUtils.getRelativeTimeSpanString(request.getTimeStamp()));
                holder.itemView.setOnClickListener(v -> answer(request));
                return;
            }
            final SyncNotification notification = (SyncNotification) items.get(position);
            String message = notification.getMessage();
            if (notification.getCount() > 1) {
                message = message + " (" + notification.getCount() + ")";
            }
            holder.message.setText(message);
            holder.message.setTextColor(DynamicBrandingUtil.getColor(holder.itemView.getContext(), R.color.PrimaryText));
            holder.time.setText(DateUtils.getRelativeTimeSpanString(notification.getTimestamp()));
            holder.time.setTextColor(DynamicBrandingUtil.getColor(holder.itemView.getContext(), R.color.SecondaryText));
            holder.itemView.setOnClickListener(v -> dismiss(notification));
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView message;
            final TextView time;

            Holder(View itemView) {
                super(itemView);
                message = itemView.findViewById(android.R.id.text1);
                time = itemView.findViewById(android.R.id.text2);
            }
        }
    }
}
