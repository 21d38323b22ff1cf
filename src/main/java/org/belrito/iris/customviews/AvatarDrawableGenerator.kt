/*
 * Builds avatar drawables for image views: a styled resource image, a letter image, or, for a user
 * id, a background load of presence and a cached avatar bitmap. Each suspend loader only picks an
 * id and an initials string and hands them to loadImage. loadImage cancels the view's previous
 * load, launches the new one on the IO dispatcher and records its job in the weak per-view map.
 * The launched job draws on the Main dispatcher, using the bitmap when present and the initials
 * otherwise.
 */
package org.belrito.iris.customviews

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.belrito.android.umslibrary.model.PresenceBean
import com.swisscom.businesstelephony.android.R
import app.xsi.contacts.ContactInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.cache.AvatarCache
import app.actions.CallCapabilityManager
import app.actions.PresenceManager2
import app.chat.listener.ScfModuleManager
import org.belrito.iris.datamodel.db.Contact2
import org.belrito.iris.util.DynamicBrandingUtil
import org.belrito.iris.util.IrisUtils

/**
 * 定义一个处理Contact的头像生成器。
 */
class AvatarDrawableGenerator(private val mContext: Context) {

    /** The load still running for each view, cancelled when the view is given another avatar. */
    private val jobs = java.util.WeakHashMap<ImageView, Job>()

    /**
     * Runs synchronously: the resource is wrapped in a styled drawable, shown on the view when one
     * is given, and returned.
     */
    fun loadResourceDrawable(
        view: ImageView?,
        resId: Int,
        style: Int
    ): Drawable {
        val dr = ContextCompat.getDrawable(mContext, resId)
        val builder = ScfTextAvatarDrawable.builder()
        builder.setStyle(style)
        builder.setDrawable(dr)
        val bitmapDrawable = builder.build()
        view?.setImageDrawable(bitmapDrawable)
        return bitmapDrawable
    }


    /**
     * 加载Contact头像信息。
     */
    suspend fun loadContactAvatar(
        user: ContactInfo?,
        view: ImageView?,
        style: Int
    ): Drawable? {
        // Get initials
        val initials = IrisUtils.getInitials(user)

        // A null user returns null without calling loadImage, so the view keeps its current avatar
        // and any pending load for it is not cancelled.
        return user?.let {
            loadImage(it.userId, view, initials, style)
        }
    }


    /**
     * 按名称加载头像。
     */
    suspend fun loadAvatarByName(
        name: String?,
        view: ImageView?,
        user: ContactInfo?,
        style: Int
    ): Drawable? {
        return loadImage(
            name,
            view,
            IrisUtils.getInitials(user),
            style
        )
    }

    internal suspend fun loadImage(
        userId: String?,
        view: ImageView?,
        initials: String?,
        style: Int
    ): Drawable? {
        var loadedAvatar: Drawable? = null
        // The previous job is taken out of the map and cancelled before anything is drawn, so at
        // most one load per view is tracked; a null view skips this, and its load can't be
        // cancelled later.
        view?.let { synchronized(jobs) { jobs.remove(it) }?.cancel() }
        // A null or empty id draws the initials at once on the caller's thread, with no presence.
        if (userId == null || userId.isEmpty()) {
            setAvatarDrawable(loadedAvatar, null, style, view, initials)
        } else {
            // The lookups run on IO in a scope not tied to the caller; a later load for the same
            // view cancels this one. The view update switches to Main because Android views may
            // only be touched on the UI thread.
            val job = CoroutineScope(Dispatchers.IO).launch {
                var presenceBean: PresenceBean? = PresenceManager2.getInstance().getCachedPresence(userId)
                // When SCF presence is active, its value replaces the cached one, even if it is
                // null.
                if (IrisUtils.isScfPresenceActive()) {
                    presenceBean = ScfModuleManager.getInstance().getPresenceBean(userId)
                }

                // With presence disabled, the avatar is drawn from an offline copy rather than the
                // looked-up presence.
                val finalPresenceBean = when {
                    !CallCapabilityManager.getInstance().isPresenceEnabled(mContext) -> {
                        IrisUtils.copyOfflinePresence(presenceBean)
                    }
                    else -> {
                        presenceBean
                    }
                }

                // If the cache instance is null, !! throws inside the launched job rather than in
                // the caller, and the view is not updated.
                loadedAvatar = AvatarCache.getInstance(mContext.applicationContext)!!.getAvatar(userId)
                withContext(Dispatchers.Main) {
                    setAvatarDrawable(loadedAvatar, finalPresenceBean, style, view, initials)
                }
            }
            // The entry is not removed when the job finishes; it stays until a later load for the
            // view replaces it or the view is garbage-collected, since the map holds views weakly.
            view?.let { synchronized(jobs) { jobs[it] = job } }
        }
        // The function returns right after launching, without waiting for the job.
        return loadedAvatar
    }

