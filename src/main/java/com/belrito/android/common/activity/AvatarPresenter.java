package com.belrito.android.common.activity;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.util.CallUtils;
import app.logging.Logger2;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import java.util.Objects;
import com.swisscom.businesstelephony.android.R;

/**
 * Draws a call's avatar and remembers what kind of image it last drew, and for whom, so repeated
 * showAvatar calls skip reloading the same image.
 */
public final class AvatarPresenter {
    private final CallController callController;
    private AvatarMode mode = AvatarMode.NONE;

    private String lastCallName = "";

    public AvatarPresenter() {
        CallController instance = CallController.getInstance();

        this.callController = instance;
    }

    private final void updateAvatar(Call call, ImageView avatarView) {
        // The order of checks matters: a call that is both a conference and a room call is drawn
        // as a conference.
        if (call.isConference()) {
            mode = AvatarMode.CONFERENCE;
            String TAG = "AVATAR-TEST";
            String str = "displayDefaultImage";
            Logger2.log(TAG, "AVATAR-TEST " + str);
            callController.displayDefaultImage(avatarView);
        } else if (call.isTestCall()) {
            mode = AvatarMode.TEST;
            String TAG = "AVATAR-TEST";
            String str = "displayTestImage";
            Logger2.log(TAG, "AVATAR-TEST " + str);
            Drawable testIcon = CallUtils.tintDrawable(avatarView.getContext(), R.drawable.testCallIcon, CallController.getInstance().getColorProvider().getIconTintColor(avatarView.getContext()));
            avatarView.setImageDrawable(testIcon);
        } else if (call.isRoomCall()) {
            mode = AvatarMode.ROOM;
            lastCallName = call.getRoomCallName();

            String TAG = "AVATAR-TEST";
            String str = "displayRoomImage";
            Logger2.log(TAG, "AVATAR-TEST " + str);
            callController.displayRoomImage(call, avatarView);
        } else {
            mode = AvatarMode.USER;
            // Name kept for the change check: the display name, or the number when the name is
            // empty.
            lastCallName = call.getDisplayName().length() == 0 ? call.getDisplayNumber() : call.getDisplayName();

            String TAG = "AVATAR-TEST";
            String str = "displayUserImage";
            Logger2.log(TAG, "AVATAR-TEST " + str);
            // The number passed is the display number, or the display name when the number is
            // empty.
            callController.displayImage(call.getDisplayName(), call.getDisplayNumber().length() == 0 ? call.getDisplayName() : call.getDisplayNumber(), call.getAlternativeNumbers(), avatarView);
        }
    }

    public final void resetAvatar(ImageView avatarView) {
        String TAG = "AVATAR-TEST";
        String str = "reset --> displayDefaultImage";
        Logger2.log(TAG, "AVATAR-TEST " + str);
        // NONE makes the next showAvatar redraw for any call.
        mode = AvatarMode.NONE;
        callController.displayDefaultImage(avatarView);
    }

    public final void showAvatar(Call call, ImageView avatarView) {
        switch (mode) {
            case NONE:
                updateAvatar(call, avatarView);
                break;
            case CONFERENCE:
                if (!call.isConference()) {
                    updateAvatar(call, avatarView);
                }
                break;
            case TEST:
                if (!call.isTestCall()) {
                    updateAvatar(call, avatarView);
                }
                break;
            case ROOM:
                // Conference and test calls do not update lastCallName, so an older name can still
                // match here.
                if (!Objects.equals(lastCallName, call.getRoomCallName())) {
                    updateAvatar(call, avatarView);
                }
                break;
            case USER:
                // A user call is redrawn only when neither its name nor its number matches the
                // stored name. Any other kind of call is always redrawn.
                if (!call.isConference() && !call.isTestCall() && !call.isRoomCall()) {
                    if (!Objects.equals(lastCallName, call.getDisplayName()) && !Objects.equals(lastCallName, call.getDisplayNumber())) {
                        updateAvatar(call, avatarView);
                        break;
                    }
                } else {
                    updateAvatar(call, avatarView);
                    break;
                }
        }
        // Runs on every call, even when the image is kept. Resource 0 removes the background while
        // the call is on hold.
        if (call.isOnHold()) {
            avatarView.setBackgroundResource(0);
        } else {
            avatarView.setBackgroundResource(R.drawable.avatarBackground);
        }
    }
}
