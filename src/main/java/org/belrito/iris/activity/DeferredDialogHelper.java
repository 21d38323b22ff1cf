/*
 * Defers DialogFragment display while its activity is paused. showDialog and showDialogForActivity
 * show at once when resumed and otherwise queue a PendingDialog. onResume then shows the queue and
 * replays a configuration saved by storeConfiguration. The owning activity must forward onPause,
 * onResume and onConfigurationChanged, as BaseActivity does. The activity is held weakly, and show
 * and store calls do nothing unless it is a FragmentActivity.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeferredDialogHelper {

    /**
     * Weak so the helper does not keep a destroyed activity alive; once the reference is cleared,
     * the show calls and storeConfiguration do nothing.
     */
    private WeakReference<Activity> activityRef;
    private List<PendingDialog> pendingDialogs = new ArrayList<>();
    private Configuration pendingConfiguration;
    /**
     * Starts false, so dialogs requested before the first onPause are shown at once.
     */
    private boolean paused;
    private boolean restartRequested;

    private DeferredDialogHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static DeferredDialogHelper attach(Activity activity) {
        return new DeferredDialogHelper(activity);
    }

    boolean isResumed() {
        return !paused;
    }

    boolean isRestartRequested() {
        return restartRequested;
    }

    public void storeConfiguration(Configuration newConfig) {
        Activity activity = activityRef.get();

        if (activity instanceof FragmentActivity) {
            // Only a change received while paused is kept; one that arrives while resumed drops
            // any stored configuration.
            if (!isResumed()) {
                this.pendingConfiguration = newConfig;
            } else {
                this.pendingConfiguration = null;
            }
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        // Acts only on a real pause-to-resume transition; a resume without an earlier onPause
        // leaves the queue as it is.
        if (paused) {
            // Cleared before the replay below, so the replayed onConfigurationChanged, forwarded
            // back here by BaseActivity, finds the helper resumed and resets pendingConfiguration
            // to null.
            paused = false;
            Activity activity = activityRef.get();
            if (activity != null) {
                for (PendingDialog pendingDlg : pendingDialogs) {
                    Fragment fragment = pendingDlg.getFragment();
                    // Dialogs queued without a manager use the activity's support fragment
                    // manager, and this cast requires the activity to be a BaseActivity.
                    FragmentManager fragmentManager = ((pendingDlg.getManager() == null) ? ((BaseActivity) activity).getSupportFragmentManager() : pendingDlg.getManager());
                    // Entries that are not DialogFragments are skipped.
                    if (fragment instanceof DialogFragment) {
                        ((DialogFragment) fragment).show(fragmentManager, pendingDlg.getTag());
                    }
                }
                if (this.pendingConfiguration != null) {
                    activity.onConfigurationChanged(this.pendingConfiguration);
                }
            }
            // The queue is emptied even when the activity has been collected, so those dialogs are
            // dropped.
            pendingDialogs.clear();
        }
    }

    void setRestartRequested(boolean restartRequested) {
        this.restartRequested = restartRequested;
    }

    public void showDialog(@NonNull DialogFragment dialog, @NonNull FragmentManager fragmentManager, String tag) {
        Activity activity = activityRef.get();
        if (activity instanceof FragmentActivity) {
            if (isResumed()) {
                dialog.show(fragmentManager, tag);
            } else {
                // Keeps the caller's manager so the dialog is later shown through it rather than
                // through the activity's manager.
                pendingDialogs.add(PendingDialog.createWithManager(dialog, fragmentManager, tag));
            }
        }
    }

    public void showDialogForActivity(DialogFragment dialog, String tag) {
        Activity activity = activityRef.get();
        if (activity instanceof FragmentActivity) {
            if (isResumed()) {
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
            } else {
                pendingDialogs.add(PendingDialog.create(dialog, tag));
            }
        }
    }

    /**
     * Queued show request; manager stays null when built through create, which tells onResume to
     * use the activity's manager.
     */
    public static class PendingDialog {

        private FragmentManager manager;
        private Fragment fragment;
        private String tag;

        private PendingDialog(Fragment fragment, String tag) {
            this.fragment = fragment;
            this.tag = tag;
        }

        private PendingDialog(Fragment fragment, FragmentManager manager, String tag) {
            this(fragment, tag);
            this.manager = manager;
        }

        static PendingDialog createWithManager(Fragment fragment, FragmentManager manager, String tag) {
            return new PendingDialog(fragment, manager, tag);
        }

        static PendingDialog create(Fragment fragment, String tag) {
            return new PendingDialog(fragment, tag);
        }

        public FragmentManager getManager() {
            return manager;
        }

        Fragment getFragment() {
            return fragment;
        }

        public String getTag() {
            return tag;
        }
    }
}
