/*
 * Wraps one inflated layout and exposes its views as typed final fields, so callers reach them
 * without their own lookups. inflate builds the tree from LayoutIds.layoutPrimary, optionally adds
 * it to a parent, and hands the root to bind. bind looks up each required view by id beneath that
 * root in a fixed order, stops at the first one absent, and only when all are found calls the
 * private constructor, which stores them. getRoot returns the bound root view itself, which is
 * also the bodyLayout field. A missing view ends in a NullPointerException whose message names
 * that view's resource entry.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import app.res.ids.LayoutIds;
import com.swisscom.businesstelephony.android.R;

/**
 * View binding for the primary layout.
 */
public final class ContentLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Each public view field is final and set once in the constructor, so it keeps the view found
     * at bind time even if that view is later removed from or replaced in the tree; the binding
     * also holds strong references that keep every bound view reachable for as long as the binding
     * is.
     */
    @NonNull
    public final AppCompatImageButton backButton;
    @NonNull
    public final LinearLayout headerLayout;
    /**
     * Typed as ImageView, so the layout may supply any ImageView subclass; only ImageView members
     * are reachable through this field without a further cast.
     */
    @NonNull
    public final ImageView iconImage;
    /**
     * Any TextView subclass fits this type, Button and EditText included, so a different widget
     * carrying this id binds without complaint.
     */
    @NonNull
    public final TextView titleText;
    /**
     * A RelativeLayout like infoPanel, panelLayout and summaryPanel; because they share a type,
     * ids swapped among them in the layout still bind, each field then holding another panel.
     */
    @NonNull
    public final RelativeLayout infoLayout;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final LinearLayout actionLayout;
    /**
     * Found by id, unlike bodyLayout, which is the cast root; rootContent is a further
     * ConstraintLayout found by its own id.
     */
    @NonNull
    public final ConstraintLayout contentLayout;
    /**
     * Same object as the private rootLayout, because bind passes its cast root view into both
     * constructor slots.
     */
    @NonNull
    public final ConstraintLayout bodyLayout;
    /**
     * Must be an AppCompatButton or subclass; a plain platform Button in that slot makes the
     * implicit cast in bind throw ClassCastException.
     */
    @NonNull
    public final AppCompatButton primaryButton;
    /**
     * Found by id alone, like every field here, so the view may move anywhere in the layout's tree
     * without changes to this class as long as its id and type stay.
     */
    @NonNull
    public final TextView detailText;
    @NonNull
    public final TextView valueText;
    @NonNull
    public final TextView footerText;
    @NonNull
    public final AppCompatImageButton closeButton;
    @NonNull
    public final TextView captionText;
    @NonNull
    public final AppCompatImageButton shareButton;
    @NonNull
    public final ImageView avatarImage;
    @NonNull
    public final RelativeLayout panelLayout;
    @NonNull
    public final TextView nameText;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final AppCompatImageButton moreButton;
    /**
     * A ScrollView accepts at most one direct child, so views added at runtime belong inside that
     * child rather than directly in this view.
     */
    @NonNull
    public final ScrollView scrollContainer;
    @NonNull
    public final LinearLayout listLayout;
    @NonNull
    public final TextView countText;
    @NonNull
    public final AppCompatImageButton menuButton;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView typeText;
    @NonNull
    public final TextView codeText;
    @NonNull
    public final TextView priceText;
    @NonNull
    public final TextView rateText;
    @NonNull
    public final TextView noteText;
    @NonNull
    public final LinearLayout rowLayout;
    @NonNull
    public final ImageView thumbImage;
    @NonNull
    public final TextView sizeText;
    @NonNull
    public final ImageView badgeImage;
    @NonNull
    public final RelativeLayout infoPanel;
    @NonNull
    public final TextView hintText;
    @NonNull
    public final TextView lineText;
    @NonNull
    public final TextView weightText;
    @NonNull
    public final TextView heightText;
    @NonNull
    public final TextView widthText;
    /**
     * The androidx.appcompat Toolbar, not android.widget.Toolbar; the layout must declare the
     * androidx class or bind fails with ClassCastException at this lookup.
     */
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TextView labelText;
    @NonNull
    public final TextView colorText;
    @NonNull
    public final ImageView logoImage;
    @NonNull
    public final TextView brandText;
    @NonNull
    public final RelativeLayout summaryPanel;
    @NonNull
    public final LinearLayout itemsLayout;
    /**
     * Last lookup in bind's order, so it is reported missing only when every other required view
     * is present.
     */
    @NonNull
    public final ConstraintLayout rootContent;

    // spareText is required to be present but is not kept in a field
    private ContentLayoutBinding(
        @NonNull ConstraintLayout rootLayout,
        @NonNull AppCompatImageButton backButton,
        @NonNull LinearLayout headerLayout,
        @NonNull ImageView iconImage,
        @NonNull TextView titleText,
        @NonNull RelativeLayout infoLayout,
        @NonNull TextView subtitleText,
        @NonNull LinearLayout actionLayout,
        @NonNull ConstraintLayout contentLayout,
        @NonNull ConstraintLayout bodyLayout,
        @NonNull AppCompatButton primaryButton,
        @NonNull TextView detailText,
        @NonNull TextView valueText,
        @NonNull TextView footerText,
        @NonNull AppCompatImageButton closeButton,
        @NonNull TextView captionText,
        @NonNull AppCompatImageButton shareButton,
        @NonNull ImageView avatarImage,
        @NonNull RelativeLayout panelLayout,
        @NonNull TextView nameText,
        @NonNull TextView dateText,
        @NonNull AppCompatImageButton moreButton,
        @NonNull ScrollView scrollContainer,
        @NonNull LinearLayout listLayout,
        @NonNull TextView countText,
        @NonNull AppCompatImageButton menuButton,
        @NonNull TextView statusText,
        @NonNull TextView typeText,
        @NonNull TextView codeText,
        @NonNull TextView priceText,
        @NonNull TextView rateText,
        @NonNull TextView noteText,
        @NonNull LinearLayout rowLayout,
        @NonNull ImageView thumbImage,
        @NonNull TextView sizeText,
        @NonNull ImageView badgeImage,
        @NonNull RelativeLayout infoPanel,
        @NonNull TextView hintText,
        @NonNull TextView lineText,
        @NonNull TextView weightText,
        @NonNull TextView heightText,
        @NonNull TextView widthText,
        @NonNull TextView spareText,
        @NonNull Toolbar toolbar,
        @NonNull TextView labelText,
        @NonNull TextView colorText,
        @NonNull ImageView logoImage,
        @NonNull TextView brandText,
        @NonNull RelativeLayout summaryPanel,
        @NonNull LinearLayout itemsLayout,
        @NonNull ConstraintLayout rootContent
    ) {
        // bind passes its cast root into this slot and the bodyLayout slot alike, so rootLayout
        // and bodyLayout end up as one object.
        this.rootLayout = rootLayout;
        this.backButton = backButton;
        this.headerLayout = headerLayout;
        this.iconImage = iconImage;
        this.titleText = titleText;
        this.infoLayout = infoLayout;
        this.subtitleText = subtitleText;
        this.actionLayout = actionLayout;
        this.contentLayout = contentLayout;
        this.bodyLayout = bodyLayout;
        this.primaryButton = primaryButton;
        this.detailText = detailText;
        this.valueText = valueText;
        this.footerText = footerText;
        this.closeButton = closeButton;
        this.captionText = captionText;
        this.shareButton = shareButton;
        this.avatarImage = avatarImage;
        this.panelLayout = panelLayout;
        this.nameText = nameText;
        this.dateText = dateText;
        this.moreButton = moreButton;
        this.scrollContainer = scrollContainer;
        this.listLayout = listLayout;
        this.countText = countText;
        this.menuButton = menuButton;
        this.statusText = statusText;
        this.typeText = typeText;
        this.codeText = codeText;
        this.priceText = priceText;
        this.rateText = rateText;
        this.noteText = noteText;
        this.rowLayout = rowLayout;
        this.thumbImage = thumbImage;
        this.sizeText = sizeText;
        this.badgeImage = badgeImage;
        this.infoPanel = infoPanel;
        this.hintText = hintText;
        this.lineText = lineText;
        this.weightText = weightText;
        this.heightText = heightText;
        this.widthText = widthText;
        // toolbar follows widthText here because the spareText parameter between them has no
        // field; a new field has to match its position both in the parameter list and in bind's
        // argument list.
        this.toolbar = toolbar;
        this.labelText = labelText;
        this.colorText = colorText;
        this.logoImage = logoImage;
        this.brandText = brandText;
        this.summaryPanel = summaryPanel;
        this.itemsLayout = itemsLayout;
        // No checks run here; correctness rests on bind, the only caller, having verified each
        // looked-up view before calling.
        this.rootContent = rootContent;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the view handed to bind; after inflate this is the new layout root whether or
        // not it was added to a parent, never the parent itself.
        return rootLayout;
    }

    /**
     * Builds the layout and binds it in one call; when attachToParent is true, parent must be
     * non-null, or the addView call throws NullPointerException before any view is bound.
     */
    @NonNull
    public static ContentLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here: a non-null parent still supplies LayoutParams for the
        // root, and inflate then returns the layout's own root, which bind needs, rather than the
        // parent that an attaching inflate would return.
        View root = inflater.inflate(LayoutIds.layoutPrimary, parent, false);
        // Only this flag decides attachment; with false, a non-null parent serves for layout
        // parameters alone and the root stays detached.
        if (attachToParent) {
            // Adding the view before bind means that if a required view is missing, the exception
            // leaves the root already inside parent.
            parent.addView(root);
        }
        // Returns bind's result directly; its ClassCastException or NullPointerException
        // propagates unchanged to the caller.
        return bind(root);
    }

    /**
     * For a tree inflated elsewhere: rootView must itself be a ConstraintLayout and must contain,
     * on itself or below it, every id looked up here, each with a compatible type.
     */
    @NonNull
    public static ContentLayoutBinding bind(@NonNull View rootView) {
        // id always holds the id of the lookup in progress; when a lookup yields null, control
        // drops out of every remaining level to the error path with id still set, so the message
        // names the first missing view in this order.
        int id = R.id.backButton;
        // findViewById searches rootView and all its descendants and returns null when nothing
        // matches; its generic result is cast to the declared local type, so a view of another
        // class throws ClassCastException here rather than reaching the error path.
        AppCompatImageButton backButton = rootView.findViewById(id);
        if (backButton != null) {
            // Each level runs only once the one above found its view, so lookups after a missing
            // view never execute.
            id = R.id.headerLayout;
            LinearLayout headerLayout = rootView.findViewById(id);
            if (headerLayout != null) {
                id = R.id.iconImage;
                // Accepts AppCompatImageView or any other ImageView subclass the layout uses.
                ImageView iconImage = rootView.findViewById(id);
                if (iconImage != null) {
                    id = R.id.titleText;
                    // Like every TextView lookup here, any TextView subclass passes, so the type
                    // check does not confirm which kind of widget it is.
                    TextView titleText = rootView.findViewById(id);
                    if (titleText != null) {
                        id = R.id.infoLayout;
                        // Example: a layout lacking both infoLayout and subtitleText reports
                        // infoLayout, because the subtitleText lookup is never reached.
                        RelativeLayout infoLayout = rootView.findViewById(id);
                        if (infoLayout != null) {
                            id = R.id.subtitleText;
                            // Lookups run in this fixed sequence, which need not match the order
                            // the views appear in the layout.
                            TextView subtitleText = rootView.findViewById(id);
                            if (subtitleText != null) {
                                id = R.id.actionLayout;
                                // Every failure shares the single exit at the end of the method;
                                // no level has its own else branch.
                                LinearLayout actionLayout = rootView.findViewById(id);
                                if (actionLayout != null) {
                                    id = R.id.contentLayout;
                                    // findViewById checks the root's own id before its children,
                                    // so a root carrying this id would be returned here; otherwise
                                    // the match comes from a descendant.
                                    ConstraintLayout contentLayout = rootView.findViewById(id);
                                    if (contentLayout != null) {
                                        // The root is cast instead of searched for; a root that is
                                        // not a ConstraintLayout throws ClassCastException here,
                                        // but only after the eight lookups above succeed, so a
                                        // wrong root also missing backButton reports backButton
                                        // instead.
                                        ConstraintLayout bodyLayout = (ConstraintLayout) rootView;
                                        id = R.id.primaryButton;
                                        // AppCompatButton cast: a platform Button found under this
                                        // id throws ClassCastException rather than producing the
                                        // missing-view message.
                                        AppCompatButton primaryButton = rootView.findViewById(id);
                                        if (primaryButton != null) {
                                            id = R.id.detailText;
                                            // Found views live only in locals until construction,
                                            // so a lookup failing further down stores nothing and
                                            // leaves no partly filled binding.
                                            TextView detailText = rootView.findViewById(id);
                                            if (detailText != null) {
                                                id = R.id.valueText;
                                                TextView valueText = rootView.findViewById(id);
                                                if (valueText != null) {
                                                    id = R.id.footerText;
                                                    TextView footerText = rootView.findViewById(id);
                                                    if (footerText != null) {
                                                        id = R.id.closeButton;
                                                        // An ImageButton tag becomes an AppCompatImageButton
                                                        // only when inflated through AppCompat's view
                                                        // inflater; a plain inflater leaves an ImageButton,
                                                        // which fails this cast.
                                                        AppCompatImageButton closeButton = rootView.findViewById(id);
                                                        if (closeButton != null) {
                                                            id = R.id.captionText;
                                                            TextView captionText = rootView.findViewById(id);
                                                            if (captionText != null) {
                                                                id = R.id.shareButton;
                                                                AppCompatImageButton shareButton = rootView.findViewById(id);
                                                                if (shareButton != null) {
                                                                    id = R.id.avatarImage;
                                                                    // Each lookup walks the tree again from rootView, so
                                                                    // the cost of bind grows with both the number of ids
                                                                    // and the size of the tree.
                                                                    ImageView avatarImage = rootView.findViewById(id);
                                                                    if (avatarImage != null) {
                                                                        id = R.id.panelLayout;
                                                                        RelativeLayout panelLayout = rootView.findViewById(id);
                                                                        if (panelLayout != null) {
                                                                            id = R.id.nameText;
                                                                            TextView nameText = rootView.findViewById(id);
                                                                            if (nameText != null) {
                                                                                id = R.id.dateText;
                                                                                // Example: with dateText absent, id equals
                                                                                // R.id.dateText when this lookup returns null, every
                                                                                // later if is skipped, and the thrown message ends
                                                                                // in dateText's resource entry name.
                                                                                TextView dateText = rootView.findViewById(id);
                                                                                if (dateText != null) {
                                                                                    id = R.id.moreButton;
                                                                                    // Another AppCompatImageButton lookup, under the
                                                                                    // same cast rule as closeButton.
                                                                                    AppCompatImageButton moreButton = rootView.findViewById(id);
                                                                                    if (moreButton != null) {
                                                                                        id = R.id.scrollContainer;
                                                                                        // Nesting does not affect the lookups that follow:
                                                                                        // views inside the ScrollView are still found, since
                                                                                        // findViewById walks the whole subtree of rootView.
                                                                                        ScrollView scrollContainer = rootView.findViewById(id);
                                                                                        if (scrollContainer != null) {
                                                                                            id = R.id.listLayout;
                                                                                            LinearLayout listLayout = rootView.findViewById(id);
                                                                                            if (listLayout != null) {
                                                                                                id = R.id.countText;
                                                                                                TextView countText = rootView.findViewById(id);
                                                                                                if (countText != null) {
                                                                                                    id = R.id.menuButton;
                                                                                                    AppCompatImageButton menuButton = rootView.findViewById(id);
                                                                                                    if (menuButton != null) {
                                                                                                        id = R.id.statusText;
                                                                                                        TextView statusText = rootView.findViewById(id);
                                                                                                        if (statusText != null) {
                                                                                                            id = R.id.typeText;
                                                                                                            TextView typeText = rootView.findViewById(id);
                                                                                                            if (typeText != null) {
                                                                                                                id = R.id.codeText;
                                                                                                                TextView codeText = rootView.findViewById(id);
                                                                                                                if (codeText != null) {
                                                                                                                    id = R.id.priceText;
                                                                                                                    TextView priceText = rootView.findViewById(id);
                                                                                                                    if (priceText != null) {
                                                                                                                        id = R.id.rateText;
                                                                                                                        TextView rateText = rootView.findViewById(id);
                                                                                                                        if (rateText != null) {
                                                                                                                            id = R.id.noteText;
                                                                                                                            TextView noteText = rootView.findViewById(id);
                                                                                                                            if (noteText != null) {
                                                                                                                                id = R.id.rowLayout;
                                                                                                                                // If several views share this id, the first one the
                                                                                                                                // depth-first search reaches is returned and the
                                                                                                                                // rest stay unbound.
                                                                                                                                LinearLayout rowLayout = rootView.findViewById(id);
                                                                                                                                if (rowLayout != null) {
                                                                                                                                    id = R.id.thumbImage;
                                                                                                                                    ImageView thumbImage = rootView.findViewById(id);
                                                                                                                                    if (thumbImage != null) {
                                                                                                                                        id = R.id.sizeText;
                                                                                                                                        TextView sizeText = rootView.findViewById(id);
                                                                                                                                        if (sizeText != null) {
                                                                                                                                            id = R.id.badgeImage;
                                                                                                                                            ImageView badgeImage = rootView.findViewById(id);
                                                                                                                                            if (badgeImage != null) {
                                                                                                                                                id = R.id.infoPanel;
                                                                                                                                                // A different id from infoLayout although both are
                                                                                                                                                // RelativeLayouts; the type check alone cannot tell
                                                                                                                                                // them apart.
                                                                                                                                                RelativeLayout infoPanel = rootView.findViewById(id);
                                                                                                                                                if (infoPanel != null) {
                                                                                                                                                    id = R.id.hintText;
                                                                                                                                                    TextView hintText = rootView.findViewById(id);
                                                                                                                                                    if (hintText != null) {
                                                                                                                                                        id = R.id.lineText;
                                                                                                                                                        TextView lineText = rootView.findViewById(id);
                                                                                                                                                        if (lineText != null) {
                                                                                                                                                            id = R.id.weightText;
                                                                                                                                                            TextView weightText = rootView.findViewById(id);
                                                                                                                                                            if (weightText != null) {
                                                                                                                                                                id = R.id.heightText;
                                                                                                                                                                // The three size-named TextViews are separate
                                                                                                                                                                // lookups; a layout missing heightText but not
                                                                                                                                                                // weightText reports heightText.
                                                                                                                                                                TextView heightText = rootView.findViewById(id);
                                                                                                                                                                if (heightText != null) {
                                                                                                                                                                    id = R.id.widthText;
                                                                                                                                                                    TextView widthText = rootView.findViewById(id);
                                                                                                                                                                    if (widthText != null) {
                                                                                                                                                                        id = R.id.spareText;
                                                                                                                                                                        // spareText sits between widthText and toolbar in
                                                                                                                                                                        // the order, so a layout missing both widthText and
                                                                                                                                                                        // spareText reports widthText.
                                                                                                                                                                        TextView spareText = rootView.findViewById(id);
                                                                                                                                                                        if (spareText != null) {
                                                                                                                                                                            id = R.id.toolbar;
                                                                                                                                                                            // Cast to androidx.appcompat.widget.Toolbar; a
                                                                                                                                                                            // layout declaring android.widget.Toolbar under this
                                                                                                                                                                            // id throws ClassCastException here.
                                                                                                                                                                            Toolbar toolbar = rootView.findViewById(id);
                                                                                                                                                                            if (toolbar != null) {
                                                                                                                                                                                id = R.id.labelText;
                                                                                                                                                                                TextView labelText = rootView.findViewById(id);
                                                                                                                                                                                if (labelText != null) {
                                                                                                                                                                                    id = R.id.colorText;
                                                                                                                                                                                    TextView colorText = rootView.findViewById(id);
                                                                                                                                                                                    if (colorText != null) {
                                                                                                                                                                                        id = R.id.logoImage;
                                                                                                                                                                                        ImageView logoImage = rootView.findViewById(id);
                                                                                                                                                                                        if (logoImage != null) {
                                                                                                                                                                                            id = R.id.brandText;
                                                                                                                                                                                            TextView brandText = rootView.findViewById(id);
                                                                                                                                                                                            if (brandText != null) {
                                                                                                                                                                                                id = R.id.summaryPanel;
                                                                                                                                                                                                RelativeLayout summaryPanel = rootView.findViewById(id);
                                                                                                                                                                                                if (summaryPanel != null) {
                                                                                                                                                                                                    id = R.id.itemsLayout;
                                                                                                                                                                                                    LinearLayout itemsLayout = rootView.findViewById(id);
                                                                                                                                                                                                    if (itemsLayout != null) {
                                                                                                                                                                                                        id = R.id.rootContent;
                                                                                                                                                                                                        // Last required view; when it is present every
                                                                                                                                                                                                        // earlier lookup has succeeded, so the next step
                                                                                                                                                                                                        // always constructs the binding.
                                                                                                                                                                                                        ConstraintLayout rootContent = rootView.findViewById(id);
                                                                                                                                                                                                        if (rootContent != null) {
                                                                                                                                                                                                            // Arguments are positional and many share a type, so
                                                                                                                                                                                                            // two TextViews swapped in this list would compile
                                                                                                                                                                                                            // and silently cross the fields; the list must
                                                                                                                                                                                                            // follow the constructor's parameter order, with
                                                                                                                                                                                                            // bodyLayout given twice, first for the root.
                                                                                                                                                                                                            return new ContentLayoutBinding(
                                                                                                                                                                                                                bodyLayout,
                                                                                                                                                                                                                backButton,
                                                                                                                                                                                                                headerLayout,
                                                                                                                                                                                                                iconImage,
                                                                                                                                                                                                                titleText,
                                                                                                                                                                                                                infoLayout,
                                                                                                                                                                                                                subtitleText,
                                                                                                                                                                                                                actionLayout,
                                                                                                                                                                                                                contentLayout,
                                                                                                                                                                                                                bodyLayout,
                                                                                                                                                                                                                primaryButton,
                                                                                                                                                                                                                detailText,
                                                                                                                                                                                                                valueText,
                                                                                                                                                                                                                footerText,
                                                                                                                                                                                                                closeButton,
                                                                                                                                                                                                                captionText,
                                                                                                                                                                                                                shareButton,
                                                                                                                                                                                                                avatarImage,
                                                                                                                                                                                                                panelLayout,
                                                                                                                                                                                                                nameText,
                                                                                                                                                                                                                dateText,
                                                                                                                                                                                                                moreButton,
                                                                                                                                                                                                                scrollContainer,
                                                                                                                                                                                                                listLayout,
                                                                                                                                                                                                                countText,
                                                                                                                                                                                                                menuButton,
                                                                                                                                                                                                                statusText,
                                                                                                                                                                                                                typeText,
                                                                                                                                                                                                                codeText,
                                                                                                                                                                                                                priceText,
                                                                                                                                                                                                                rateText,
                                                                                                                                                                                                                noteText,
                                                                                                                                                                                                                rowLayout,
                                                                                                                                                                                                                thumbImage,
                                                                                                                                                                                                                sizeText,
                                                                                                                                                                                                                badgeImage,
                                                                                                                                                                                                                infoPanel,
                                                                                                                                                                                                                hintText,
                                                                                                                                                                                                                lineText,
                                                                                                                                                                                                                weightText,
                                                                                                                                                                                                                heightText,
                                                                                                                                                                                                                widthText,
                                                                                                                                                                                                                spareText,
                                                                                                                                                                                                                toolbar,
                                                                                                                                                                                                                labelText,
                                                                                                                                                                                                                colorText,
                                                                                                                                                                                                                logoImage,
                                                                                                                                                                                                                brandText,
                                                                                                                                                                                                                summaryPanel,
                                                                                                                                                                                                                itemsLayout,
                                                                                                                                                                                                                rootContent
                                                                                                                                                                                                            );
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed null check, since success returns above; getResourceName
        // turns the numeric id into its package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure surfaces as an unchecked NullPointerException, so callers that catch by type
        // must catch that class.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
