/*
 * Looks up the views the call screen code uses from the call_screen layout once and keeps them in
 * public final fields, so callers get typed references instead of repeated findViewById calls.
 * Control runs from inflate to bind to find: inflate builds the view tree, bind resolves each id
 * under the root, and find fails fast, naming the resource, when an id is absent. The object holds
 * no state besides these references and is only as current as the view tree it was bound to.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.swisscom.businesstelephony.android.R;

/**
 * View binding for the call screen layout (SIP and XSI call screens): caller details, call
 * buttons, the more/audio pop-ups with their options, and the video views.
 */
public final class CallScreenBinding implements ViewBinding {

    /**
     * The view passed to bind and returned by getRoot; bind casts it, so the layout's top element
     * has to be a ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Bound to R.id.endCallButton, the same id as endCallButton, so both fields point to one view;
     * a listener or visibility set through either field applies to that single button.
     */
    @NonNull
    public final AppCompatImageButton closeButton;

    /**
     * Typed as AppCompatImageButton, so the view with this id must be that class or a subclass, or
     * binding fails with a cast error.
     */
    @NonNull
    public final AppCompatImageButton moreButton;

    @NonNull
    public final ImageView iconImage;

    @NonNull
    public final TextView widthText;

    /**
     * The three ImageButton fields need views of that class or a subclass; an AppCompatImageButton
     * in the layout also satisfies them.
     */
    @NonNull
    public final ImageButton audioButton;

    @NonNull
    public final ImageButton holdButton;

    @NonNull
    public final ImageButton muteButton;

    /**
     * The text fields from displayName through videoOption only need to be TextViews, so a Button
     * in the layout would still bind because Button extends TextView.
     */
    @NonNull
    public final TextView displayName;

    @NonNull
    public final TextView phoneNumber;

    @NonNull
    public final TextView timer;

    @NonNull
    public final TextView message;

    @NonNull
    public final TextView backgroundCallText;

    @NonNull
    public final TextView speakerSource;

    @NonNull
    public final TextView handsetSource;

    @NonNull
    public final TextView bluetoothSource;

    @NonNull
    public final TextView pauseResumeRecordingOption;

    @NonNull
    public final TextView startStopRecordingOption;

    @NonNull
    public final TextView dialpadOption;

    @NonNull
    public final TextView transferOption;

    @NonNull
    public final TextView conferenceOption;

    @NonNull
    public final TextView newCallOption;

    @NonNull
    public final TextView swapCameraOption;

    @NonNull
    public final TextView videoCallAudioOption;

    @NonNull
    public final TextView participantsOption;

    @NonNull
    public final TextView moveToCellularOption;

    @NonNull
    public final TextView parkOption;

    @NonNull
    public final TextView swapOption;

    @NonNull
    public final TextView mergeOption;

    @NonNull
    public final TextView videoOption;

    /**
     * avatar, qualityIcon and recordingIcon accept any ImageView, including an ImageButton.
     */
    @NonNull
    public final ImageView avatar;

    @NonNull
    public final ImageView qualityIcon;

    @NonNull
    public final ImageView recordingIcon;

    /**
     * The three RelativeLayout fields must be RelativeLayouts in the layout; changing one to
     * another ViewGroup type needs this field type changed too.
     */
    @NonNull
    public final RelativeLayout backgroundCallView;

    @NonNull
    public final RelativeLayout localVideoView;

    @NonNull
    public final RelativeLayout remoteVideoView;

    /**
     * morePopUp must be a ScrollView, while morePopUpContainer only has to be some ViewGroup.
     */
    @NonNull
    public final ScrollView morePopUp;

    @NonNull
    public final ViewGroup morePopUpContainer;

    @NonNull
    public final LinearLayout popUpContainer;

    /**
     * From here on the fields are typed as plain View, apart from voiceViews as ViewGroup, so any
     * view class with these ids binds without a cast error.
     */
    @NonNull
    public final View audioSources;

    @NonNull
    public final ViewGroup voiceViews;

    @NonNull
    public final View voiceContent;

    @NonNull
    public final View videoViews;

    @NonNull
    public final View callViews;

    @NonNull
    public final View callBar;

    @NonNull
    public final View buttonsRow;

    @NonNull
    public final View holdIcon;

    /**
     * The same view object as closeButton, here typed only as View.
     */
    @NonNull
    public final View endCallButton;

    @NonNull
    public final View completeTransferButton;

    @NonNull
    public final View videoMuteLightView;

    @NonNull
    public final View poorConnectionView;

    @NonNull
    public final View reconnectingPopUp;

