/*
 * Draws the active-call screen and keeps it in step with the shared CallController singleton. The
 * controller pushes state through the CallEventsListener methods (updateUI, updateTimer,
 * updateCallQuality and the video-upgrade dialog calls). Each of these moves onto the UI thread
 * and rebuilds the visibility of every control from the current call, so taps on the buttons and
 * the "more" pop-up only ever call back into the controller. The inner VideoViewsController
 * switches between the voice and video layouts, runs the auto-hide timer for the controls, sets
 * the immersive system-UI flags, and sizes and places the draggable local preview, whose drags
 * VideoDragListener keeps within bounds. onViewCreated registers the fragment with the controller
 * before the first updateUI, and onDestroyView unregisters it and clears the binding one main-loop
 * turn later.
 */
package com.belrito.android.common.activity.dialog

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.ui.binding.CallScreenBinding
import com.belrito.android.common.activity.ActionDialog
import com.belrito.android.common.activity.AvatarPresenter
import com.belrito.android.common.activity.ItemAdapter
import com.belrito.android.common.activity.ListItem
import com.belrito.android.common.activity.view.BrandableEditText
import com.belrito.android.common.calls.Call
import com.belrito.android.common.calls.CallHelper
import com.belrito.android.common.calls.CallSettings
import com.belrito.android.common.calls.VideoViewsAspectRatioListener
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.controller.CallEventsListener
import com.belrito.android.common.sip.VideoUpgradeListener
import app.conversation.CallRecordingManager
import com.belrito.core.Logger
import app.util.CallUtils
import java.util.ArrayList
import com.swisscom.businesstelephony.android.R

/**
 * Call screen fragment that the controller drives as its CallEventsListener. The binding is usable
 * only between onCreateView and the deferred clear posted in onDestroyView.
 */
class CallFragment : Fragment(), CallEventsListener, LifecycleOwner {

    companion object {
        private val logTag = Logger.tagFor(CallFragment::class.java)

        /**
         * Wraps the drawable with DrawableCompat so the tint also applies on older API levels.
         * SRC_ATOP keeps the drawable's own alpha shape and replaces its colour with the resolved
         * colour resource.
         */
        private fun tintDrawable(drawable: Drawable, colorRes: Int, context: Context): Drawable {
            val color = ResourcesCompat.getColor(context.resources, colorRes, null)
            val tintedDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(tintedDrawable, color)
            DrawableCompat.setTintMode(tintedDrawable, PorterDuff.Mode.SRC_ATOP)
            return tintedDrawable
        }

        /**
         * Keeps only the first compound drawable, tinted, and places it as the left drawable. The
         * top, right and bottom drawables are cleared.
         */
        fun TextView.drawableTint(colorRes: Int) {
            // the start drawable is tinted first, the left drawable is the fallback
            val tinted = this.compoundDrawablesRelative[0]?.let { tintDrawable(it, colorRes, this.context) }
                    ?: this.compoundDrawables[0]?.let { tintDrawable(it, colorRes, this.context) }
            // If the view had neither a start nor a left drawable, tinted is null and this call
            // clears all four drawables.
            this.setCompoundDrawablesWithIntrinsicBounds(tinted, null, null, null)
        }

        /** drawableTint for Java callers (the XSI call screen). */
        @JvmField
        val tintHelper: TextStyler = object : TextStyler {
            // Delegates to the drawableTint extension, so callers outside Kotlin get the same
            // start-then-left lookup and tint.
            override fun applyTextColor(view: TextView, colorRes: Int) {
                view.drawableTint(colorRes)
            }
        }
    }

    /**
     * Single-method seam that exposes the drawableTint extension through a plain object, held in
     * tintHelper.
     */
    interface TextStyler {
        fun applyTextColor(view: TextView, colorRes: Int)
    }

    /**
     * Dialog references are kept so that a dialog still on screen can be dismissed before a new
     * one of the same kind replaces it.
     */
    private var videoAcceptDialog: ActionDialog? = null
    private var transferDialog: ActionDialog? = null
    private var directTransferDialog: ActionDialog? = null
    /**
     * Controller singleton captured when the fragment is constructed. Every state query and user
     * action in this class goes through it.
     */
    private val callController = CallController.getInstance()
    private val sipCallManager = callController.sipCallManager
    private val videoViewsController = VideoViewsController()
    private val avatarLoader = AvatarPresenter()
    /**
     * Backing field for the view binding. It is null before onCreateView and again after the clear
     * posted by onDestroyView.
     */
    private var _binding: CallScreenBinding? = null
    /**
     * Throws NullPointerException if read outside the view lifetime, so every runnable that
     * touches views first checks activity and isDetached.
     */
    private val binding: CallScreenBinding get() = _binding!!
    /**
     * Main-looper handler, used only to defer clearing the binding in onDestroyView.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The view takes focus even when the activity is gone. SHOW_FORCED keeps the keyboard up until
     * it is hidden explicitly, which is why each exit path of the direct-transfer dialog calls
     * hideKeyboardForView.
     */
    private fun showSoftKeyboard(view: View?) {
        if (view == null) return
        view.requestFocus()
        val hostActivity = activity
        if (hostActivity == null || isDetached) return
        val inputMethodManager = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }

    // ---------------------------------------------------------------------------------------------
    // private methods
    // ---------------------------------------------------------------------------------------------

    private fun showTransferOptions() {
        // With a background call, offers a list of transfer targets in a dialog. Without one, it
        // goes straight to the SIP transfer flow.
        if (this.callController.hasBackgroundCalls()) {
            val items = ArrayList<ListItem>()
            // If looking up the background call's name throws, the label falls back to the string
            // resource without the name argument.
            val transferToUserText = try {
                val displayName = this.callController.getDisplayName(this.callController.backgroundCall)
                this.getString(R.string.transferToUser, displayName)
            } catch (e: Exception) {
                this.getString(R.string.transferToUser)
            }

            // "Transfer to user" (code 0) is offered only when the background call is a plain
            // call, not a room call or a conference.
            if (!this.callController.backgroundCall.isRoomCall &&
                    !this.callController.backgroundCall.isConference) {
                items.add(ListItem(transferToUserText, 0))
            }

            // "Transfer to number" (code 1) is always added, so the list holds one or two items.
            items.add(ListItem(this.getString(R.string.transferToNumber), 1))

            val adapter = ItemAdapter(this.activity, items)

            val listView = android.widget.ListView(this.activity)
            // context!! throws if the fragment has been detached by the time this runs.
            listView.divider = ContextCompat.getDrawable(this.context!!, R.color.divider)
            listView.dividerHeight = 1
            listView.cacheColorHint = ContextCompat.getColor(this.context!!, R.color.background)
            listView.adapter = adapter

            val builder = ActionDialog.Builder(this.activity)
            builder.setTitle(R.string.transfer)
            builder.setCustomView(listView)
            builder.setCancelable(true)
            builder.setCanceledOnTouchOutside(true)

            // A transfer dialog left over from an earlier tap is dismissed first, so at most one
            // is tracked in transferDialog.
            if (this.transferDialog != null) {
                CallController.getInstance().dismissDialogWithProximityChange(this.transferDialog)
            }

            val dialog = builder.create()

            // Dispatch uses the item's code, not its position, because the position shifts when
            // item 0 is left out. For example, with a conference in the background the list has
            // only "transfer to number" at position 0, whose code 1 leads to requestSipTransfer.
            listView.setOnItemClickListener(object: android.widget.AdapterView.OnItemClickListener {
                override fun onItemClick(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (dialog != null) {
                        CallController.getInstance().dismissDialogWithProximityChange(dialog)
                    }
                    val item = adapter.getItem(position)
                    when (item!!.code) {
                        0 -> {
                            this@CallFragment.callController.startTransferToBackgroundCall(this@CallFragment.activity)
                        }
                        1 -> {
                            this@CallFragment.callController.requestSipTransfer()
                        }
                    }
                }
            })
            // Back presses and outside touches also dismiss through the controller's
            // proximity-aware path, like the item clicks.
            dialog.setOnCancelListener { CallController.getInstance().dismissDialogWithProximityChange(it) }
            CallController.getInstance().showDialogWithProximityChange(dialog)
            this.transferDialog = dialog
        } else {
            this.callController.requestSipTransfer()
        }
    }

    /**
     * With a Bluetooth device, the button opens a source chooser, so its icon shows the current
     * route (Bluetooth before speaker before handset) and it is never drawn selected. Without
     * Bluetooth, it is a speaker toggle whose selected state and spoken description follow
     * speakerOn.
     */
    private fun updateAudioButton() {
        if (this.callController.isBluetoothDeviceAvailable) {
            if (this.callController.isAudioThroughBluetooth) {
                binding.audioButton.setImageResource(R.drawable.audioBluetooth)
            }
            else if (this.callController.speakerOn) {
                binding.audioButton.setImageResource(R.drawable.audioSpeaker)
            }
            else {
                binding.audioButton.setImageResource(R.drawable.audioHandset)
            }
            binding.audioButton.isSelected = false
            // On handset-disabled models the handset entry is dropped from the chooser, and the
            // speaker and Bluetooth entries remain.
            if(this.callController.isHandsetDisabledModel()) {
                binding.handsetSource.visibility = View.GONE
            }
        }
        else {
            binding.audioButton.setImageResource(R.drawable.audioSpeaker)
            binding.audioButton.isEnabled = true
            binding.audioButton.isSelected = this.callController.speakerOn
            binding.audioButton.contentDescription = this.getString(
                    if (this.callController.speakerOn) R.string.speakerOnDescription else R.string.speakerOffDescription)
            // With no Bluetooth on a handset-disabled model, the speaker toggle is hidden. This
            // runs after updateCallControls has set the button's visibility, so GONE wins.
            if(this.callController.isHandsetDisabledModel()) {
                binding.audioButton.visibility = View.GONE
            }
        }
    }

