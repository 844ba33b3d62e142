/*
 * A gallery page on a white background for attachments that have no image preview. On enter, the
 * file-type icon moves from the list row's icon size to the page icon's size. Link and cloud
 * attachments also get a cloud badge that moves across the whole transition rect. On exit, both
 * drawables move from their current bounds back toward the row. collectDrawables assigns
 * fileIconDrawable and linkBadgeDrawable, so it must run before the animators or applyBounds use
 * them.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.FileTypeResolver;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;

public class UnknownFileFragment extends BaseAttachPageFragment {

    private View unknownIconContainer;
    private View attachIconView;

    private Drawable fileIconDrawable;
    /**
     * Stays null unless the attachment is a link or a cloud attachment; every use checks for null.
     */
    private Drawable linkBadgeDrawable;

    @Override
    protected void bindViews(View parentView) {
        super.bindViews(parentView);
        unknownIconContainer = parentView.findViewById(R.id.unknown_file_icon_container);
        attachIconView = parentView.findViewById(R.id.attachment_attach_icon);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState, View parentView) {
        // The container is made visible before the base setup runs.
        setVisibilityAnimated(true, getUnknownFileContainer());
        super.setupContent(savedInstanceState, parentView);
    }

    @Override
    protected void beginEnterTransition() {
        super.beginEnterTransition();
        // The static content is hidden during the enter transition, so only the animated drawables
        // are visible.
        getUnknownFileContainer().setVisibility(View.INVISIBLE);
    }

    @Override
    protected List<Animator> createEnterAnimators(Rect startRect, Rect transitionRect) {
        List<Animator> enterAnimators = new ArrayList<>(super.createEnterAnimators(startRect, transitionRect));
        if (linkBadgeDrawable != null) {
            enterAnimators.add(createBoundsAnimator(linkBadgeDrawable, startRect, transitionRect, getAnimationDuration()));
        }
        // The icon grows from the row icon's square to the page icon's size, in the same duration
        // as the other enter animators.
        enterAnimators.add(createBoundsAnimator(fileIconDrawable, computeIconBounds(startRect), computeAttachIconBounds(transitionRect), getAnimationDuration()));
        return enterAnimators;
    }

    private Rect computeAttachIconBounds(Rect rect) {
        // The icon is centred horizontally using attachIconView's size. Example: a 300-wide rect
        // and a 100-wide view give a padding of 100, so the icon spans left+100 to right-100.
        // Unknown extensions are also pushed down by a margin dimension.
        int iconPadding = Math.round((rect.width() - attachIconView.getWidth()) / 2f);
        Rect iconRect = new Rect(rect.left + iconPadding, rect.top, rect.right - iconPadding,
                rect.top + attachIconView.getHeight());
        String extension = AttachmentHelper.getExtension(getAttach2());
        if (!FileTypeResolver.isKnownExtension(extension, getActivity())) {
            int extensionTop = getResources().getDimensionPixelSize(R.dimen.attach_gallery_icon_top_margin);
            iconRect.offset(0, extensionTop);
        }
        return iconRect;
    }

    private Rect computeIconBounds(Rect rect) {
        View content = getAttachContainer();
        View underlyingFileIcon = content.findViewById(R.id.attachment_icon);
        int iconHeight = underlyingFileIcon.getHeight();
        // The icon height is used as both width and height, giving a square that is centred
        // horizontally at the top. Example: a 200-wide rect and a 48-high icon give a padding of
        // 76, so the icon runs from left+76 to left+124.
        int iconPadding = Math.round((rect.width() - iconHeight) / 2f);
        return new Rect(rect.left + iconPadding, rect.top, rect.right - iconPadding, rect.top + iconHeight);
    }

    private FileType getFileType() {
        FileTypeResolver fileTypeResolver = new FileTypeResolver();
        String extension = AttachmentHelper.getExtension(getAttach2());
        // The resolver's result is cast to FileType, so it throws if the resolver returns any
        // other type.
        return (FileType) fileTypeResolver.resolveType(extension, getActivity());
    }

    @Override
    protected int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.attach_unknown_page;
    }

    @Override
    public int getMenuResId() {
        return R.menu.attachments_gallery_unknow;
    }

    @Override
    protected Rect getFittedBounds() {
        int[] attachCoordinates = new int[2];
        View backgroundParent = (View) getAnimatingView().getParent();
        backgroundParent.getLocationOnScreen(attachCoordinates);
        int[] iconCoordinates = new int[2];
        unknownIconContainer.getLocationInWindow(iconCoordinates);
        // The container's in-window position minus the parent's on-screen position puts the fitted
        // rect in the parent's coordinates.
        int top = iconCoordinates[1] - attachCoordinates[1];
        int left = iconCoordinates[0] - attachCoordinates[0];
        return new Rect(left, top, left + unknownIconContainer.getWidth(), top + unknownIconContainer.getHeight());
    }

    @Override
    protected Drawable getPreviewDrawable() {
        // The preview is the file type's background resource.
        return getResources().getDrawable(getFileType().getBackground());
    }

    @Override
    protected List<Drawable> collectDrawables() {
        List<Drawable> drawables = super.collectDrawables();
        fileIconDrawable = createFileIcon();
        drawables.add(fileIconDrawable);
        if (AttachmentHelper.isAttachLink(getAttach2()) || AttachmentHelper.isCloudAttach(getAttach2())) {
            linkBadgeDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_cloud, null);
            drawables.add(linkBadgeDrawable);
        }
        return drawables;
    }

    private Drawable createFileIcon() {
        int iconRes = getFileType().getRes();
        Drawable fileIconDrawable;
        // A resource id of 0 means there is no icon for the type. In that case, the row's
        // default-extension view is made visible and drawn into a bitmap instead;
        // Bitmap.createBitmap throws if that view has zero width or height.
        if (iconRes == 0) {
            View defaultExtensionView = getAttachContainer().findViewById(R.id.preview_default_extension);
            defaultExtensionView.setVisibility(View.VISIBLE);
            Bitmap textIconBitmap = Bitmap.createBitmap(defaultExtensionView.getWidth(),
                    defaultExtensionView.getHeight(), Bitmap.Config.ARGB_8888);
            defaultExtensionView.draw(new Canvas(textIconBitmap));
            fileIconDrawable = new BitmapDrawable(getResources(), textIconBitmap);
        }
        else {
            fileIconDrawable = VectorDrawableCompat.create(getResources(), iconRes, null);
        }
        return fileIconDrawable;
    }

    @Override
    @SuppressLint("NewApi")
    protected void applyClipBounds() {
        super.applyClipBounds();
        // The background and animating layouts are both clipped to the same rect.
        getBackgroundLayout().setClipBounds(getClipRect());
        getAnimatingLayout().setClipBounds(getClipRect());
    }

    @Override
    protected List<Animator> createExitAnimators(Rect fromBounds, Rect toBounds) {
        List<Animator> exitAnimators = new ArrayList<Animator>(super.createExitAnimators(fromBounds, toBounds));
        if (linkBadgeDrawable != null) {
            Rect from = new Rect(linkBadgeDrawable.getBounds());
            exitAnimators.add(createBoundsAnimator(linkBadgeDrawable, from, fromBounds, getAnimationDuration()));
        }
        // The bounds are copied because getBounds returns the drawable's own Rect, which the
        // animator mutates.
        Rect from = new Rect(fileIconDrawable.getBounds());
        exitAnimators.add(createBoundsAnimator(fileIconDrawable, from, computeIconBounds(fromBounds), getExitDuration()));
        return exitAnimators;
    }

    @Override
    protected void applyBounds(Rect bounds) {
        super.applyBounds(bounds);
        if (linkBadgeDrawable != null) {
            linkBadgeDrawable.setBounds(bounds);
        }
        // The badge fills the whole bounds, while the icon is centred within them.
        fileIconDrawable.setBounds(computeAttachIconBounds(bounds));
    }

    @Override
    protected void prepareExit() {
        super.prepareExit();
        // The static icon container is hidden and the text container fades out, leaving the
        // animated drawables for the exit.
        unknownIconContainer.setVisibility(View.INVISIBLE);
        fadeOut(getUnknownFileContainer());
    }
}