    /**
     * Only bind calls this private constructor, so every instance has each field set from one
     * root; parameters follow field order.
     */
    private CallScreenBinding(@NonNull ConstraintLayout root,
            @NonNull Toolbar toolbar,
            @NonNull AppCompatImageButton closeButton,
            @NonNull AppCompatImageButton moreButton,
            @NonNull ImageView iconImage,
            @NonNull TextView widthText,
            @NonNull ImageButton audioButton,
            @NonNull ImageButton holdButton,
            @NonNull ImageButton muteButton,
            @NonNull TextView displayName,
            @NonNull TextView phoneNumber,
            @NonNull TextView timer,
            @NonNull TextView message,
            @NonNull TextView backgroundCallText,
            @NonNull TextView speakerSource,
            @NonNull TextView handsetSource,
            @NonNull TextView bluetoothSource,
            @NonNull TextView pauseResumeRecordingOption,
            @NonNull TextView startStopRecordingOption,
            @NonNull TextView dialpadOption,
            @NonNull TextView transferOption,
            @NonNull TextView conferenceOption,
            @NonNull TextView newCallOption,
            @NonNull TextView swapCameraOption,
            @NonNull TextView videoCallAudioOption,
            @NonNull TextView participantsOption,
            @NonNull TextView moveToCellularOption,
            @NonNull TextView parkOption,
            @NonNull TextView swapOption,
            @NonNull TextView mergeOption,
            @NonNull TextView videoOption,
            @NonNull ImageView avatar,
            @NonNull ImageView qualityIcon,
            @NonNull ImageView recordingIcon,
            @NonNull RelativeLayout backgroundCallView,
            @NonNull RelativeLayout localVideoView,
            @NonNull RelativeLayout remoteVideoView,
            @NonNull ScrollView morePopUp,
            @NonNull ViewGroup morePopUpContainer,
            @NonNull LinearLayout popUpContainer,
            @NonNull View audioSources,
            @NonNull ViewGroup voiceViews,
            @NonNull View voiceContent,
            @NonNull View videoViews,
            @NonNull View callViews,
            @NonNull View callBar,
            @NonNull View buttonsRow,
            @NonNull View holdIcon,
            @NonNull View endCallButton,
            @NonNull View completeTransferButton,
            @NonNull View videoMuteLightView,
            @NonNull View poorConnectionView,
            @NonNull View reconnectingPopUp) {
        this.root = root;
        this.toolbar = toolbar;
        this.closeButton = closeButton;
        this.moreButton = moreButton;
        this.iconImage = iconImage;
        this.widthText = widthText;
        this.audioButton = audioButton;
        this.holdButton = holdButton;
        this.muteButton = muteButton;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.timer = timer;
        this.message = message;
        this.backgroundCallText = backgroundCallText;
        this.speakerSource = speakerSource;
        this.handsetSource = handsetSource;
        this.bluetoothSource = bluetoothSource;
        this.pauseResumeRecordingOption = pauseResumeRecordingOption;
        this.startStopRecordingOption = startStopRecordingOption;
        this.dialpadOption = dialpadOption;
        this.transferOption = transferOption;
        this.conferenceOption = conferenceOption;
        this.newCallOption = newCallOption;
        this.swapCameraOption = swapCameraOption;
        this.videoCallAudioOption = videoCallAudioOption;
        this.participantsOption = participantsOption;
        this.moveToCellularOption = moveToCellularOption;
        this.parkOption = parkOption;
        this.swapOption = swapOption;
        this.mergeOption = mergeOption;
        this.videoOption = videoOption;
        this.avatar = avatar;
        this.qualityIcon = qualityIcon;
        this.recordingIcon = recordingIcon;
        this.backgroundCallView = backgroundCallView;
        this.localVideoView = localVideoView;
        this.remoteVideoView = remoteVideoView;
        this.morePopUp = morePopUp;
        this.morePopUpContainer = morePopUpContainer;
        this.popUpContainer = popUpContainer;
        this.audioSources = audioSources;
        this.voiceViews = voiceViews;
        this.voiceContent = voiceContent;
        this.videoViews = videoViews;
        this.callViews = callViews;
        this.callBar = callBar;
        this.buttonsRow = buttonsRow;
        this.holdIcon = holdIcon;
        this.endCallButton = endCallButton;
        this.completeTransferButton = completeTransferButton;
        this.videoMuteLightView = videoMuteLightView;
        this.poorConnectionView = poorConnectionView;
        this.reconnectingPopUp = reconnectingPopUp;
    }