    suspend fun loadAvatarFromNames(
        userId: String?,
        view: ImageView?,
        firstName: String?,
        lastName: String?,
        style: Int
    ): Drawable? {
        return loadImage(
            userId,
            view,
            IrisUtils.getFullInitials(firstName, lastName),
            style
        )
    }

    /**
     * Here the text drawn when no bitmap is found comes from getEntityContactName.
     */
    suspend fun loadAvatarForDataModel(
        userId: String?,
        view: ImageView?,
        user: Contact2?,
        style: Int
    ): Drawable? {
        return loadImage(
            userId,
            view,
            IrisUtils.getEntityContactName(user),
            style
        )
    }


    /**
     * 使用用户ID 和 '姓名'关键字来显示相关的头像信息。
     */
    suspend fun loadAvatarByKey(
        userId: String?,
        view: ImageView?,
        key: String?,
        style: Int
    ): Drawable? {
        return loadImage(userId, view, IrisUtils.getInitialsSafe(key), style)
    }

    /**
     * 通过字符串来合成头像
     */
    fun createLetterDrawable(
        displayLetter: String,
        style: Int
    ): Drawable {
        // Always a letter image with no presence, built from the same dimension and branded
        // background color as the fallback in setAvatarDrawable.
        val builder = ScfTextAvatarDrawable.textBuilder(mContext.resources.getDimensionPixelSize(R.dimen.RestrictiveLabelStyle))
        builder.setPresence(null)
        builder.setStyle(style)

        return builder.buildText(
            displayLetter,
            DynamicBrandingUtil.getBrandedColor(
                IrisUtils.getAppContext(),
                R.color.AvatarBackground
            )
        )

    }


    suspend fun loadAvatarDirect(
        contactId: String?,
        view: ImageView?,
        initials: String?,
        style: Int
    ): Drawable? {
        return loadImage(
            contactId,
            view,
            initials,
            style
        )
    }

    /**
     * Unlike loadContactAvatar, this loads by contactId rather than userId, and the user must not
     * be null.
     */
    suspend fun loadContactAvatarDirect(
        user: ContactInfo,
        view: ImageView?,
        style: Int
    ): Drawable? {
        val initials = IrisUtils.getInitials(user)

        return loadImage(
            user.contactId,
            view,
            initials,
            style
        )
    }

    private fun setAvatarDrawable(
        loadedAvatar: Drawable?,
        presenceBean: PresenceBean?,
        style: Int,
        view: ImageView?,
        initials: String?
    ) {
        // A non-null drawable that is not a BitmapDrawable makes the cast throw
        // ClassCastException; a BitmapDrawable without a bitmap falls back to initials.
        val avatarDrawable = if (loadedAvatar != null && (loadedAvatar as BitmapDrawable).bitmap != null) {
                // loadedAvatar是一个带位图的BitmapDrawable
            val builder = ScfTextAvatarDrawable.bitmapBuilder(loadedAvatar)
            builder.setPresence(presenceBean)
            builder.setStyle(style)
            builder.build()
        } else {
                // no avatar loaded, create a letter avatar
            val builder = ScfTextAvatarDrawable.textBuilder(mContext.resources.getDimensionPixelSize(R.dimen.RestrictiveLabelStyle))
            builder.setPresence(presenceBean)
            builder.setStyle(style)
            builder.buildText(
                initials,
                DynamicBrandingUtil.getBrandedColor(IrisUtils.getAppContext(), R.color.AvatarBackground)
            )
        }

        view?.setImageDrawable(avatarDrawable)
    }

    /**
     * The style numbers 0 to 6 stay private; callers read them through the getters and pass them
     * to the builders' setStyle.
     */
    companion object {

        private const val STYLE_DEFAULT = 0
        private const val STYLE_BORDERED = 1
        private const val STYLE_ROUND = 2
        private const val STYLE_SQUARE = 3
        private const val STYLE_INITIALS = 4
        private const val STYLE_STATUS = 5
        private const val STYLE_PLACEHOLDER = 6

        val stylePlaceholder: Int
            get() = STYLE_PLACEHOLDER

        val styleSquare: Int
            get() = STYLE_SQUARE

        val styleInitials: Int
            get() = STYLE_INITIALS

        val styleRound: Int
            get() = STYLE_ROUND

        val styleDefault: Int
            get() = STYLE_DEFAULT

        val styleStatus: Int
            get() = STYLE_STATUS

        val styleBordered: Int
            get() = STYLE_BORDERED
    }
}
