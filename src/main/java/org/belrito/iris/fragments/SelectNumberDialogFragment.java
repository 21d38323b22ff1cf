/*
 * Shows a list of numbers in a dialog and reports the user's pick to the target fragment. Callers
 * pass a parcelable list under "numbers" and a heading under "title". A pick is sent back through
 * onActivityResult with RESULT_OK and the item under "number", and cancel sends RESULT_CANCELED.
 * The dialog registers as end-call listener in onCreate, removes itself in onDestroy, and closes
 * when a call ends.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.swisscom.businesstelephony.android.R;

import app.call.callbacks.CallingModuleManager;

import java.util.ArrayList;

import org.belrito.iris.adapters.SelectNumberAdapter;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.SelectNumberListItem;

public class SelectNumberDialogFragment extends BaseDialogFragment  implements View.OnClickListener, EndCallListener, SelectNumberAdapter.OnNumberSelectedListener
{

    private View rootView;
    private ImageView closeBtn;
    private RecyclerView recyclerView;
    private SelectNumberAdapter numberAdapter;
    private ArrayList<SelectNumberListItem> numbers;
    /**
     * Calls the target fragment's onActivityResult directly with the original request code.
     * Without a target the result is silently dropped, and it must run before dismiss.
     */
    private void finishWithResult(Intent data, int resultCode) {
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_participants, null, false);
        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setupToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onCallEnded() {
        // Ending a call closes the dialog without any result, so the target gets no callback at
        // all.
        dismiss();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cancel:
                finishWithResult(new Intent(), Activity.RESULT_CANCELED);
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
        CallingModuleManager.getInstance().setEndCallListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallingModuleManager.getInstance().removeEndCallListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The participants layout is reused here, so its external and floating action button views
        // are hidden.
        rootView.findViewById(R.id.external).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab_image_button).setVisibility(View.GONE);

        setBackgroundColorResource(R.color.PrimaryBackground);
        toolbarActionView.setVisibility(View.GONE);
        initViews(view);

    }

    @Override
    public void onNumberSelected(SelectNumberListItem number) {
        Intent intent = new Intent();
        // The item is stored as a parcelable extra, matching how the list arrived in the
        // arguments.
        intent.putExtra("number", number);
        finishWithResult(intent, Activity.RESULT_OK);
        dismiss();
    }

    public void initViews(View view) {
        closeBtn = view.findViewById(R.id.cancel);
        TextView title = view.findViewById(R.id.title);

        setNavigationIcon(R.drawable.action_top_nav_arrow);

        closeBtn.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);


        SwipeRefreshLayout mSwipeRefreshLayout =  view.findViewById(R.id.swipeContainer);
        // The list is fixed by the arguments, so pull-to-refresh is turned off.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);

        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getSafeContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Without arguments, numbers stays null and the title keeps its layout text.
        if(getArguments() != null) {
            numbers = getArguments().getParcelableArrayList("numbers");
            title.setText(getArguments().getString("title"));
        }
        numberAdapter = new SelectNumberAdapter(getActivity(), numbers, this);
        // The divider decoration gets the adapter as well as the drawable.
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), R.drawable.list_divider, numberAdapter));
        recyclerView.setAdapter(numberAdapter);
    }
}