    /**
     * Returns the ConstraintLayout given to bind, which inflate has already added to the parent
     * when asked to.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * With attachToParent true but a null parent, the tree is inflated detached and the attach
     * request is ignored without error.
     */
    @NonNull
    public static CallScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate return the layout's own root instead of the parent,
        // which bind needs; a non-null parent still supplies the layout parameters.
        View root = inflater.inflate(R.layout.call_screen, parent, false);
        if (attachToParent && parent != null) {
            // Adding the view by hand afterwards has the same effect as attaching during inflation
            // while keeping root as the returned view.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any already-inflated call_screen tree, not only one from inflate; it throws rather
     * than returning a partly filled binding.
     */
    @NonNull
    public static CallScreenBinding bind(@NonNull View rootView) {
        // Throws ClassCastException when rootView is not a ConstraintLayout.
        ConstraintLayout root = (ConstraintLayout) rootView;
        Toolbar toolbar = find(rootView, R.id.toolbar);
        // ActiveCallFragment ends the remote call through closeButton: the red End call.
        AppCompatImageButton closeButton = find(rootView, R.id.endCallButton);
        AppCompatImageButton moreButton = find(rootView, R.id.moreButton);
        ImageView iconImage = find(rootView, R.id.iconImage);
        TextView widthText = find(rootView, R.id.widthText);
        ImageButton audioButton = find(rootView, R.id.audioButton);
        ImageButton holdButton = find(rootView, R.id.holdButton);
        ImageButton muteButton = find(rootView, R.id.muteButton);
        TextView displayName = find(rootView, R.id.displayName);
        TextView phoneNumber = find(rootView, R.id.phoneNumber);
        TextView timer = find(rootView, R.id.timer);
        TextView message = find(rootView, R.id.message);
        TextView backgroundCallText = find(rootView, R.id.backgroundCallText);
        TextView speakerSource = find(rootView, R.id.speakerSource);
        TextView handsetSource = find(rootView, R.id.handsetSource);
        TextView bluetoothSource = find(rootView, R.id.bluetoothSource);
        TextView pauseResumeRecordingOption = find(rootView, R.id.pauseResumeRecordingOption);
        TextView startStopRecordingOption = find(rootView, R.id.startStopRecordingOption);
        TextView dialpadOption = find(rootView, R.id.dialpadOption);
        TextView transferOption = find(rootView, R.id.transferOption);
        TextView conferenceOption = find(rootView, R.id.conferenceOption);
        TextView newCallOption = find(rootView, R.id.newCallOption);
        TextView swapCameraOption = find(rootView, R.id.swapCameraOption);
        TextView videoCallAudioOption = find(rootView, R.id.videoCallAudioOption);
        TextView participantsOption = find(rootView, R.id.participantsOption);
        TextView moveToCellularOption = find(rootView, R.id.moveToCellularOption);
        TextView parkOption = find(rootView, R.id.parkOption);
        TextView swapOption = find(rootView, R.id.swapOption);
        TextView mergeOption = find(rootView, R.id.mergeOption);
        TextView videoOption = find(rootView, R.id.videoOption);
        ImageView avatar = find(rootView, R.id.avatar);
        ImageView qualityIcon = find(rootView, R.id.qualityIcon);
        ImageView recordingIcon = find(rootView, R.id.recordingIcon);
        RelativeLayout backgroundCallView = find(rootView, R.id.backgroundCallView);
        RelativeLayout localVideoView = find(rootView, R.id.localVideoView);
        RelativeLayout remoteVideoView = find(rootView, R.id.remoteVideoView);
        ScrollView morePopUp = find(rootView, R.id.morePopUp);
        ViewGroup morePopUpContainer = find(rootView, R.id.morePopUpContainer);
        LinearLayout popUpContainer = find(rootView, R.id.popUpContainer);
        View audioSources = find(rootView, R.id.audioSources);
        ViewGroup voiceViews = find(rootView, R.id.voiceViews);
        View voiceContent = find(rootView, R.id.voiceContent);
        View videoViews = find(rootView, R.id.videoViews);
        View callViews = find(rootView, R.id.callViews);
        View callBar = find(rootView, R.id.callBar);
        View buttonsRow = find(rootView, R.id.buttonsRow);
        View holdIcon = find(rootView, R.id.holdIcon);
        // A second lookup of R.id.endCallButton; findViewById finds the same first match both
        // times, so this is closeButton's view.
        View endCallButton = find(rootView, R.id.endCallButton);
        View completeTransferButton = find(rootView, R.id.completeTransferButton);
        View videoMuteLightView = find(rootView, R.id.videoMuteLightView);
        View poorConnectionView = find(rootView, R.id.poorConnectionView);
        View reconnectingPopUp = find(rootView, R.id.reconnectingPopUp);
        // The argument order must match the constructor's parameters; many neighbours share a
        // type, so a swap would still compile and silently bind the wrong view.
        return new CallScreenBinding(root, toolbar, closeButton, moreButton, iconImage, widthText, audioButton, holdButton, muteButton, displayName, phoneNumber, timer, message, backgroundCallText, speakerSource, handsetSource, bluetoothSource, pauseResumeRecordingOption, startStopRecordingOption, dialpadOption, transferOption, conferenceOption, newCallOption, swapCameraOption, videoCallAudioOption, participantsOption, moveToCellularOption, parkOption, swapOption, mergeOption, videoOption, avatar, qualityIcon, recordingIcon, backgroundCallView, localVideoView, remoteVideoView, morePopUp, morePopUpContainer, popUpContainer, audioSources, voiceViews, voiceContent, videoViews, callViews, callBar, buttonsRow, holdIcon, endCallButton, completeTransferButton, videoMuteLightView, poorConnectionView, reconnectingPopUp);
    }

    /**
     * The cast to T is unchecked and erased, so a view of the wrong class passes here and fails
     * with ClassCastException at the assignment in bind instead.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View rootView, int id) {
        // findViewById searches rootView and its descendants and returns the first view with the
        // id, so if an id appears twice in the layout only the first view is bound.
        View view = rootView.findViewById(id);
        if (view == null) {
            // getResourceName turns the numeric id into a name of the form package:id/entry, so
            // the message names the view missing from the layout; bind stops at the first missing
            // view.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return (T) view;
    }
}
