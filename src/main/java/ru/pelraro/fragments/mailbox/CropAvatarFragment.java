/*
 * Lets the user crop a picked image into an avatar and returns the result to the host activity. On
 * the first view it resizes the image named in the activity's intent in the background. It then
 * shows the image in a CropTransformerView, rotated by the image's stored orientation. The
 * drawable and temp file path stay on the retained instance, so a recreated view reuses them. OK
 * crops and resizes the bitmap in the background, then finishes with RESULT_OK and, on success,
 * the file path. Cancel finishes with RESULT_CANCELED.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.view.CropTransformerView;
import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.ImageResizeCommand;
import ru.pelraro.mailbox.cmd.ResizeImageCommand;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RemoveTempFileCommand;

public class CropAvatarFragment extends BaseMailboxFragment {

    private CropTransformerView transformerView;
    private View contentView;
    private ProgressBar progressBar;
    private Button okButton;
    private Button cancelButton;
    /**
     * Path of the resized temp image, set after a successful resize.
     */
    private String filePath;
    private Drawable drawable;
    /**
     * True while the initial resize runs, so a view recreated meanwhile does not start a second
     * one.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance keeps drawable, filePath and loading across configuration changes;
        // the views are rebuilt each time.
        setRetainInstance(true);
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.crop_avatar_fragment, container, false);
        contentView = parent.findViewById(R.id.content);
        progressBar = (ProgressBar) parent.findViewById(R.id.progress_bar);
        transformerView = (CropTransformerView) parent.findViewById(R.id.image_transformer_view);
        okButton = (Button) parent.findViewById(R.id.ok_btn);
        cancelButton = (Button) parent.findViewById(R.id.cancel_btn);
        setupButtons();
        // A retained drawable is shown again without another resize.
        if (drawable != null) {
            transformerView.resumeDrawable(drawable);
        } else {
            loadInitialImage();
        }

        return parent;
    }

    private void loadInitialImage() {
        // Progress shows even when a resize is already running; that resize's completion hides it.
        showProgress(true);
        if (!loading) {
            final InputStreamWrapper inputStreamWrapper =
                    (InputStreamWrapper) getActivity().getIntent().getSerializableExtra("extra_input_stream_wrapper");
            startResize(inputStreamWrapper);
        }
    }

    private void startResize(InputStreamWrapper streamWrapper) {
        loading = true;
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final ImageResizeCommand imageResizeCommand = new ImageResizeCommand(getActivity(),
                new ImageResizeCommand.ResizeParams(streamWrapper, 2 * display.getWidth()));
        new AsyncCommand2(imageResizeCommand) {
            @Override
            protected void onAsyncCommandCompleted() {
                // Cleared before the isAdded check; results are applied only while attached.
                loading = false;
                if (isAdded()) {
                    showProgress(false);
                    onResizeResult(imageResizeCommand);
                }
            }
        }.execute();
    }

    private void onResizeResult(ImageResizeCommand imageResizeCommand) {
        if (CommandStatusHelper.statusOK(imageResizeCommand.getResult())) {
            final ImageResizeCommand.ResizedImage image = (ImageResizeCommand.ResizedImage) imageResizeCommand.getResult().getData();
            filePath = image.getPath();
            drawable = image.getDrawable();
            transformerView.setDrawable(drawable);
            // Rotates by the image's orientation converted to degrees.
            transformerView.rotate(ImageResizeUtils.orientationToDegrees(image.getOrientation()));
        } else {
            // Any non-OK result is handled as an error. A toast appears only when the error data
            // is a DetailErrorCode, and the screen closes either way.
            final CommandStatus.ERROR<?> error = (CommandStatus.ERROR) imageResizeCommand.getResult();
            if (error.getData() instanceof ChangeAvatarCommand.DetailErrorCode) {
                final ChangeAvatarCommand.DetailErrorCode detailErrorCode =
                        (ChangeAvatarCommand.DetailErrorCode) error.getData();
                Toast.makeText(getActivity(), detailErrorCode.getResId(), Toast.LENGTH_LONG).show();
            }
            getActivity().onBackPressed();
        }
    }

    private void setupButtons() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCroppedAvatar();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().onBackPressed();
            }
        });
    }

    private void saveCroppedAvatar() {
        progressBar.setVisibility(View.VISIBLE);

        final Bitmap bitmap = ((BitmapDrawable) transformerView.getDrawable()).getBitmap();
        final ResizeImageCommand resizeCommand = new ResizeImageCommand(getActivity(),
                new ResizeImageCommand.ResizeParams(bitmap, transformerView.getCropRect(), (int) transformerView.getSize()));
        new AsyncCommand2(resizeCommand) {
            @Override
            protected void onAsyncCommandCompleted() {
                final ResizeImageCommand command = (ResizeImageCommand) getmCommand();
                if (isAdded()) {
                    final Intent intent = new Intent();
                    // RESULT_OK is set either way; only an OK result adds the extra_file_path
                    // extra.
                    if (command.getResult() instanceof CommandStatus.OK) {
                        final ResizeImageCommand.ResizeResult result = ((CommandStatus.OK<ResizeImageCommand.ResizeResult>) command.getResult()).getData();
                        intent.putExtra("extra_file_path", result.getPath());
                    }

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }.execute();
    }

    public void uploadAvatar() {
        new AsyncCommand2(new RemoveTempFileCommand(filePath)).execute();
    }

    /**
     * Shows either the content or the progress bar, never both.
     */
    private void showProgress(boolean show) {
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
