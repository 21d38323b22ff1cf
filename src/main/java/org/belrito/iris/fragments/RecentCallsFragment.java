package org.belrito.iris.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actions.CallHistoryManager;
import app.actions.CallSettingsStore;
import app.actions.DialManager;
import app.chat.viewmodel.CallLogViewModel;
import app.logging.Logger2;

import com.belrito.android.xsilibrary.core.l;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogEntity;

/**
 * The recent-calls tab: the call history that CallLogViewModel publishes (name or number,
 * placed, received or missed, time), newest first, reloaded whenever the call logs are written.
 * A row calls its number back through the app's dial path; its delete button deletes the call on
 * the telephony server, and the list reloads.
 */
public class RecentCallsFragment extends Fragment {

    private static final String TAG = "RecentCallsFragment";

    private final List<CallLogEntity> calls = new ArrayList<>();
    private CallLogViewModel model;
    private final CallsAdapter adapter = new CallsAdapter();
    private final ContentObserver callLogsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null && uri.toString().startsWith("observer:calllogs_update")) {
                model.getContacts();
            } else if (uri != null && uri.toString().equals(getString(R.string.contactsupdate))) {
                // the callers looked up for the entries (CallHistoryManager.findEntry)
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_recyclerview, container, false);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        model = new ViewModelProvider(this).get(CallLogViewModel.class);
        model.getContacts().observe(getViewLifecycleOwner(), loaded -> {
            calls.clear();
            if (loaded != null) {
                calls.addAll(loaded);
            }
            adapter.notifyDataSetChanged();
        });
        CallSettingsStore.getInstance().registerObserver(callLogsObserver);
        ((IrisApp) requireContext().getApplicationContext()).getDatabaseManager().registerObserver(callLogsObserver);
        CallHistoryManager.getInstance().requestCallLogs(false);
    }

    @Override
    public void onDestroyView() {
        CallSettingsStore.getInstance().unregisterObserver(callLogsObserver);
        ((IrisApp) requireContext().getApplicationContext()).getDatabaseManager().unregisterObserver(callLogsObserver);
        model.dispose();
        super.onDestroyView();
    }

    private void delete(CallLogEntity call) {
        Completable.fromAction(() -> CallHistoryManager.getInstance().deleteCallLog(call))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Logger2.debug(TAG, "Call log entry deleted"),
                        error -> Logger2.error(TAG, "Could not delete the call log entry: " + error.getMessage()));
    }

    private class CallsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.call_log_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CallLogEntity call = calls.get(position);
            View row = holder.itemView;
            CallHistoryManager.CallLogEntry caller = CallHistoryManager.getInstance().findEntry(call);
            ((TextView) row.findViewById(R.id.full_name)).setText(caller != null ? caller.getCallerId()
                    : TextUtils.isEmpty(call.getName()) ? call.getNumber() : call.getName());
            int kind = call.getType() == null ? l.KIND_PLACED : call.getType();
            String time = call.getTime() == null ? "" : DateUtils.formatDateTime(row.getContext(), call.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            ((TextView) row.findViewById(R.id.call_log_details)).setText(getString(kind == l.KIND_MISSED ? R.string.call_log_missed
                    : kind == l.KIND_RECEIVED ? R.string.call_log_received : R.string.call_log_placed) + " " + time);
            row.setOnClickListener(v -> DialManager.getInstance().dialPhoneNumber(getActivity(), call.getNumber(), 1));
            row.findViewById(R.id.call_log_delete).setOnClickListener(v -> delete(call));
        }

        @Override
        public int getItemCount() {
            return calls.size();
        }
    }
}