    /**
     * Picks half or full avatar size from the measured heights of voiceViews and voiceContent. It
     * runs from the global layout listener and at the end of updateUI. Example with avatarSize 200
     * and voiceViews 800: content 800 gives half size (100); content 650 gives 650+100=750<800, so
     * full size; content 720 gives 820, which is not below 800 while 720<800, so the size stays as
     * it is.
     */
    private fun resizeAvatar() {
        val layoutParams = binding.avatar.layoutParams

        // Null when the fragment has no context, in which case the !! below throws.
        val avatarSize = this.context?.resources?.getDimension(R.dimen.avatarSize)?.toInt()

        val voiceViewsHeight = this.binding.voiceViews.height
        val voiceContentHeight = this.binding.voiceContent.height

        // Height the content would need with a half-size avatar, used to decide whether the
        // full-size avatar still fits.
        val contentWithHalfAvatar = (avatarSize?.div(2))!! + voiceContentHeight
        val contentTooTall = voiceContentHeight >= voiceViewsHeight
        val fullAvatarFits = contentWithHalfAvatar < voiceViewsHeight

        // A size that is already set is not set again: each set lays the views out again, which
        // calls this method again.
        if (contentTooTall) {
            if (layoutParams.height == avatarSize!! / 2) return
            layoutParams.height = avatarSize / 2
            layoutParams.width = avatarSize / 2

            binding.avatar.layoutParams = layoutParams
        }
        else if (fullAvatarFits) {
            if (layoutParams.height == avatarSize!!) return
            layoutParams.height = avatarSize
            layoutParams.width = avatarSize

            binding.avatar.layoutParams = layoutParams
        }
    }

    /**
     * Shows the background-call banner when the background call has a non-blank display name and
     * anchors the top of the video area below it. Otherwise the banner is removed and the video
     * area is anchored to the parent's top. A value of -1 is ConstraintLayout's UNSET, which
     * clears the other anchor.
     */
    private fun updateBackgroundCallView() {
        val displayName = this.callController.getDisplayName(this.callController.backgroundCall)
        val layoutParams = binding.videoViews.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams

        if (!displayName.isNullOrBlank()) {
            binding.backgroundCallView.visibility = android.view.View.VISIBLE
            binding.backgroundCallText.text = displayName
            binding.backgroundCallView.contentDescription = this.getString(R.string.backgroundCallDescription, displayName)

            layoutParams.topToBottom = binding.backgroundCallView.id
            layoutParams.topToTop = -1
        }
        else {
            binding.backgroundCallView.visibility = android.view.View.GONE
            layoutParams.topToBottom = -1
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }
        // Assigning the params back makes the constraint change take effect on the next layout.
        binding.videoViews.layoutParams = layoutParams
    }

    /**
     * Sets the button and label state for one of three call states: still calling, on hold, or
     * active. The shared tail updates the mute and hold selection and their spoken descriptions,
     * then calls updateAudioButton last so its visibility choices override the ones set here.
     */
    private fun updateCallControls(call: Call) {
        if (call.isCalling) {
            binding.qualityIcon.visibility = android.view.View.GONE
            binding.holdIcon.visibility = android.view.View.INVISIBLE
            binding.holdButton.visibility = android.view.View.GONE
            binding.muteButton.visibility = android.view.View.GONE
            binding.audioButton.visibility = android.view.View.VISIBLE
            binding.moreButton.visibility = android.view.View.GONE
            binding.message.visibility = android.view.View.VISIBLE
            binding.message.setText(R.string.calling)
            binding.timer.visibility = android.view.View.GONE

            // Has no effect unless video is already active for this call.
            this.videoViewsController.showVideoViews()
        }
        else if (call.isOnHold) {
            binding.qualityIcon.visibility = android.view.View.GONE
            binding.holdIcon.visibility = android.view.View.VISIBLE

            // On a remote hold the hold button is hidden and a message is shown. On a local hold
            // the hold button stays visible and selected so the user can resume.
            if (call.isRemoteHold) {
                binding.message.visibility = android.view.View.VISIBLE
                binding.message.setText(R.string.remoteHold)
                binding.holdButton.visibility = android.view.View.GONE
            }
            else {
                binding.message.visibility = android.view.View.INVISIBLE
                binding.holdButton.visibility = android.view.View.VISIBLE
                binding.holdButton.isSelected = true
            }

            binding.muteButton.visibility = android.view.View.GONE
            binding.audioButton.visibility = android.view.View.GONE
            binding.timer.visibility = android.view.View.GONE

            // While on hold the "more" pop-up is cut down to the transfer, new call, swap and
            // merge entries.
            this.hideCallOptions()

            this.videoViewsController.switchToVoiceViews()
        }
        else {
            binding.qualityIcon.visibility = android.view.View.VISIBLE
            binding.holdIcon.visibility = android.view.View.INVISIBLE
            binding.holdButton.visibility = android.view.View.VISIBLE
            binding.holdButton.isSelected = false
            binding.muteButton.visibility = android.view.View.VISIBLE
            binding.audioButton.visibility = android.view.View.VISIBLE
            binding.moreButton.visibility = android.view.View.VISIBLE
            binding.timer.visibility = android.view.View.VISIBLE
            binding.message.visibility = android.view.View.GONE

            // Full option rules apply only to an active call. The calling state leaves the option
            // views untouched and hides the more button.
            this.updateOptions(call)

            this.videoViewsController.switchToVideoViews()
        }

        binding.muteButton.isSelected = call.isMuted
        binding.muteButton.contentDescription = getString(
                if (call.isMuted) R.string.mutedDescription else R.string.unmutedDescription)

        binding.holdButton.contentDescription = getString(
                if (call.isOnHold) R.string.onHoldDescription else R.string.offHoldDescription)

        this.updateAudioButton()
    }

    /**
     * If the number originally dialed reduces to the call-park feature code or the call-retrieve
     * feature code, the dialpad tab is opened. Park is checked first and returns, so the dialpad
     * is requested at most once per call to this method.
     */
    private fun handleFacCall(call: Call) {
        val facCallPark = this.callController.facCallPark
        if (facCallPark != null) {
            val contactIdentity = CallUtils.getContactIdentity(call.originalDialedNumber)
            if (facCallPark.contentEquals(contactIdentity)) {
                this.callController.showDialpadTab()
                return
            }
        }

        val facCallRetrieve = this.callController.facCallRetrieve ?: return
        val contactIdentity = CallUtils.getContactIdentity(call.originalDialedNumber)
        if (facCallRetrieve.contentEquals(contactIdentity)) {
            this.callController.showDialpadTab()
        }
    }

    /**
     * Shown during handover. It hides the action buttons and stops video. updateUI skips the
     * normal control updates while isInHandover is true, so these views stay as set here until
     * handover ends.
     */
    private fun showReconnecting() {
        binding.reconnectingPopUp.visibility = android.view.View.VISIBLE
        binding.qualityIcon.visibility = android.view.View.VISIBLE
        binding.recordingIcon.visibility = android.view.View.INVISIBLE
        binding.holdIcon.visibility = android.view.View.INVISIBLE
        binding.holdButton.visibility = android.view.View.GONE
        binding.muteButton.visibility = android.view.View.GONE
        binding.audioButton.visibility = android.view.View.GONE
        binding.completeTransferButton.visibility = android.view.View.GONE

        this.videoViewsController.stopVideo()
    }

