package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.swisscom.businesstelephony.android.R;

/**
 * The welcome tutorial shown again from the About screen (layout fragment_tutorial). Its close
 * control (toolbar_close) dismisses it.
 */
public class TutorialFragment extends DialogFragment {

    public static final String TAG = TutorialFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        View close = view.findViewById(R.id.toolbar_close);
        if (close != null) {
            close.setOnClickListener(v -> dismiss());
        }
        return view;
    }
}