    /**
     * Computes the visibility of each entry in the "more" pop-up from the controller's
     * configuration and the given call. Later blocks override earlier ones: transfer set at the
     * top is hidden again for conference, room and test calls, and new call is hidden again for
     * test calls.
     */
    private fun updateOptions(call: Call) {
        if (!this.callController.hasTransferTalkFirstCalls()) {
            if (this.callController.isTransferEnabled) {
                binding.transferOption.visibility = android.view.View.VISIBLE
            }
            else {
                binding.transferOption.visibility = android.view.View.GONE
            }
        }
        else {
            binding.transferOption.visibility = android.view.View.GONE
        }

        // A second call in the background replaces "new call" with "swap" and may offer "merge".
        if (this.callController.hasBackgroundCalls()) {
            binding.newCallOption.visibility = android.view.View.GONE
            binding.swapOption.visibility = android.view.View.VISIBLE

            // Two plain calls merge only with conferencing enabled and neither call a room call.
            // If either call is already a conference, merging depends on canAddParticipants.
            if (!this.callController.currentCall.isConference && !this.callController.backgroundCall.isConference) {
                if (this.callController.isConferenceEnabled &&
                        !this.callController.currentCall.isRoomCall && !this.callController.backgroundCall.isRoomCall) {
                    binding.mergeOption.visibility = android.view.View.VISIBLE
                }
                else {
                    binding.mergeOption.visibility = android.view.View.GONE
                }
            }
            else {
                if (this.callController.canAddParticipants()) {
                    binding.mergeOption.visibility = android.view.View.VISIBLE
                }
                else {
                    binding.mergeOption.visibility = android.view.View.GONE
                }
            }
        }
        else {
            binding.newCallOption.visibility = android.view.View.VISIBLE
            binding.swapOption.visibility = android.view.View.GONE
            binding.mergeOption.visibility = android.view.View.GONE
        }

        // Recording modes: "on-demand" shows exactly one of pause/resume or start/stop depending
        // on whether recording is running; "on-demand-user-start" always shows start/stop and
        // shows pause/resume only while recording; "always-pause-resume" shows only pause/resume
        // while recording. Any other mode hides both entries.
        if (CallRecordingManager.getInstance().isRecordingEnabled()) {
            val recordingManager = CallRecordingManager.getInstance()
            when (recordingManager.getRecordingMode()) {
                "on-demand" -> {
                    binding.pauseResumeRecordingOption.visibility = if (recordingManager.isRecording()) android.view.View.VISIBLE else android.view.View.GONE
                    binding.startStopRecordingOption.visibility = if (recordingManager.isRecording()) android.view.View.GONE else android.view.View.VISIBLE
                }
                "on-demand-user-start" -> {
                    binding.pauseResumeRecordingOption.visibility = if (recordingManager.isRecording()) android.view.View.VISIBLE else android.view.View.GONE
                    binding.startStopRecordingOption.visibility = android.view.View.VISIBLE
                }
                "always-pause-resume" -> {
                    binding.pauseResumeRecordingOption.visibility = if (recordingManager.isRecording()) android.view.View.VISIBLE else android.view.View.GONE
                    binding.startStopRecordingOption.visibility = android.view.View.GONE
                }
                else -> {
                    binding.pauseResumeRecordingOption.visibility = android.view.View.GONE
                    binding.startStopRecordingOption.visibility = android.view.View.GONE
                }
            }

            // Labels and tags are set whether or not the entry is visible. The click listeners
            // read the tags to decide which recorder action to run.
            if (recordingManager.isPaused()) {
                this.showResumeOption()
            } else {
                this.showPauseOption()
            }

            if (recordingManager.isRecording()) {
                this.showStopOption()
            } else {
                this.showStartOption()
            }
        } else {
            binding.pauseResumeRecordingOption.visibility = android.view.View.GONE
            binding.startStopRecordingOption.visibility = android.view.View.GONE
        }

        binding.dialpadOption.visibility = android.view.View.VISIBLE

        // Conference, room and test calls never offer conference or transfer. Participants appear
        // only for a conference, or for a room call that has been joined.
        if (call.isConference || call.isRoomCall || call.isTestCall) {
            binding.conferenceOption.visibility = android.view.View.GONE
            binding.transferOption.visibility = android.view.View.GONE

            if (call.isTestCall) {
                binding.participantsOption.visibility = android.view.View.GONE
                binding.newCallOption.visibility = android.view.View.GONE
            }
            else if (call.isRoomCall && !this.callController.hasJoinedRoom(call)) {
                binding.participantsOption.visibility = android.view.View.GONE
            }
            else {
                binding.participantsOption.visibility = android.view.View.VISIBLE
            }
        }
        else {
            if (this.callController.isConferenceEnabled && !this.callController.hasBackgroundCalls()) {
                binding.conferenceOption.visibility = android.view.View.VISIBLE
            }
            else {
                binding.conferenceOption.visibility = android.view.View.GONE
            }
            binding.participantsOption.visibility = android.view.View.GONE
        }

        val ucConfig = this.callController.ucConfiguration
        if (ucConfig.isMoveToCellularEnabled()) {
            binding.moveToCellularOption.visibility = android.view.View.VISIBLE
        }
        else {
            binding.moveToCellularOption.visibility = android.view.View.GONE
        }

        if (this.callController.isCallParkEnabled) {
            binding.parkOption.visibility = android.view.View.VISIBLE
        }
        else {
            binding.parkOption.visibility = android.view.View.GONE
        }

        // The video entry is offered for a video call, when the controller can add video, or for a
        // test call with test-call video enabled. Its tag then decides whether a tap adds or
        // removes video.
        if (call.isVideo ||
                this.callController.canAddVideo() ||
                (call.isTestCall && this.callController.ucConfiguration.isTestCallVideoEnabled())) {
            binding.videoOption.visibility = android.view.View.VISIBLE

            if (call.isVideo) {
                this.showVideoDowngradeOption()
            }
            else {
                this.showVideoUpgradeOption()
            }
        }
        else {
            binding.videoOption.visibility = android.view.View.GONE
        }

        if (call.isVideo) {
            // Swapping cameras is offered only when the device reports more than one camera.
            binding.swapCameraOption.visibility = if (this.countCameras() > 1) android.view.View.VISIBLE else android.view.View.GONE

            if (this.callController.isBluetoothDeviceAvailable) {
                binding.videoCallAudioOption.visibility = android.view.View.VISIBLE
                if (this.callController.isAudioThroughBluetooth) {
                    binding.videoCallAudioOption.setText(R.string.videoCallAudioBluetooth)
                    binding.videoCallAudioOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoAudioBluetooth, 0, 0, 0)
                }
                else {
                    binding.videoCallAudioOption.setText(R.string.videoCallAudioSpeaker)
                    binding.videoCallAudioOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoAudioSpeaker, 0, 0, 0)
                }
            }
            else {
                binding.videoCallAudioOption.visibility = android.view.View.GONE
            }
        }
        else {
            binding.swapCameraOption.visibility = android.view.View.GONE
            binding.videoCallAudioOption.visibility = android.view.View.GONE
        }

        // setCompoundDrawablesWithIntrinsicBounds above replaced some drawables with untinted
        // resources, so every option is tinted again.
        this.applyOptionTextStyle()
    }

    /**
     * Reduced option set used while on hold. Transfer, new call, swap and merge follow the same
     * rules as updateOptions, and every other entry is hidden except participants, which keeps
     * whatever visibility it had.
     */
    private fun hideCallOptions() {
        if (!this.callController.hasTransferTalkFirstCalls()) {
            if (this.callController.isTransferEnabled) {
                binding.transferOption.visibility = android.view.View.VISIBLE
            }
            else {
                binding.transferOption.visibility = android.view.View.GONE
            }
        }
        else {
            binding.transferOption.visibility = android.view.View.GONE
        }

        if (this.callController.hasBackgroundCalls()) {
            binding.newCallOption.visibility = android.view.View.GONE
            binding.swapOption.visibility = android.view.View.VISIBLE

            if (!this.callController.currentCall.isConference && !this.callController.backgroundCall.isConference) {
                if (this.callController.isConferenceEnabled &&
                        !this.callController.currentCall.isRoomCall && !this.callController.backgroundCall.isRoomCall) {
                    binding.mergeOption.visibility = android.view.View.VISIBLE
                }
                else {
                    binding.mergeOption.visibility = android.view.View.GONE
                }
            }
            else {
                if (this.callController.canAddParticipants()) {
                    binding.mergeOption.visibility = android.view.View.VISIBLE
                }
                else {
                    binding.mergeOption.visibility = android.view.View.GONE
                }
            }
        }
        else {
            binding.newCallOption.visibility = android.view.View.VISIBLE
            binding.swapOption.visibility = android.view.View.GONE
            binding.mergeOption.visibility = android.view.View.GONE
        }

        binding.pauseResumeRecordingOption.visibility = android.view.View.GONE
        binding.startStopRecordingOption.visibility = android.view.View.GONE

        binding.dialpadOption.visibility = android.view.View.GONE
        binding.conferenceOption.visibility = android.view.View.GONE
        binding.swapCameraOption.visibility = android.view.View.GONE
        binding.videoCallAudioOption.visibility = android.view.View.GONE

        binding.moveToCellularOption.visibility = android.view.View.GONE
        binding.parkOption.visibility = android.view.View.GONE
        binding.videoOption.visibility = android.view.View.GONE

        // The more button stays reachable on hold even though updateCallControls also sets
        // hold-specific controls.
        binding.moreButton.visibility = android.view.View.VISIBLE
    }

    /**
     * Refreshes only the participants entry before the pop-up opens, because joining a room can
     * happen after the last updateUI. Only room calls that are neither calling nor on hold are
     * changed.
     */
    private fun updateParticipantsOption() {
        val currentCall = this.callController.currentCall

        if (currentCall != null && binding.participantsOption != null && !currentCall.isCalling && !currentCall.isOnHold) {
            if (currentCall.isRoomCall) {
                if (this.callController.hasJoinedRoom(currentCall)) {
                    binding.participantsOption.visibility = android.view.View.VISIBLE
                }
                else {
                    binding.participantsOption.visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * Paused shows the icon unselected, recording shows it selected, and any other state hides it.
     * INVISIBLE keeps the icon's space in the layout, so the call bar does not shift.
     */
    private fun updateRecordingIcon() {
        if (CallRecordingManager.getInstance().isRecordingEnabled()) {
            val recordingManager = CallRecordingManager.getInstance()
            if (recordingManager.isPaused()) {
                binding.recordingIcon.isSelected = false
                binding.recordingIcon.visibility = android.view.View.VISIBLE
                binding.recordingIcon.contentDescription = ""
            }
            else if (recordingManager.isRecording()) {
                binding.recordingIcon.isSelected = true
                binding.recordingIcon.visibility = android.view.View.VISIBLE
                binding.recordingIcon.contentDescription = getString(R.string.recordingPausedDescription)
            }
            else {
                binding.recordingIcon.visibility = android.view.View.INVISIBLE
            }
        }
        else {
            binding.recordingIcon.visibility = android.view.View.INVISIBLE
        }
    }

    /**
     * "Complete transfer" appears only while a talk-first transfer exists and the given call has
     * been accepted.
     */
    private fun updateCompleteTransferButton(call: Call) {
        if (this.callController.hasTransferTalkFirstCalls() && call.isAccepted) {
            binding.completeTransferButton.visibility = android.view.View.VISIBLE
        }
        else {
            binding.completeTransferButton.visibility = android.view.View.GONE
        }
    }

    /**
     * Both calls are idempotent: startVideo and stopVideo do nothing when video is already in the
     * requested state.
     */
    private fun updateVideoControls(call: Call) {
        if (call.isVideo) {
            this.videoViewsController.startVideo()
        }
        else {
            this.videoViewsController.stopVideo()
        }
    }

    /**
     * With Bluetooth, the audio button toggles the source chooser and closes the more pop-up.
     * Without it, a tap toggles the speakerphone. Each source entry sets the icon at once before
     * asking the controller to switch routes, and the next updateAudioButton resets the icon from
     * the controller's state.
     */
    private fun setAudioClickListeners() {
        binding.audioButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                if (this@CallFragment.callController.isBluetoothDeviceAvailable) {
                    if (binding.audioSources.visibility == android.view.View.VISIBLE) {
                        this@CallFragment.hidePopUps()
                    }
                    else {
                        binding.popUpContainer.visibility = android.view.View.VISIBLE
                        binding.audioSources.visibility = android.view.View.VISIBLE
                        binding.morePopUp.visibility = android.view.View.GONE
                    }
                }
                else {
                    this@CallFragment.hidePopUps()
                    this@CallFragment.callController.switchSpeakerphone()
                }
            }
        })
        binding.speakerSource.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                binding.audioButton.setImageResource(R.drawable.audioSpeaker)
                this@CallFragment.hidePopUps()
                this@CallFragment.callController.audioThroughSpeaker()
            }
        })
        binding.handsetSource.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                binding.audioButton.setImageResource(R.drawable.audioHandset)
                this@CallFragment.hidePopUps()
                this@CallFragment.callController.audioThroughHandset()
            }
        })
        binding.bluetoothSource.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                binding.audioButton.setImageResource(R.drawable.audioBluetooth)
                this@CallFragment.hidePopUps()
                this@CallFragment.callController.audioThroughBluetooth()
            }
        })
    }

    /**
     * Nearly every action first closes the pop-ups and, in video, restarts the auto-hide timer
     * through hidePopUpsAndNotify. Taps on the dimmed pop-up container or on the empty button row
     * only close the pop-ups.
     */
    private fun setCallClickListeners() {
        binding.completeTransferButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.callController.finalizeTransferTalkFirst(this@CallFragment.activity)
            }
        })
        binding.popUpContainer.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
            }
        })
        binding.holdButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.toggleHold()
            }
        })
        binding.muteButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.executeMute()
            }
        })

        this.setAudioClickListeners()
        this.setMoreOptionListeners()

        binding.endCallButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.endCall()
            }
        })

        binding.buttonsRow.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
            }
        })
    }

    private fun setMoreOptionListeners() {
        binding.moreButton.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                // A second tap closes the pop-up. Opening refreshes participants and shows video
                // controls without the auto-hide timer, so they stay up while the pop-up is open,
                // then moves accessibility focus into it.
                if (binding.morePopUp.visibility == android.view.View.VISIBLE) {
                    this@CallFragment.hidePopUpsAndNotify()
                }
                else {
                    this@CallFragment.updateParticipantsOption()
                    binding.popUpContainer.visibility = android.view.View.VISIBLE
                    binding.morePopUp.visibility = android.view.View.VISIBLE
                    binding.audioSources.visibility = android.view.View.GONE
                    this@CallFragment.videoViewsController.showControlsIfVideo()
                    this@CallFragment.updateAccessibilityOrder()
                }
            }
        })

        binding.pauseResumeRecordingOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                // The tag is "pause" or "resume" as set by showPauseOption and showResumeOption.
                // Anything other than "pause" resumes.
                if (binding.pauseResumeRecordingOption.tag == "pause") {
                    CallRecordingManager.getInstance().pause()
                }
                else {
                    CallRecordingManager.getInstance().resume()
                }
            }
        })
        binding.startStopRecordingOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                // The tag comes from showStartOption or showStopOption. Anything other than "stop"
                // starts recording.
                if (binding.startStopRecordingOption.tag == "stop") {
                    CallRecordingManager.getInstance().stop()
                }
                else {
                    CallRecordingManager.getInstance().start()
                }
            }
        })
        binding.dialpadOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.showDialpadTab()
            }
        })
        binding.transferOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.showTransferOptions()
            }
        })
        binding.conferenceOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.requestSipConference()
            }
        })
        binding.newCallOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.requestNewSipCall()
            }
        })
        binding.swapCameraOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.swapCamera()
            }
        })
        binding.videoCallAudioOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                if (this@CallFragment.callController.isAudioThroughBluetooth) {
                    this@CallFragment.callController.audioThroughSpeaker()
                }
                else {
                    this@CallFragment.callController.audioThroughBluetooth()
                }
            }
        })
        binding.participantsOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.showRoomParticipants()
            }
        })
        binding.moveToCellularOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.showDirectTransferDialog()
            }
        })
        binding.parkOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                // CallHelper needs an activity, so parking is skipped once the fragment has lost
                // its host.
                if (this@CallFragment.activity != null) {
                    CallHelper(this@CallFragment.activity).handleCallPark()
                }
            }
        })
        binding.swapOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.swapCalls()
            }
        })
        binding.mergeOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                this@CallFragment.callController.mergeCalls(this@CallFragment.activity)
            }
        })
        binding.videoOption.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                this@CallFragment.hidePopUpsAndNotify()
                // Only the "upgrade" tag set by showVideoUpgradeOption adds video. Any other tag,
                // including null, removes it.
                if (binding.videoOption.tag == "upgrade") {
                    this@CallFragment.callController.addVideo()
                }
                else {
                    this@CallFragment.callController.executeRemoveVideo()
                }
            }
        })
    }

    /**
     * Runs through runOnUiThread, and the runnable checks the activity again because it may run
     * after the fragment has been detached.
     */
    private fun hideKeyboardForView(view: android.view.View?) {
        if (view == null || this.activity == null) return
        this.activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                if (this@CallFragment.activity == null || isDetached) return
                view.requestFocus()
                CallUtils.hideKeyboard(this@CallFragment.activity, view)
            }
        })
    }

    /**
     * Closes both pop-ups and the dimming container behind them.
     */
    private fun hidePopUps() {
        binding.audioSources.visibility = android.view.View.GONE
        binding.morePopUp.visibility = android.view.View.GONE
        binding.popUpContainer.visibility = android.view.View.GONE
    }

    /**
     * Also restarts the video auto-hide timer. restartControlsTimer returns early outside video.
     */
    private fun hidePopUpsAndNotify() {
        this.hidePopUps()
        this.videoViewsController.restartControlsTimer()
    }

    /**
     * Pre-fills the user's own number and prefixes "+" when it starts with '1', for example "1234"
     * becomes "+1234". Null, blank and other numbers are kept as they are.
     */
    private fun showDirectTransferDialog() {
        var ownPhoneNumber = CallSettings.getInstance().ownPhoneNumber
        ownPhoneNumber = if (ownPhoneNumber.isNullOrBlank() || ownPhoneNumber[0] != '1') ownPhoneNumber
               else "+" + ownPhoneNumber

        val hostActivity = this.activity

        // Bails out before building any views when the fragment has no host activity.
        if (hostActivity == null || isDetached) return

        val numberInput = BrandableEditText(hostActivity)
        numberInput.inputType = android.text.InputType.TYPE_CLASS_PHONE
        numberInput.setHint(R.string.phoneNumberHint)
        numberInput.setText(ownPhoneNumber)

        val container = android.widget.LinearLayout(hostActivity)
        val containerParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        val bottomPadding = CallUtils.getDimensionPixelSize(
                hostActivity, R.dimen.dialogBottomPadding)
        val sidePadding = CallUtils.getDimensionPixelSize(
                hostActivity, R.dimen.dialogSidePadding)
        container.setPadding(sidePadding, 0, sidePadding, bottomPadding)
        container.addView(numberInput, containerParams)

        // A direct-transfer dialog already on screen is dismissed so only one is tracked.
        if (this.directTransferDialog != null) {
            CallController.getInstance().dismissDialogWithProximityChange(this.directTransferDialog)
        }

        val builder = ActionDialog.Builder(hostActivity)
        builder.setTitle(R.string.moveToCellularTitle)
        builder.setMessage(R.string.moveToCellularMessage)
        builder.setCustomView(container)
        builder.setCancelable(true)
        // Hides the keyboard and dismisses the dialog, then transfers to the entered number with
        // the same leading-'1' prefix rule. Empty input closes the dialog without transferring.
        builder.setPositiveButton(R.string.transfer, object : android.content.DialogInterface.OnClickListener {
            override fun onClick(p0: android.content.DialogInterface?, p1: Int) {
                this@CallFragment.hideKeyboardForView(numberInput)
                CallController.getInstance().dismissDialogWithProximityChange(p0)
                val text = numberInput.text
                val number = text?.toString()
                if (number != null && number.length > 0) {
                    var transferNumber = number
                    if (number[0] == '1') {
                        transferNumber = "+" + number
                    }
                    this@CallFragment.callController.startDirectTransfer(hostActivity, transferNumber)
                }
            }
        })
        builder.setNegativeButton(R.string.cancel, object : android.content.DialogInterface.OnClickListener {
            override fun onClick(p0: android.content.DialogInterface?, p1: Int) {
                this@CallFragment.hideKeyboardForView(numberInput)
                CallController.getInstance().dismissDialogWithProximityChange(p0)
            }
        })

        val dialog = builder.create()
        // Cancel (back press) hides the keyboard too, because it was shown with SHOW_FORCED.
        dialog.setOnCancelListener(object : android.content.DialogInterface.OnCancelListener {
            override fun onCancel(p0: android.content.DialogInterface?) {
                this@CallFragment.hideKeyboardForView(numberInput)
                CallController.getInstance().dismissDialogWithProximityChange(p0)
            }
        })

        CallController.getInstance().showDialogWithProximityChange(dialog)
        this.directTransferDialog = dialog
        // The keyboard is requested after the dialog is shown, so the input field is attached to a
        // window.
        this.showSoftKeyboard(numberInput)
    }

    /**
     * Sends a focus event to the first visible option so screen readers start inside the pop-up.
     * On API 22 and later it makes the end-call button follow the last visible option in traversal
     * order. Every child of morePopUpContainer must be a TextView, or the casts throw.
     */
    private fun updateAccessibilityOrder() {
        val childCount = binding.morePopUpContainer.childCount
        for (index in (0..childCount - 1)) {
            val option = binding.morePopUpContainer.getChildAt(index) as android.widget.TextView
            if (option.visibility == android.view.View.VISIBLE) {
                option.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED)
                break
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Counting down from childCount and reading index-1 visits the last child first, so
            // the first visible match is the bottom-most option.
            for (index in childCount downTo 1) {
                val option = binding.morePopUpContainer.getChildAt(index - 1) as android.widget.TextView
                if (option.visibility == android.view.View.VISIBLE) {
                    binding.endCallButton.setAccessibilityTraversalAfter(option.getId())
                    break
                }
            }
        }
    }

    /**
     * Each show*Option sets icon, label and tag together. The tag is what the click listener
     * reads.
     */
    private fun showVideoDowngradeOption() {
        binding.videoOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoDowngrade, 0, 0, 0)
        binding.videoOption.setText(R.string.removeVideo)
        binding.videoOption.tag = "downgrade"
    }

    private fun showVideoUpgradeOption() {
        binding.videoOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoUpgrade, 0, 0, 0)
        binding.videoOption.setText(R.string.addVideo)
        binding.videoOption.tag = "upgrade"
    }

    private fun showPauseOption() {
        binding.pauseResumeRecordingOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pauseIcon, 0, 0, 0)
        binding.pauseResumeRecordingOption.setText(R.string.pauseRecording)
        binding.pauseResumeRecordingOption.tag = "pause"
    }

    private fun showResumeOption() {
        binding.pauseResumeRecordingOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resumeIcon, 0, 0, 0)
        // In "on-demand" mode the resume action is labelled as starting recording. The tag stays
        // "resume".
        if (CallRecordingManager.getInstance().getRecordingMode() == "on-demand") {
            binding.pauseResumeRecordingOption.setText(R.string.startRecording)
        } else {
            binding.pauseResumeRecordingOption.setText(R.string.resumeRecording)
        }
        binding.pauseResumeRecordingOption.tag = "resume"
    }

    private fun showStartOption() {
        binding.startStopRecordingOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.startIcon, 0, 0, 0)
        binding.startStopRecordingOption.setText(R.string.startRecording)
        binding.startStopRecordingOption.tag = "start"
    }

    private fun showStopOption() {
        binding.startStopRecordingOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stopIcon, 0, 0, 0)
        binding.startStopRecordingOption.setText(R.string.stopRecording)
        binding.startStopRecordingOption.tag = "stop"
    }

    /**
     * Applies the option text colour to the leading drawable of each audio source and each pop-up
     * option.
     */
    private fun applyOptionTextStyle() {
        binding.speakerSource.drawableTint(R.color.optionText)
        binding.handsetSource.drawableTint(R.color.optionText)
        binding.bluetoothSource.drawableTint(R.color.optionText)
        binding.pauseResumeRecordingOption.drawableTint(R.color.optionText)
        binding.startStopRecordingOption.drawableTint(R.color.optionText)
        binding.dialpadOption.drawableTint(R.color.optionText)
        binding.transferOption.drawableTint(R.color.optionText)
        binding.conferenceOption.drawableTint(R.color.optionText)
        binding.newCallOption.drawableTint(R.color.optionText)
        binding.swapCameraOption.drawableTint(R.color.optionText)
        binding.videoCallAudioOption.drawableTint(R.color.optionText)
        binding.participantsOption.drawableTint(R.color.optionText)
        binding.moveToCellularOption.drawableTint(R.color.optionText)
        binding.parkOption.drawableTint(R.color.optionText)
        binding.swapOption.drawableTint(R.color.optionText)
        binding.mergeOption.drawableTint(R.color.optionText)
        binding.videoOption.drawableTint(R.color.optionText)
    }

    // ---------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------

    override fun createVideoAcceptDialog(call: Call, videoUpgradeListener: VideoUpgradeListener) {
        // May be called off the main thread, so the dialog is built inside runOnUiThread. It
        // cannot be cancelled, so the user must accept or decline. Accept starts local video,
        // accepts through the listener, refreshes the UI and informs the controller. Decline
        // rejects, and refreshes the UI only if the call still exists.
        Logger.debug(logTag, "[call-fragment] createVideoAcceptDialog() " + call.id)
        val hostActivity = this.activity
        if (hostActivity != null) {
            hostActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (this@CallFragment.activity == null || isDetached) return
                    val builder = ActionDialog.Builder(this@CallFragment.activity)
                    builder.setTitle(this@CallFragment.getString(R.string.videoUpgradeTitle))
                    builder.setMessage(this@CallFragment.getString(R.string.videoUpgradeMessage,
                            CallUtils.getContactIdentity(call.displayName)))
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.accept, object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            videoViewsController.startVideo()
                            videoUpgradeListener.accept()
                            this@CallFragment.updateUI()
                            this@CallFragment.callController.acceptVideoUpgrade()
                            p0?.dismiss()
                        }
                    })
                    builder.setNegativeButton(R.string.decline, object: DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            videoUpgradeListener.reject()
                            if (this@CallFragment.callController.getCall(call.id) == null) {
                                p0?.dismiss()
                            }
                            else {
                                this@CallFragment.updateUI()
                                p0?.dismiss()
                            }
                        }
                    })
                    // Any earlier accept dialog is dismissed before the field is replaced, so one
                    // cannot be orphaned on screen.
                    this@CallFragment.removeVideoAcceptDialog()
                    this@CallFragment.videoAcceptDialog = builder.create()
                    this@CallFragment.videoAcceptDialog!!.show()
                }
            })
        }
    }

    /**
     * On API 21 and later it counts camera2 ids. If camera access fails it logs the error and
     * falls back to the older Camera count, which is also the only source below API 21.
     */
    fun countCameras(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cameraManager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
                return cameraManager.cameraIdList.size
            } catch (e: CameraAccessException) {
                Logger.error("", "", e)
            }
        }
        return Camera.getNumberOfCameras()
    }

    /**
     * Recomputes padding, system UI and preview placement for the new orientation. This does
     * nothing when video is inactive.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        this.videoViewsController.refreshVideoLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(this.lifecycle != null) {
            // The controller's lifecycle observer follows this fragment from onCreate to
            // onDestroy, not just the view lifetime.
            this.lifecycle.addObserver(this.callController.callFragmentLifecycleObserver)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching. The fragment manager adds the root to the container.
        _binding = CallScreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        if(this.lifecycle != null) {
            this.lifecycle.removeObserver(this.callController.callFragmentLifecycleObserver)
        }

        super.onDestroy()
    }

    /**
     * Teardown stops video, detaches the layout listener and unregisters from the controller
     * before super.onDestroyView.
     */
    override fun onDestroyView() {
        this.videoViewsController.stopVideo()

        val voiceViews = binding.voiceViews
        voiceViews.viewTreeObserver.removeOnGlobalLayoutListener(this.globalLayoutListener)

        this.callController.setFragmentListener(null)

        super.onDestroyView()

        // The binding is cleared on a later main-loop turn, after main-thread messages that were
        // already queued have run.
        mainHandler.post { _binding = null }
    }

    /**
     * Hides the local preview while the fragment is hidden. setLocalVideoHidden does nothing when
     * video is inactive.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        this.videoViewsController.setLocalVideoHidden(hidden)

        super.onHiddenChanged(hidden)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The navigation icon is tinted. A tap sends a back key-up through an input connection on
        // the parent fragment's view, and requireParentFragment throws if this fragment is not
        // nested.
        binding.toolbar.navigationIcon = ResourcesCompat.getDrawable(
            resources,
            R.drawable.navigationIcon,
            null
        )?.let {
            tintDrawable(it, R.color.toolbarTint, binding.toolbar.context)
        }
        binding.toolbar.setNavigationContentDescription(getString(R.string.navigateBack))
        binding.toolbar.setNavigationOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(p0: android.view.View?) {
                val event = android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK)
                val connection = android.view.inputmethod.BaseInputConnection(requireParentFragment().requireView(), true)
                connection.sendKeyEvent(event)
            }
        })

        binding.callViews.setFitsSystemWindows(true)
        binding.callViews.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // The fragment is registered before fragmentViewsReady, so any callback that call triggers
        // reaches this fragment. The call id defaults to -1 when the intent has no extra.
        this.callController.setFragmentListener(this)
        this.callController.fragmentViewsReady(
                this.activity!!.intent.getIntExtra("EXTRA_CALL_ID", -1))

        this.avatarLoader.resetAvatar(binding.avatar)
        this.videoViewsController.hideAllVideoViews()

        // Every layout pass of voiceViews resizes the avatar. This listener is removed in
        // onDestroyView.
        binding.voiceViews.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener)

        this.applyOptionTextStyle()
        this.setCallClickListeners()
        // First full refresh, after listeners are wired and video views are hidden, so the screen
        // starts from the controller's current call.
        this.updateUI()
    }

    // ---------------------------------------------------------------------------------------------
    // com.belrito.android.common.calls.controller.CallEventsListener interface
    // ---------------------------------------------------------------------------------------------

    fun isCallOnHold(): Boolean {
        // False when there is no current call.
        val call = this.callController.currentCall

        return call?.isOnHold ?: false
    }

    /**
     * Does nothing when no accept dialog is showing, and always leaves the field null.
     */
    override fun removeVideoAcceptDialog() {
        this.videoAcceptDialog?.dismiss()
        this.videoAcceptDialog = null
    }

    /**
     * Quality 0 shows the poor icon and the poor-connection banner, 1 the fair icon, and 2 the
     * good icon. Any other value leaves the icon and banner unchanged.
     */
    override fun updateCallQuality(quality: Int) {
        if (this.activity == null) return
        this.activity!!.runOnUiThread(object: Runnable {
            override fun run() {
                if (this@CallFragment.activity == null || isDetached) return
                when (quality) {
                    0 -> {
                        binding.qualityIcon.setImageResource(R.drawable.qualityPoor)
                        binding.qualityIcon.contentDescription = this@CallFragment.getString(R.string.qualityPoorDescription)
                        binding.poorConnectionView.visibility = android.view.View.VISIBLE
                    }
                    1 -> {
                        binding.qualityIcon.setImageResource(R.drawable.qualityFair)
                        binding.qualityIcon.contentDescription = this@CallFragment.getString(R.string.qualityFairDescription)
                        binding.poorConnectionView.visibility = android.view.View.GONE
                    }
                    2 -> {
                        binding.qualityIcon.setImageResource(R.drawable.qualityGood)
                        binding.qualityIcon.contentDescription = this@CallFragment.getString(R.string.qualityGoodDescription)
                        binding.poorConnectionView.visibility = android.view.View.GONE
                    }
                }
            }
        })
    }

    /**
     * The timer text is whatever the controller formatted. A null value clears it.
     */
    override fun updateTimer(time: String?) {
        if (this.activity == null) return

        this.activity!!.runOnUiThread(object: Runnable {
            override fun run() {
                if (this@CallFragment.activity == null || isDetached) return

                binding.timer.text = time
            }
        })
    }

    /**
     * Rebuilds the screen from the controller's current call and does nothing without one. It
     * already runs on the UI thread, so startVideo inside updateVideoControls takes effect
     * immediately, and updateCallControls then sees the updated videoActive flag when it switches
     * views.
     */
    override fun updateUI() {
        if (this.activity == null) return

        this.activity!!.runOnUiThread(object: Runnable {
            override fun run() {
                if (this@CallFragment.activity == null || isDetached) return

                val currentCall = this@CallFragment.callController.currentCall ?: return

                binding.displayName.text = this@CallFragment.callController.getDisplayName(currentCall)
                binding.phoneNumber.text = this@CallFragment.callController.getDisplayNumber(currentCall)

                this@CallFragment.updateBackgroundCallView()
                this@CallFragment.avatarLoader.showAvatar(currentCall, binding.avatar)

                if (this@CallFragment.callController.isInHandover) {
                    this@CallFragment.showReconnecting()
                }
                else {
                    binding.reconnectingPopUp.visibility = android.view.View.GONE

                    this@CallFragment.updateRecordingIcon()
                    this@CallFragment.updateVideoControls(currentCall)
                    this@CallFragment.updateCompleteTransferButton(currentCall)
                    this@CallFragment.updateCallControls(currentCall)

                    if (currentCall.isFAC) {
                        this@CallFragment.handleFacCall(currentCall)
                    }

                    // Resizing runs last, after visibility changes that alter the voice content
                    // height.
                    this@CallFragment.resizeAvatar()
                }
            }
        })
    }

    /**
     * resizeAvatar's early returns for an unchanged size stop this listener from looping through
     * the relayout each resize causes.
     */
    private val globalLayoutListener = object: ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            resizeAvatar()
        }
    }

    /**
     * Owns the video half of the screen. videoActive, flipped only by startVideo and stopVideo,
     * gates most methods, so voice-only calls leave the video views alone.
     */
    private inner class VideoViewsController: VideoViewsAspectRatioListener {

        private var videoActive = false
        /**
         * Single drag listener whose bounds updateRemoteVideoLayout resets after every resize.
         */
        val dragListener = VideoDragListener()
        /**
         * Records the fragment view's new size and re-places the preview only when its bounds
         * actually changed.
         */
        private val layoutChangeListener = object: View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                    Logger.debug(logTag, "[surfaces] onLayoutChangeListener left $left oldLeft $oldLeft top $top oldTop $oldTop right $right oldRight $oldRight bottom $bottom oldBottom $oldBottom")
                    this@VideoViewsController.viewWidth = view.width
                    this@VideoViewsController.viewHeight = view.height
                    val currentCall = this@CallFragment.callController.currentCall
                    if (currentCall != null) {
                        this@VideoViewsController.updateRemoteVideoLayout(currentCall.isRemoteVideoAvailable)
                    }
                }
            }
        }
        /**
         * Width-to-height ratio of the local preview, used until the video engine reports one.
         */
        private var localAspectRatio: Double = 1.2222222
        /**
         * A value of -1 means the size is not known yet, and updateRemoteVideoLayout does nothing
         * until both dimensions are set.
         */
        private var viewWidth: Int = -1
        private var viewHeight: Int = -1
        /**
         * Bound to the looper of the thread that constructs the fragment, and used only for the
         * auto-hide timer.
         */
        private var handler: Handler = Handler()
        private val hideControlsRunnable = object: Runnable {
            override fun run() {
                hideControls()
            }
        }

        /**
         * Hides the status and navigation bars. A swipe that brings them back clears
         * SYSTEM_UI_FLAG_FULLSCREEN, which the listener set in startVideo reacts to.
         */
        private fun enableImmersiveMode() {
            val videoViews = binding.videoViews

            videoViews.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_IMMERSIVE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        /**
         * Keeps the layout flags so content stays laid out under the bars, while the bars
         * themselves are shown.
         */
        private fun disableImmersiveMode() {
            val videoViews = binding.videoViews

            videoViews.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        /**
         * Shows the controls and cancels any pending hide, so they stay up until a later auto-hide
         * call.
         */
        private fun showControlsNow() {
            this@VideoViewsController.cancelHideControls()
            this@VideoViewsController.showControls()
        }

        private fun showControlsAutoHide() {
            this@VideoViewsController.showControls()
            this@VideoViewsController.scheduleHideControls()
        }

        /**
         * Cancels first, so only one hide is ever pending, and it fires 2000 ms after the most
         * recent call.
         */
        private fun scheduleHideControls() {
            this@VideoViewsController.cancelHideControls()
            this@VideoViewsController.handler.postDelayed(this@VideoViewsController.hideControlsRunnable, 2000L)
        }

        private fun cancelHideControls() {
            this@VideoViewsController.handler.removeCallbacks(this@VideoViewsController.hideControlsRunnable)
        }

        /**
         * With the background-call banner showing, the toolbar, call bar and number stay visible
         * while the buttons row hides. The mute indicator appears only when muted, and open
         * pop-ups are closed.
         */
        private fun hideControls() {
            if (binding.backgroundCallView.visibility == android.view.View.VISIBLE) {
                binding.toolbar.visibility = android.view.View.VISIBLE
                binding.callBar.visibility = android.view.View.VISIBLE
                binding.phoneNumber.visibility = android.view.View.VISIBLE
            } else {
                binding.toolbar.visibility = android.view.View.INVISIBLE
                binding.callBar.visibility = android.view.View.INVISIBLE
                binding.phoneNumber.visibility = android.view.View.INVISIBLE
            }

            binding.buttonsRow.visibility = android.view.View.INVISIBLE
            binding.videoMuteLightView.visibility =
                    if (this@CallFragment.callController.currentCall?.isMuted == true) android.view.View.VISIBLE
                    else android.view.View.GONE

            this@VideoViewsController.updateSystemUiForToolbar()

            this@CallFragment.hidePopUps()
        }

        private fun showControls() {
            binding.toolbar.visibility = android.view.View.VISIBLE
            binding.callBar.visibility = android.view.View.VISIBLE
            binding.phoneNumber.visibility = android.view.View.VISIBLE
            binding.buttonsRow.visibility = android.view.View.VISIBLE
            binding.videoMuteLightView.visibility = android.view.View.GONE

            this@VideoViewsController.updateSystemUiForToolbar()
        }

        /**
         * Used for an active call. It is ignored until startVideo has set videoActive, and the
         * controls auto-hide.
         */
        fun switchToVideoViews() {
            if (!this.videoActive) return

            binding.audioButton.visibility = android.view.View.GONE
            binding.videoViews.visibility = android.view.View.VISIBLE
            binding.voiceViews.visibility = android.view.View.GONE

            this@VideoViewsController.scheduleHideControls()
        }

        fun setVideoActive(active: Boolean) {
            this.videoActive = active
        }

        /**
         * Switches to the video layout once per activation. A call while video is already active
         * does nothing. It installs tap, drag, layout and system-UI listeners, measures the
         * fragment view and places the preview.
         */
        fun startVideo() {
            Logger.debug(logTag, "[call-fragment] showVideo()")

            if (this@CallFragment.activity == null) return
            this@CallFragment.activity!!.runOnUiThread(object: Runnable {
                override fun run() {
                    if (this@CallFragment.activity != null && !this@CallFragment.isDetached) {
                        if (!this@VideoViewsController.isVideoActive()) {
                            this@VideoViewsController.setVideoActive(true)
                            this@CallFragment.hidePopUps()
                            binding.voiceViews.visibility = android.view.View.GONE
                            binding.audioButton.visibility = android.view.View.GONE
                            binding.videoViews.visibility = android.view.View.VISIBLE
                            binding.videoViews.setOnClickListener(object: android.view.View.OnClickListener {
                                override fun onClick(p0: android.view.View?) {
                                    this@VideoViewsController.showControlsAutoHide()
                                }
                            })
                            binding.remoteVideoView.visibility = android.view.View.VISIBLE
                            binding.localVideoView.visibility = android.view.View.VISIBLE
                            binding.localVideoView.setOnTouchListener(this@VideoViewsController.dragListener)
                            binding.localVideoView.setOnClickListener(object: android.view.View.OnClickListener {
                                override fun onClick(p0: android.view.View?) {
                                    // A tap on the preview shows the controls only when there is
                                    // no remote video, because the preview then fills the screen.
                                    if (this@CallFragment.callController.currentCall?.isRemoteVideoAvailable == false) {
                                        this@VideoViewsController.showControlsAutoHide()
                                    }
                                }
                            })
                            // Added only on the inactive-to-active transition, and removed again
                            // in stopVideo.
                            this@CallFragment.view?.addOnLayoutChangeListener(this@VideoViewsController.layoutChangeListener)

                            this@CallFragment.sipCallManager.setVideoViewsListener(this@VideoViewsController)
                            binding.videoViews.setOnSystemUiVisibilityChangeListener(object: android.view.View.OnSystemUiVisibilityChangeListener {
                                override fun onSystemUiVisibilityChange(p0: Int) {
                                    // When the bars come back (fullscreen flag cleared), the
                                    // controls reappear with auto-hide, except on hold.
                                    if (p0 and android.view.View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                                        if (!this@CallFragment.isCallOnHold()) {
                                            this@VideoViewsController.showControlsAutoHide()
                                        }
                                    }
                                }
                            })

                            this@VideoViewsController.updatePaddingForOrientation()
                            this@VideoViewsController.showControlsAutoHide()

                            // Falls back to -1 when the fragment has no view, which postpones
                            // placing the preview.
                            this@VideoViewsController.viewWidth = if (this@CallFragment.view != null) this@CallFragment.view!!.width else -1
                            this@VideoViewsController.viewHeight = if (this@CallFragment.view != null) this@CallFragment.view!!.height else -1

                            val currentCall = this@CallFragment.callController.currentCall
                            if (currentCall != null) {
                                this@VideoViewsController.updateRemoteVideoLayout(currentCall.isRemoteVideoAvailable)
                            }
                        }
                    }
                }
            })
        }

        /**
         * Reverses startVideo only when video is active: shows voice views, removes the listeners,
         * resets padding and leaves the controls visible with no timer.
         */
        fun stopVideo() {
            Logger.debug(logTag, "[call-fragment] stopVideo()")

            if (this@CallFragment.activity == null) return
            this@CallFragment.activity!!.runOnUiThread(object: Runnable {
                override fun run() {
                    if (this@CallFragment.activity != null && !this@CallFragment.isDetached) {
                        if (this@VideoViewsController.isVideoActive()) {
                            this@VideoViewsController.setVideoActive(false)
                            binding.voiceViews.visibility = android.view.View.VISIBLE
                            binding.audioButton.visibility = android.view.View.VISIBLE
                            binding.videoViews.visibility = android.view.View.GONE
                            binding.videoViews.setOnClickListener(null)
                            binding.remoteVideoView.visibility = android.view.View.GONE
                            binding.localVideoView.visibility = android.view.View.GONE
                            binding.localVideoView.setOnTouchListener(null)
                            binding.videoViews.setOnSystemUiVisibilityChangeListener(null)
                            binding.callViews.setPadding(0, 0, 0, 0)

                            this@VideoViewsController.showControlsNow()
                            this@CallFragment.view?.removeOnLayoutChangeListener(this@VideoViewsController.layoutChangeListener)
                            this@CallFragment.sipCallManager.clearVideoViewsListener()
                        }
                    }
                }
            })
        }

        /**
         * Used while calling. Like switchToVideoViews, but the controls stay visible instead of
         * auto-hiding.
         */
        fun showVideoViews() {
            if (!this.videoActive) return

            binding.audioButton.visibility = android.view.View.GONE
            binding.videoViews.visibility = android.view.View.VISIBLE
            binding.voiceViews.visibility = android.view.View.GONE

            this@VideoViewsController.showControlsNow()
        }

        /**
         * Both remote-video callbacks record availability on the current call, then re-place the
         * preview (inset when remote video is present, full screen otherwise).
         */
        override fun onRemoteVideoStarted() {
            val currentCall = this@CallFragment.callController.currentCall ?: return

            currentCall.isRemoteVideoAvailable = true
            this@VideoViewsController.updateRemoteVideoLayout(true)
        }

        override fun onRemoteVideoStopped() {
            val currentCall = this@CallFragment.callController.currentCall ?: return

            currentCall.isRemoteVideoAvailable = false
            this@VideoViewsController.updateRemoteVideoLayout(false)
        }

        override fun setLocalVideoViewAspectRatio(aspectRatio: Float) {
            // The stored value is the last reported float widened to Double, so a repeat of the
            // same ratio returns early.
            if (this.localAspectRatio == aspectRatio.toDouble()) return
            if (this@CallFragment.activity == null) return

            this@CallFragment.activity!!.runOnUiThread(object: Runnable {
                override fun run() {
                    if (this@CallFragment.activity != null && !this@CallFragment.isDetached) {
                        Logger.debug(logTag, "[surfaces] setLocalSurfaceAspectRatio $aspectRatio")
                        binding.localVideoView.visibility = android.view.View.VISIBLE
                        this@VideoViewsController.localAspectRatio = aspectRatio.toDouble()
                        val currentCall = this@CallFragment.callController.currentCall

                        if (currentCall != null) {
                            this@VideoViewsController.updateRemoteVideoLayout(currentCall.isRemoteVideoAvailable)
                        }
                    }
                }
            })
        }

        /**
         * Any remote ratio report marks remote video as available and insets the preview. The
         * ratio value itself is not stored.
         */
        override fun setRemoteVideoViewAspectRatio(aspectRatio: Float) {
            val currentCall = this@CallFragment.callController.currentCall ?: return

            currentCall.isRemoteVideoAvailable = true
            this@VideoViewsController.updateRemoteVideoLayout(true)
        }

        /**
         * Used on hold. The video area becomes INVISIBLE rather than GONE, and the controls stay
         * visible.
         */
        fun switchToVoiceViews() {
            if (!this.videoActive) return

            binding.audioButton.visibility = android.view.View.GONE
            binding.videoViews.visibility = android.view.View.INVISIBLE
            binding.voiceViews.visibility = android.view.View.VISIBLE

            this@VideoViewsController.showControlsNow()
        }

        /**
         * Starting state for a new view, set in onViewCreated before any video activation.
         */
        fun hideAllVideoViews() {
            binding.videoViews.visibility = android.view.View.GONE
            binding.localVideoView.visibility = android.view.View.GONE
            binding.remoteVideoView.visibility = android.view.View.GONE
        }

        fun isVideoActive(): Boolean {
            return this@VideoViewsController.videoActive
        }

        fun refreshVideoLayout() {
            if (!this.videoActive) return
            this@VideoViewsController.updatePaddingForOrientation()
            this@VideoViewsController.updateSystemUiForToolbar()
            val currentCall = this@CallFragment.callController.currentCall
            if (currentCall != null) {
                this@VideoViewsController.updateRemoteVideoLayout(currentCall.isRemoteVideoAvailable)
            }
        }

        /**
         * INVISIBLE keeps the preview's layout size, so showing it again needs no re-placement.
         */
        fun setLocalVideoHidden(hidden: Boolean) {
            if (!this@VideoViewsController.videoActive) return

            if (hidden) {
                binding.localVideoView.visibility = android.view.View.INVISIBLE
            }
            else {
                binding.localVideoView.visibility = android.view.View.VISIBLE
            }
        }

        fun restartControlsTimer() {
            if (!this@VideoViewsController.videoActive) return

            this@VideoViewsController.showControlsAutoHide()
        }

        fun showControlsIfVideo() {
            if (!this@VideoViewsController.videoActive) return

            this@VideoViewsController.showControlsNow()
        }

        /**
         * Tablets keep their system UI unchanged. On phones, portrait with the toolbar showing
         * drops immersive mode, while landscape or a hidden toolbar enables it.
         */
        private fun updateSystemUiForToolbar() {
            if (CallUtils.isTablet(this@CallFragment.context)) return

            val activity = this@CallFragment.activity
            if (activity == null) return

            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (this@CallFragment.activity == null || isDetached) return

                    val activity = this@CallFragment.activity
                    val isLandscape = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

                    if (!isLandscape && binding.toolbar.visibility == android.view.View.VISIBLE) {
                        this@VideoViewsController.disableImmersiveMode()
                        return
                    }
                    this@VideoViewsController.enableImmersiveMode()
                }
            })
        }

        /**
         * Landscape removes padding and window fitting so video runs under the system bars.
         * Portrait fits system windows again but leaves the current padding.
         */
        private fun updatePaddingForOrientation() {
            val activity = this@CallFragment.activity
            val isLandscape = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isLandscape) {
                binding.callViews.setPadding(0, 0, 0, 0)
                binding.callViews.setFitsSystemWindows(false)
            }
            else {
                binding.callViews.setFitsSystemWindows(true)
            }
        }

        /**
         * With remote video, the preview gets a third of the height (landscape) or width
         * (portrait), keeping localAspectRatio. Example: view 1080x1920 and ratio 1.5 give a
         * 360x240 preview, maxX=720, maxY=1680 with no banner, start x=720-90=630 and
         * y=1680-360=1320. Without remote video the preview fills the parent at 0,0.
         */
        private fun updateRemoteVideoLayout(hasRemoteVideo: Boolean) {
            val activity = this@CallFragment.activity
            if (activity == null) return

            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (this@CallFragment.activity == null || isDetached) return

                    Logger.debug(logTag, "[surfaces] hasRemoteVideo $hasRemoteVideo width: ${this@VideoViewsController.viewWidth} height: ${this@VideoViewsController.viewHeight}")
                    // Only a visible preview is placed, so a hidden or stopped preview keeps its
                    // old layout.
                    if (this@CallFragment.view == null || binding.localVideoView.visibility != android.view.View.VISIBLE) return

                    val viewHeight = this@VideoViewsController.viewHeight
                    val viewWidth = this@VideoViewsController.viewWidth
                    if (viewHeight == -1 || viewWidth == -1) return

                    if (hasRemoteVideo) {
                        val isLandscape = viewHeight <= viewWidth
                        val layoutParams = binding.localVideoView.layoutParams

                        if (isLandscape) {
                            layoutParams.height = viewHeight / 3
                            layoutParams.width = (layoutParams.height * this@VideoViewsController.localAspectRatio).toInt()
                            binding.localVideoView.setLayoutParams(layoutParams)
                        } else {
                            layoutParams.width = viewWidth / 3
                            layoutParams.height =
                                (layoutParams.width / this@VideoViewsController.localAspectRatio).toInt()
                            binding.localVideoView.setLayoutParams(layoutParams)
                        }

                        Logger.debug(logTag, "[surfaces] setViewsPosition width: ${layoutParams.width} height: ${layoutParams.height} isLandscape $isLandscape")

                        val backgroundCallHeight = if (binding.backgroundCallView.visibility == android.view.View.VISIBLE) {
                          binding.backgroundCallView.height
                        } else {
                          0
                        }

                        val maxX = viewWidth - layoutParams.width
                        // The banner height is subtracted twice from the vertical drag range when
                        // the banner is showing.
                        val maxY = viewHeight - layoutParams.height - (backgroundCallHeight * 2)

                        this@VideoViewsController.dragListener.setBounds(0, maxX, 0, maxY)
                        binding.localVideoView.setX((maxX - layoutParams.width * 0.25).toFloat())
                        binding.localVideoView.setY((maxY - layoutParams.height * 1.5).toFloat())
                        binding.localVideoView.invalidate()
                    } else {
                        binding.localVideoView.setLayoutParams(RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
                        binding.localVideoView.setX(0.0f)
                        binding.localVideoView.setY(0.0f)
                        binding.localVideoView.invalidate()
                    }

                    binding.videoViews.requestLayout()

                    // Each call starts a new thread that waits 200 ms, checks the fragment is
                    // still attached, and then hands both views to sipCallManager. Any exception
                    // is only logged.
                    val renderThread = Thread {
                        Thread.sleep(200L)
                        try {
                            if (this@CallFragment.activity == null || isDetached) return@Thread
                            sipCallManager.setVideoViews(
                                    binding.localVideoView,
                                    binding.remoteVideoView,
                                      object: android.view.View.OnClickListener {
                                    override fun onClick(p0: android.view.View?) {
                                        this@VideoViewsController.showControlsAutoHide()
                                    }
                                })
                        } catch (e: Exception) {
                            Logger.error(logTag, "", e)
                        }
                    }
                    renderThread.start()
                }
            })
        }

        /**
         * Moves the view by raw pointer deltas. Each axis moves only if the new position lies
         * strictly inside (min, max), so at an edge that axis stops instead of clamping. Example:
         * min 0, max 720, x 710 and delta +15 give 725, so x stays at 710.
         */
        inner class VideoDragListener: View.OnTouchListener {

            private var minX: Int = 0
            private var minY: Int = 0
            private var maxX: Int = 0
            private var maxY: Int = 0
            private var lastRawX: Float = 0f
            private var lastRawY: Float = 0f
            /**
             * The value -1 means no pointer is being tracked.
             */
            private var activePointerId: Int = -1

            fun setBounds(rawMinX: Int, rawMaxX: Int, rawMinY: Int, rawMaxY: Int) {
                this@VideoDragListener.minX = rawMinX
                this@VideoDragListener.maxX = rawMaxX
                this@VideoDragListener.minY = rawMinY
                this@VideoDragListener.maxY = rawMaxY
            }

            override fun onTouch(view: View, motionEvent: android.view.MotionEvent): Boolean {
                when (motionEvent.actionMasked) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        this@VideoDragListener.lastRawX = motionEvent.rawX
                        this@VideoDragListener.lastRawY = motionEvent.rawY
                        this@VideoDragListener.activePointerId = motionEvent.getPointerId(0)
                    }
                    android.view.MotionEvent.ACTION_MOVE -> {
                        // Stops parents from taking over the gesture while a drag is in progress.
                        view.parent.requestDisallowInterceptTouchEvent(true)

                        val rawX = motionEvent.rawX
                        val rawY = motionEvent.rawY
                        val deltaX = rawX - this@VideoDragListener.lastRawX
                        val deltaY = rawY - this@VideoDragListener.lastRawY
                        val newX = view.x + deltaX
                        val newY = view.y + deltaY

                        if (newX > this@VideoDragListener.minX && newX < this@VideoDragListener.maxX) {
                            view.setX(view.x + deltaX)
                        }
                        if (newY > this@VideoDragListener.minY && newY < this@VideoDragListener.maxY) {
                            view.setY(view.y + deltaY)
                        }

                        view.invalidate()
                        this@VideoDragListener.lastRawX = rawX
                        this@VideoDragListener.lastRawY = rawY
                    }
                    android.view.MotionEvent.ACTION_UP -> {
                        view.parent.requestDisallowInterceptTouchEvent(false)
                        this@VideoDragListener.activePointerId = -1
                        // Every release, including the end of a drag, triggers the view's click
                        // listener.
                        view.performClick()
                    }
                    android.view.MotionEvent.ACTION_CANCEL -> {
                        view.parent.requestDisallowInterceptTouchEvent(false)
                        this@VideoDragListener.activePointerId = -1
                    }
                    // If the tracked pointer lifts, tracking moves to the other pointer index and
                    // the last position is reset from the event's raw coordinates.
                    android.view.MotionEvent.ACTION_POINTER_UP -> {
                        val activeIndex = motionEvent.actionIndex

                        if (motionEvent.getPointerId(activeIndex) == this@VideoDragListener.activePointerId) {
                            val newIndex = if (activeIndex == 0) 1 else 0

                            this@VideoDragListener.lastRawX = motionEvent.rawX
                            this@VideoDragListener.lastRawY = motionEvent.rawY
                            this@VideoDragListener.activePointerId = motionEvent.getPointerId(newIndex)
                        }
                    }
                }

                // Consuming every event keeps the view receiving the MOVE and UP events of the
                // gesture.
                return true
            }
        }
    }
}
