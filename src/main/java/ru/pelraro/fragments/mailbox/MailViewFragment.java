/*
 * Shows one mail message: a header with subject, date, address bubbles and flag and read toggles,
 * a strip of attachments, an HTML body in a WebView, a footer, and the toolbar and context-menu
 * actions for the message. Loading goes through access events posted to the data manager. Their
 * callbacks call requestState, and the nested State enum decides what each phase shows:
 * requestState applies a state at once while the fragment is resumed, otherwise it parks it in
 * pendingState for onResume to apply. Entering LOADED_CONTENT_OK binds header, body, attachments
 * and footer, then moves straight to RENDERED. The nested HeaderInfo subclasses wrap a push, a
 * cached message, loaded content or plain fields behind one parcelable header type, which travels
 * in fragment arguments and intents.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.print.PrintDocumentAdapter;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.StateSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nobu_games.android.view.web.BaseWebView;
import com.nobu_games.android.view.web.MailMessageContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import gmail.google.mail.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.connectivity.DeviceUtils;
import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveToBinDialogFragment;
import ru.pelraro.ctrl.dialogs.MoveToFolderDialog;
import ru.pelraro.ctrl.dialogs.RemoveFromTrashDialogFragment;
import ru.pelraro.ctrl.dialogs.RepeatConfirmDialogFragment;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialog;
import ru.pelraro.ctrl.dialogs.MessageCloudSaveDialog;
import ru.pelraro.ctrl.dialogs.UnsubscribeCompleteDialog;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AttachmentSpacingDecoration;
import ru.pelraro.fragments.adapter.AttachmentViewBinder;
import ru.pelraro.fragments.adapter.ClickableAttachmentAdapter;
import ru.pelraro.fragments.mailbox.newmail.FragmentPermissionRequester;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.utils.HiddenBlockAnimator;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailapp.chrometabs.CustomTabsHelper;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AsyncDbCommand;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.ContactsCheckCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.database.AbstractDaoCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.TransitionAccessEvent;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.MailActivity;
import ru.pelraro.ui.MailViewProvider;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.ToolbarHost;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.uikit.dialog.ProgressDialogHelper;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.DateFormatter;
import ru.pelraro.util.DetachableRegistry;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.email.AddressParser;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.MailPrinter;
import ru.pelraro.util.print.PdfExporter;
import ru.pelraro.util.print.PrintAdapterHolder;
import ru.pelraro.util.print.SavePdfLoader;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.ShowNotificationTask;
import ru.pelraro.view.letterview.LetterView;

/**
 * One instance takes several roles at once: it receives loader results, context-menu clicks,
 * WebView action-mode changes, attachment clicks, footer actions, filter changes, message-load
 * callbacks and bubble popup callbacks.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MenuItem.OnMenuItemClickListener, BaseWebView.ActionModeListener, ClickableAttachmentAdapter.OnAttachmentClickListener, MailFooterView.Actions, FilterListener,
		MailboxCallbacks, ReplyMenuCallbacks, BubblePopupWindow.Listener
{
	/**
	 * Bound to the main looper. onDetach removes invalidateRunnable from this handler, so no
	 * queued invalidate can reach a WebView after the fragment leaves its activity.
	 */
	private final Handler invalidationHandler = new Handler(Looper.getMainLooper());
	/**
	 * Both values are pixel sizes read from dimension resources in createContentView.
	 * getLineHeightPadding hands lineHeightPadding to loadBody, which sets it as the WebView
	 * default font size.
	 */
	private int letterPadding = 0;
	private int lineHeightPadding = 0;
	/**
	 * Survives recreation: onSaveInstanceState stores it under "selected_attach" and onCreate
	 * casts the restored value back to Attach.
	 */
	private AttachInformation selectedAttach = null;
	/**
	 * onMessageLoaded sets this before it requests LOAD_ERROR. It is false only for a NO_MSG
	 * result. onMessageLoadFailed leaves it as it was, so the retry button then follows the
	 * previous load's outcome.
	 */
	private boolean canRetry;
	/**
	 * Used by onAddToContacts when READ_CONTACTS is missing. The answer comes back through
	 * onRequestPermissionsResult, which calls addContact.
	 */
	private FragmentPermissionRequester permissionRequester = new FragmentPermissionRequester(this);
	/**
	 * Starts at INITIALIZATION_STARTED. createContentView moves it to INITIALIZATION_FINISHED only
	 * from this value, so a recreated view keeps whatever later state the fragment reached.
	 */
	private State state = State.INITIALIZATION_STARTED;
	/**
	 * Holds the last state requested while the fragment was not resumed. A second request before
	 * resume overwrites the first. onResume applies it and clears it, and showInflateError clears
	 * it.
	 */
	private State pendingState = null;

	/**
	 * Delegates to MailViewFragmentFactory, which picks the concrete class by folder id and stores
	 * the header in the arguments.
	 */
	public static MailViewFragment newInstance(HeaderInfo<?> headerInfo)
	{
		return MailViewFragmentFactory.newInstance(headerInfo);
	}

	/**
	 * Each constant's apply runs when setState enters it. The shared onViewCreated, onPause,
	 * onResume and applyPendingState give the default lifecycle behaviour. INITIALIZATION_FINISHED
	 * and INITIALIZATION_ERROR override some of these hooks.
	 */
	public enum State
	{
		INITIALIZATION_STARTED
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				//do nothing
			}
		},
		/**
		 * Entered from createContentView once the views exist. It adds the first message load to
		 * the default view-created work.
		 */
		INITIALIZATION_FINISHED
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				fragment.hideAccessDeniedBlock();
			}

			@Override
			public void onViewCreated(MailViewFragment fragment)
			{
				super.onViewCreated(fragment);
				// Starts a load only when nothing is queued and no content is held yet. The
				// default hook called just above has already asked for a render when content
				// exists, so the two paths never both run.
				if (fragment.pendingState == null && fragment.messageContent == null)
				{
					fragment.loadMessage(false);
					// Uses the current header at once, before the load finishes, so the read and
					// flag buttons do not wait for the load.
					fragment.setButtonsEnabled(fragment.headerInfo.isComparableWithMailMessage());
				}
			}

		},
		/**
		 * Every hook, including applyPendingState, is a no-op, so once inflation fails,
		 * requestState calls from load callbacks are dropped and lifecycle events touch nothing.
		 * Only a direct setState can leave this state.
		 */
		INITIALIZATION_ERROR
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				//do nothing
			}

			@Override
			public void onViewCreated(MailViewFragment fragment)
			{
				//do nothing
			}

			@Override
			public void onPause(MailViewFragment fragment)
			{
				//do nothing
			}

			@Override
			public void onResume(MailViewFragment fragment)
			{
				//do nothing
			}

			@Override
			public void applyPendingState(MailViewFragment fragment, State pendingState)
			{
				//do nothing
			}

		},
		/**
		 * Shows the progress bar and hides the retry, unable-to-load and access-denied blocks
		 * through showLoading.
		 */
		LOADING_CONTENT
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				fragment.hideAccessDeniedBlock();
				fragment.showLoading();
			}

		},
		/**
		 * Entered after onMessageLoaded stores OK content, or from the default onViewCreated when
		 * content survived from an earlier view.
		 */
		LOADED_CONTENT_OK
		{
			@Override
			void apply(final MailViewFragment fragment)
			{
				fragment.showLoading();
				// Content whose id differs from the current header's id is dropped. renderMessage
				// and updateFooter then skip their work because both check for null, so another
				// message's body is never drawn under this header.
				if (fragment.messageContent != null && !fragment.messageContent.getId().equals(fragment.headerInfo.getMailMessageId()))
				{
					fragment.messageContent = null;
				}
				fragment.hideAccessDeniedBlock();
				fragment.renderMessage();
				fragment.updateFooter();
				// Posted after rendering because the check reads the sender from the loaded
				// content. The result may change senderInAddressBook and redraw the footer.
				fragment.postAccessEvent(new SenderAddressBookCheckEvent(fragment));
				fragment.toolbarHost.onMessageLoaded(fragment.headerInfo.getMailMessageId());
				// Goes through setState rather than requestState, so RENDERED is entered in the
				// same call even though no resume check is made.
				fragment.setState(RENDERED);
			}

		},
		/**
		 * The settled display state. onDismiss reloads the body HTML only in this state or in
		 * LOADED_CONTENT_OK.
		 */
		RENDERED
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				//do nothing
			}
		},
		/**
		 * Reads canRetry, which onMessageLoaded sets before requesting this state. Example: a
		 * NO_MSG result gives canRetry false, so the error blocks show but the retry button stays
		 * hidden.
		 */
		LOAD_ERROR
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				fragment.showLoadError(fragment.canRetry);
			}
		},
		/**
		 * Hides the header fields and the body, and shows the protected-folder message with its
		 * password button.
		 */
		ACCESS_DENIED
		{
			@Override
			void apply(MailViewFragment fragment)
			{
				fragment.showAccessDenied();
			}
		};

		/**
		 * Default view-created work. It registers the observer so changes to the message list call
		 * reloadMessage, refreshes the header from the cache now, asks for a re-render when
		 * content survived from an earlier view, and clears this message's push notification.
		 */
		public void onViewCreated(MailViewFragment fragment)
		{
			fragment.commonDataManager.registerObserver(fragment.resourceObserver);
			fragment.reloadMessage();
			if (fragment.messageContent != null)
			{
				fragment.requestState(LOADED_CONTENT_OK);
			}
			fragment.clearNotification();
		}

		/**
		 * Default pause hook; INITIALIZATION_ERROR overrides it because the WebView may not exist
		 * after a failed inflate.
		 */
		public void onPause(MailViewFragment fragment)
		{
			fragment.webView.onPause();
		}

		/**
		 * Runs on every resume. It re-checks folder access, which can move the fragment to
		 * ACCESS_DENIED, rebinds the scroll listeners to the current activity, and resumes the
		 * WebView only when content exists.
		 */
		public void onResume(MailViewFragment fragment)
		{
			fragment.checkFolderAccess();
			fragment.setupScrollListeners();
			if (fragment.messageContent != null)
			{
				fragment.webView.onResume();
			}
			fragment.toolbarHost.onMailViewResumed();
		}

		abstract void apply(MailViewFragment fragment);

		/**
		 * Called through requestState on the current state. Example: a load finishing while the
		 * fragment is paused stores LOADED_CONTENT_OK in pendingState, and onResume renders it. A
		 * request made while resumed applies at once.
		 */
		public void applyPendingState(MailViewFragment fragment, State pendingState)
		{
			if (fragment.isResumed())
			{
				fragment.setState(pendingState);
			}
			else
			{
				fragment.pendingState = pendingState;
			}
		}
	}

	public State getState()
	{
		return state;
	}

    /**
     * Written by SenderAddressBookCheckEvent. It ends true when the check reports no contacts
     * permission or no matching contact, and false when permission exists and a contact matches.
     * canAddToContacts requires it to be true, and a RESULT_OK from ADD_CONTACT sets it false.
     */
    private boolean senderInAddressBook = false;

    /**
     * Asks the data manager whether the message sender is in the system address book, and feeds
     * the answer into the footer.
     */
    private static class SenderAddressBookCheckEvent extends FragmentAccessEvent<MailViewFragment>
    {

        private static final long serialVersionUID = 7225124376663981031L;

        protected SenderAddressBookCheckEvent(MailViewFragment fragment)
        {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
        {
            MailViewFragment fragment = getFragmentOrThrow();
            // Without loaded content there is no sender to look up, so no request is made.
            if (fragment.getMessageContent() != null)
            {
                getDataManagerOrThrow().checkEmailInSystemAddressBook(fragment.getMessageContent().getFrom(), this);
            }

        }

        @Override
        public void onComplete(MailViewFragment fragment, BaseCommand cmd)
        {
            final ContactsCheckCommand.ContactsResult result = (ContactsCheckCommand.ContactsResult) ((ContactsCheckCommand) cmd).getResult();
            boolean inSystemBook = true;
            // Example: noPermission true gives true; permission present but no contact found gives
            // true; permission present and a contact found gives false.
            if (!result.getNoPermission() && result.getContactFound())
            {
                inSystemBook = false;
            }
            // The footer is redrawn only when the value actually changes, so repeated checks with
            // the same answer cost nothing.
            if (fragment.senderInAddressBook != inSystemBook)
            {
                fragment.senderInAddressBook = inSystemBook;
                fragment.updateFooterState();
            }
        }
    }
    

	/**
	 * Chooses the toast by connectivity: with a network the generic failure text, without one the
	 * restore-connection text. The retry and unable-to-load blocks are always shown, the retry
	 * button only when retryAllowed, and the body is hidden.
	 */
	private void showLoadError(boolean retryAllowed)
	{
		boolean isNetworkAvailable = DeviceUtils.isNetworkAvailable(getActivity());
		int messageId = isNetworkAvailable ? R.string.operation_unsuccess : R.string.mapp_restore_inet;
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
		showContent();
		dismissProgressDialog();
		retryBlock.setVisibility(View.VISIBLE);
		unableToLoadBlock.setVisibility(View.VISIBLE);
		if (retryAllowed)
		{
			retryButton.setVisibility(View.VISIBLE);
		}
		toolbarHost.onMessageLoadError(headerInfo.getMailMessageId());
		webView.setVisibility(View.GONE);
	}

	private void hideAccessDeniedBlock()
	{
		accessDeniedBlock.setVisibility(View.GONE);
	}

	/**
	 * Leaves only the access-denied block visible. The read and flag buttons are disabled, the
	 * addresses and attachment counter are hidden, and passing null to setSubject shows the
	 * empty-subject placeholder instead of the real subject.
	 */
	private void showAccessDenied()
	{
		showContent();
		dismissProgressDialog();
		retryBlock.setVisibility(View.GONE);
		unableToLoadBlock.setVisibility(View.GONE);
		accessDeniedBlock.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		final TextView textView = (TextView) accessDeniedBlock.findViewById(R.id.message_in_protected_folder);
		textView.setText(getProtectedFolderText());
		fromToLayout.setVisibility(View.GONE);
		readButton.setEnabled(false);
		flaggedButton.setEnabled(false);
		toolbarHost.onMessageAccessDenied(headerInfo.getMailMessageId());
		attachCounterView.setVisibility(View.GONE);
		setSubject(null);
	}

	/**
	 * Looks the header's folder up through the data manager. It uses the named template when a
	 * folder name is found and the generic text otherwise. The activity must implement
	 * AccessibilityErrorDelegate, because it is cast to it here.
	 */
	protected String getProtectedFolderText()
	{
		final long protectedFolderID = getHeaderInfo().getFolderId();
		final MailBoxFolder folderById = commonDataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), protectedFolderID);
		final String folderName = folderById == null ? null : folderById.getName(getActivity());
		return folderName == null ? getString(R.string.message_in_protected_folder) : getString(R.string.message_in_protected_folder_template, folderName);
	}


	/**
	 * Holds the header view, the WebView and the footer in one scrolling container, and supplies
	 * the WebView in createContentView.
	 */
	private MailMessageContainer messageContainer;
	private BaseWebView webView;
	private ProgressDialogHelper progressDialog;
	/**
	 * Null until a load returns OK. LOADED_CONTENT_OK clears it when its id no longer matches the
	 * header. Most menu items, footer binding and attachment work check it first.
	 */
	@Nullable
	private MailMessageContent messageContent;


	// Block from header
	private View headerView;
	/**
	 * Created in createContentView. updateFooterState attaches it to the container only while it
	 * has actions.
	 */
	private MailFooterView footerView;

	private View progressBar;
	private View retryBlock;
	private View retryButton;
	private View unableToLoadBlock;
	private TextView dateView;
	private RecyclerView attachmentsGallery;
	private View attachCounterView;
	private TextView attachCountLabel;
	private CheckableImageView flaggedButton;
	private CheckableImageView readButton;
	/**
	 * Read from the arguments in onCreate. UpdateMessageEvent replaces it through setHeaderInfo
	 * with a fresher header built from the message cache.
	 */
	private HeaderInfo<?> headerInfo;
	private LetterView fromBlock;
	private LetterView toBlock;
	private TextView subjectView;
	private LetterView ccBlock;
	private ClickableAttachmentAdapter<AttachInformation> attachAdapter;
	private ToggleButton toggleButton;


	/**
	 * These four fields are filled by bindAttachments from the loaded content. collectAttachments,
	 * copyAttachments and updateAttachments read them, so those must run after a render.
	 */
	private Collection<Attach> attachments;
	private Collection<AttachLink> attachLinks;
	private Collection<AttachCloud> cloudAttachments;
	private int attachCount;
	/**
	 * Obtained from the activity in onAttach and used for toolbar updates, header padding and
	 * contact info.
	 */
	private ToolbarHost toolbarHost;

	private View accessDeniedBlock;
	private View showImagesLayout;
	private ViewAnimationController toolbarAnimator;
	private HiddenBlockAnimator headerScroller;
	private Runnable invalidateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			getWebView().invalidate();
		}
	};
	/**
	 * The sender string of the loaded content, set in bindAttachments. It is passed to the gallery
	 * and to the save-all and share-all events.
	 */
	private String fromAddress;

	private View ccAddressTopDivider;
	private View toAddressTopDivider;
	private View hiddenBlock;
	private View toggleView;
	private LinearLayout fromToLayout;
	/**
	 * Created lazily by getScrollStateChecker, so onAttach and onDetach add and remove the same
	 * instance.
	 */
	private ViewAnimationController.AnimationBlocker scrollStateChecker;
	/**
	 * Set by setPrintAdapter and read by onCreateLoader when SavePdfLoader is built.
	 */
	private PrintAdapterHolder printTask;
	/**
	 * Created in onAttach. It holds only a weak reference to this fragment, which onDetach clears.
	 */
	private PrintWebViewClient webClient;
	private MailApplication mailApplication;
	private CommonDataManager commonDataManager;

	private final View.OnClickListener saveToCloudRetryListener = new SaveToCloudClickListener();

	/**
	 * The loader result is the saved file path as a string. showLoaderResult destroys the loader
	 * and shows the path in a toast.
	 */
	@Override
	public void onLoadFinished(Loader arg0, Object arg1)
	{
		showLoaderResult(arg0, (String) arg1);
	}

	private void setButtonsEnabled(boolean enabled)
	{
		readButton.setEnabled(enabled);
		flaggedButton.setEnabled(enabled);
	}


	/**
	 * Builds the fragment and attaches the header to its arguments in a single place.
	 */
	private static final class MailViewFragmentFactory
	{
		private static MailViewFragment newInstance(HeaderInfo<?> headerInfo)
		{
			Bundle bundle = new Bundle();
			// The key must match readHeaderInfo, which reads the header back in onCreate.
			bundle.putParcelable("extra_mail_header_info", headerInfo);
			MailViewFragment mailViewFragment = createFragment(headerInfo);
			mailViewFragment.setArguments(bundle);
			return mailViewFragment;
		}

		private static MailViewFragment createFragment(HeaderInfo<?> headerInfo)
		{
			// Folder id 500000 gets the MailHeaderFromToSentFragment subclass. A null header falls
			// through to the base class, and the Bundle then holds null under the key.
			if (headerInfo != null && headerInfo.getFolderId() == 500000L)
			{
				return new MailHeaderFromToSentFragment();
			}
			else
			{
				return new MailViewFragment();
			}
		}
	}

	/**
	 * The activity must also work as a MailActivity, since getVisibilityController casts it. The
	 * scroll blocker registered here lets the visibility controller ask this fragment whether the
	 * toolbar may animate.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		toolbarHost = FileSizeFormatter.cast(activity, ToolbarHost.class);
		webClient = new PrintWebViewClient(this);
		getVisibilityController(activity) //
			.addBlocker(getScrollStateChecker());
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Reverses onAttach: the queued invalidate and the scroll blocker are removed, and the print
	 * client loses its weak reference so a late page-finished callback reaches no fragment.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
		invalidationHandler.removeCallbacks(invalidateRunnable);
		getVisibilityController(getActivity()) //
			.removeBlocker(getScrollStateChecker());
		webClient.clearFragmentRef();
	}


	/**
	 * The image presenter is created before the saved state is read, so restoreState has an object
	 * to apply to. readArguments runs before the analytics call because getMessageId reads the
	 * header.
	 */
	@UseCaseAnalytics
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imagePresenter = createImagePresenter(new ConnectionImagePolicy(PreferenceManager.getDefaultSharedPreferences(getContext()), getContext()), this);

		if (savedInstanceState != null)
		{
			selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
			setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
			MailViewImagePresenterImpl.State imageLoaderState = savedInstanceState.getParcelable("extra_image_loader_state");

			if (imageLoaderState != null)
			{
				imagePresenter.restoreState(imageLoaderState);
			}
		}

		mailApplication = (MailApplication) getActivity().getApplicationContext();
		commonDataManager = CommonDataManager.from(getActivity());

		readArguments();

		setHasOptionsMenu(true);
		// When the fragment is not added, a NullContextWrapper is chosen and the instanceof check
		// below skips logging. Every analytics block in this class uses the same shape.
		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		String messageId = String.valueOf(getMessageId());
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logUseCase(MailViewUseCase.MAILVIEWFRAGMENT_ONCREATE, messageId);
		}
	}

    private MailViewStateHolder createImagePresenter(ImagePolicy imagePolicy, MailboxCallbacks callbacks) {
        return new MailViewImagePresenterImpl(imagePolicy, callbacks);
    }

	/**
	 * Reads a numeric registry id from the intent and returns the matching Detachable. It returns
	 * an empty list when there are no extras, no id or no registry entry. The extra is removed so
	 * a later call does not pick it up again. A non-numeric id makes parseInt throw.
	 */
	@Override
	protected Collection<Detachable<?>> prepareDetachables(Intent intent)
	{
		Bundle intentExtras = intent.getExtras();
		List<Detachable<?>> detachableList = new ArrayList<Detachable<?>>();
		if (intentExtras != null)
		{
			String rawId = intentExtras.getString("extra_mail_view_transition", null);
			if (!TextUtils.isEmpty(rawId))
			{
				int id = Integer.parseInt(rawId);
				Detachable<?> detachable = (Detachable<?>) DetachableRegistry.getInstance(getContext()).get(id);
				if (detachable != null)
				{
					detachableList.add(detachable);
				}
			}
			intent.removeExtra("extra_mail_view_transition");
		}
		return detachableList;
	}


	/**
	 * Only the visible fragment builds the menu. It clears the menu first so items already in it
	 * are replaced, not doubled.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (isVisible())
		{
			menu.clear();
			inflater.inflate(R.menu.mailview_actions, menu);
			inflater.inflate(R.menu.mailview_additional_actions, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (isVisible())
		{
			toolbarHost.onPrepareMenu();

			long folderId = headerInfo.getFolderId();
			// Folders 500000 and 500001 lose both spam items, folder 950 loses only the spam item
			// so unspam stays, and every other folder loses the unspam item.
			if (folderId == 500000L || folderId == 500001L)
			{
				menu.removeItem(R.id.toolbar_mailview_action_spam);
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			}
			else if (folderId == 950L)
			{
				menu.removeItem(R.id.toolbar_mailview_action_spam);
			}
			else
			{
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			}

			// When the archive action is needed, one of delete or archive is moved to the
			// overflow, depending on showArchiveActionInCurrentFolder. Otherwise the archive item
			// is removed.
			if (commonDataManager.needArchiveAction())
			{
				menu.findItem(commonDataManager.showArchiveActionInCurrentFolder()? R.id.toolbar_mailview_action_delete : R.id.toolbar_mailview_action_archive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			else
			{
				menu.removeItem(R.id.toolbar_mailview_action_archive);
			}
			if (!MailPrinter.isPrintSupported())
			{
				menu.removeItem(R.id.toolbar_mailview_action_print);
				menu.removeItem(R.id.toolbar_mailview_action_save_as_pdf);
			}
			if (!canUnsubscribe())
			{
				menu.removeItem(R.id.toolbar_mailview_action_unsubscribe);
			}
			// Example: a message with one attachment, or no content yet, drops both the save-all
			// and share-all items. Two or more attachments keep them.
			if (hasSingleAttachment())
			{
				menu.removeItem(R.id.toolbar_mailview_action_save_all_attachments);
                menu.removeItem(R.id.toolbar_mailview_action_share_all_attachments);
			}
			if (!commonDataManager.isFeatureSupported(MailFeature.REDIRECT_MAIL))
			{
				menu.removeItem(R.id.toolbar_mailview_action_redirect);
			}
			if (!commonDataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD))
			{
				menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
			}

			// Already null when the feature is unsupported. Zero attachments removes it; otherwise
			// its title is pluralised by the count. While content is null the item stays with its
			// default title and updateMenuItems disables it.
			MenuItem saveToCloudMenuItem = menu.findItem(R.id.toolbar_mailview_action_save_to_cloud);
			if (saveToCloudMenuItem != null)
			{
				if (messageContent != null && messageContent.getAttachCount() == 0)
				{
					menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
				}
				else if (messageContent != null)
				{
					saveToCloudMenuItem.setTitle(getResources().getQuantityString(R.plurals.save_attachments_to_cloud, messageContent.getAttachCount()));
				}
			}
			// Runs last, so items that survived the removals above are disabled until content has
			// loaded.
			updateMenuItems(menu);
		}
	}

	/**
	 * Returns an empty string rather than null when no header has been read, so analytics and
	 * content requests always get a string.
	 */
	String getMessageId()
	{
		return headerInfo == null ? "" : headerInfo.getMailMessageId();
	}

	@Override
	protected View getSnackbarContainer()
	{
		return getActivity().findViewById(R.id.coordinator_layout);
	}

	/**
	 * Throws ClassCastException when the activity is not a MailActivity.
	 */
	private ViewAnimationController.VisibilityController getVisibilityController(Activity activity)
	{
		return FileSizeFormatter.cast(activity, MailActivity.class).getVisibilityController();
	}

	/**
	 * Every listed item depends on the loaded content, so all are disabled while messageContent is
	 * null.
	 */
	private void updateMenuItems(Menu menu)
	{
		boolean enable = getMessageContent() != null;
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_move, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_spam, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unspam, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_archive, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_delete, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_print, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_to_cloud, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_as_pdf, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unsubscribe, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_all_attachments, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_share_all_attachments, enable);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, enable);
	}

	/**
	 * Items removed in onPrepareOptionsMenu are simply skipped.
	 */
	private void setMenuItemEnabled(Menu menu, int id, boolean enable)
	{
		MenuItem item = menu.findItem(id);
		if (item != null)
		{
			item.setEnabled(enable);
		}
	}

	/**
	 * True for no content and for 0 or 1 attachment. Example: a count of 2 returns false, so both
	 * bulk attachment actions stay in the menu.
	 */
	private boolean hasSingleAttachment()
	{
		return messageContent == null || messageContent.getAttachCount() < 2;
	}

	/**
	 * Cases that break fall through to the final return true. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The result is set before back navigation so the caller receives RESULT_CANCELED.
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().onBackPressed();
			return true;
		case R.id.toolbar_mailview_action_move:
			moveMessage();
			break;
		case R.id.toolbar_mailview_action_spam:
			markAsSpam();
			return true;
		case R.id.toolbar_mailview_action_unspam:
			markAsNotSpam();
			return true;
		case R.id.toolbar_mailview_action_archive:
			archiveMessage();
			break;
		case R.id.toolbar_mailview_action_delete:
			deleteMessage();
			break;
		case R.id.toolbar_mailview_action_redirect:
			redirect();
			break;
		case R.id.toolbar_mailview_action_print:
			printMessage();
			break;
		case R.id.toolbar_mailview_action_save_as_pdf:
			// Saving as PDF first passes a permission check event. Only when that passes does
			// saveAttachmentsToDirectory run.
			postAccessEvent(new SaveAttachmentsPermissionEvent(this));
			break;
		case R.id.toolbar_mailview_action_unsubscribe:
			unsubscribe();
			break;
		case R.id.toolbar_mailview_action_save_to_cloud:
			saveToCloud();
			return true;
		case R.id.toolbar_mailview_action_save_all_attachments:
			saveAllAttachments();
			return true;
        case R.id.toolbar_mailview_action_share_all_attachments:
            shareAllAttachments();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    /**
     * Does nothing before content loads. The event receives every attachment kind, gathered by
     * collectAttachments.
     */
    private void shareAllAttachments() {
        if (messageContent != null) {
            postAccessEvent(new ShareAllAttachesEvent(this, collectAttachments(), getHeaderInfo().getMailMessageId(), fromAddress));
        }
    }

	/**
	 * Sends all attachments and the default attachment directory path to the save event.
	 */
	private void saveAllAttachments()
	{
		if (messageContent != null)
		{
			String folderPath = AttachmentHelper.getDefaultAttachDirectory();

			postAccessEvent(new SaveAllAttachesEvent(this, collectAttachments(), getHeaderInfo().getMailMessageId(), fromAddress,
					folderPath));
		}
	}

	/**
	 * Order is plain attachments, then links, then cloud files, the same order bindAttachments
	 * gives the gallery adapter.
	 */
	private Collection<AttachInformation> collectAttachments()
	{
		Collection<AttachInformation> attachInfos = new ArrayList<AttachInformation>();
		attachInfos.addAll(attachments);
		attachInfos.addAll(attachLinks);
		attachInfos.addAll(cloudAttachments);
		return attachInfos;
	}

	/**
	 * Needs loaded content. With no ATTACHMENT-disposition items it shows a toast pluralised by
	 * the total attachment count. Otherwise it opens the cloud dialog. The analytics event is
	 * logged in both cases.
	 */
	@Analytics
	private void saveToCloud()
	{
		if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty())
		{
			String message = getResources().getQuantityString(R.plurals.save_to_cloud_unsupported_attachments, messageContent.getAttachCount());
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
		else
		{
			FragmentManager fm = getFragmentManager();
			SaveToCloudDialog saveDialog = (SaveToCloudDialog) fm.findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
			// Looking the dialog up by tag first means repeated taps do not stack a second dialog.
			if (saveDialog == null)
			{
				saveDialog = MessageCloudSaveDialog.newInstance(getResources(), messageContent);
				// The target binding routes the dialog result back to onRequestResult under
				// SAVE_ATTACHMENTS_TO_CLOUD, where a retry request shows the snackbar.
				saveDialog.bindTarget(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
				// commitAllowingStateLoss lets the dialog be added even after the activity has
				// saved its state, where a plain commit would throw.
				fm.beginTransaction().add(saveDialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
			}
		}

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		Map<String, String> newHashMap = new LinkedHashMap<String, String>();
		newHashMap.put("Action", String.valueOf("SaveToCloud"));
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Attach_Action", newHashMap);
		}

	}

	/**
	 * Subclasses can swap the root layout. The layout must contain the
	 * mailbox_mailmessage_content_view container.
	 */
	protected int getLayoutResId()
	{
		return R.layout.mailview_message_container;
	}

	/**
	 * Inflates the root and the detached header and toggle views, wires every header widget,
	 * configures the WebView and binds the initial header. It reconnects the PDF loader if one is
	 * already running, and finally moves the state out of INITIALIZATION_STARTED.
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(getLayoutResId(), container, false);
		// The tag is the message id's hash code boxed as a Long, so equal ids give equal tags.
		root.setTag(R.id.tag_item_id, Long.valueOf(headerInfo.getMailMessageId().hashCode()));
		headerView = inflater.inflate(R.layout.mailview_header, null);
		toggleView = inflater.inflate(R.layout.mailview_toggle_view, null);

		messageContainer = (MailMessageContainer) root.findViewById(R.id.mailbox_mailmessage_content_view);
		messageContainer.setNeedDrawBody(true);
		footerView = new MailFooterView(getActivity());
		footerView.setActions(this);
		showImagesLayout = headerView.findViewById(R.id.show_images_layout);
		showImagesLayout.setVisibility(View.GONE);
		showImagesLayout.setOnClickListener(showImagesListener);

		webView = messageContainer.getWebView();
		// The name must match the one used by the script that getFormattedHtml injects, which
		// calls MessageRenderJsBridge.messageHeightComputed.
		webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
		webView.addActionModeListener(this);
		// An activity that also listens for action mode is registered next to this fragment.
		BaseWebView.ActionModeListener activityListener = getActivity() instanceof BaseWebView.ActionModeListener ? (BaseWebView.ActionModeListener) getActivity() : null;
		if(activityListener != null)
            webView.addActionModeListener(activityListener);
		// Kept invisible until loadBody or showContent has real content to show.
		webView.setVisibility(View.INVISIBLE);
		setupWebView();
		messageContainer.setHeader(headerView);

		// Starts with the padding for the normal, non-action-mode toolbar.
		setHeaderPadding(false);

		progressBar = headerView.findViewById(R.id.progress_bar);
		retryBlock = headerView.findViewById(R.id.retry_block);
		retryButton = headerView.findViewById(R.id.retry);
		retryButton.setOnClickListener(reloadListener);
		accessDeniedBlock = headerView.findViewById(R.id.access_denied_block);
		accessDeniedBlock.findViewById(R.id.enter_password).setOnClickListener(passwordListener);

		unableToLoadBlock = headerView.findViewById(R.id.unable_to_load_message);

		attachCountLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_count_label);
		attachCounterView = headerView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);

		subjectView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_theme);

		dateView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_date);

		flaggedButton = (CheckableImageView) headerView.findViewById(R.id.mailbox_mailmessage_content_flagged);
		flaggedButton.setImageDrawable(getFlagIcon(getResources()));
		flaggedButton.setOnClickListener(new FlagClickListener());

		readButton = (CheckableImageView) headerView.findViewById(R.id.mailbox_mailmessage_content_readed);
		readButton.setImageDrawable(getReadStateIcon(getResources()));
		readButton.setOnClickListener(new ReadStateClickListener());

		toggleButton = (ToggleButton) toggleView.findViewById(R.id.toggle_btn);
		updateToggleWidth();
		fromToLayout = (LinearLayout) headerView.findViewById(R.id.from_to_layout);
		// Subclasses pick the from/to layout through getHeaderLayoutResId. The address LetterViews
		// looked up next must exist in it.
		inflater.inflate(getHeaderLayoutResId(), fromToLayout, true);

		fromBlock = (LetterView) headerView.findViewById(R.id.from_addr_block);
		toBlock = (LetterView) headerView.findViewById(R.id.to_addr_block);
		ccBlock = (LetterView) headerView.findViewById(R.id.cc_addr_block);
		hiddenBlock = headerView.findViewById(R.id.hidden_block);
		ccAddressTopDivider = headerView.findViewById(R.id.cc_addr_block_top_divider);
		toAddressTopDivider = headerView.findViewById(R.id.to_addr_block_top_divider);
		// The first bind uses the header from the arguments. renderMessage binds again with a
		// header built from the loaded content.
		bindHeader(headerInfo, false);

		attachmentsGallery = (RecyclerView) headerView.findViewById(R.id.attachments_gallery);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		attachmentsGallery.setLayoutManager(linearLayoutManager);

		letterPadding = (int) getResources().getDimension(R.dimen.mail_view_letter_content_padding);
		lineHeightPadding = (int) getResources().getDimension(R.dimen.mail_view_line_height_padding);

		headerScroller = new HiddenBlockAnimator(hiddenBlock);
		// Loader id 7 still existing after recreation means a PDF export is in progress, so
		// initLoader reattaches this fragment as its callback.
		if (hasLoader())
		{
			initLoader();
		}
		// Only the first view creation sets INITIALIZATION_FINISHED. A later state such as
		// RENDERED is kept when the view is rebuilt.
		if (state == State.INITIALIZATION_STARTED)
		{
			setState(State.INITIALIZATION_FINISHED);
		}
		return root;
	}

	/**
	 * StateListDrawable uses the first entry whose states match, so the more specific sets come
	 * first. Example: a checked but disabled button skips the checked+enabled entry and gets the
	 * second, disabled-tint drawable. Each drawable is mutated so its tint does not spread to
	 * other users of the same vector.
	 */
	public static Drawable getReadStateIcon(Resources resources)
	{
		final StateListDrawable readStateIcon = new StateListDrawable();
		Drawable checked_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_checked, null).mutate();
		DrawableCompat.setTint(checked_enabled, resources.getColor(R.color.contrast_primary));
		readStateIcon.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, checked_enabled);
		Drawable checked_disabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_checked, null).mutate();
		DrawableCompat.setTint(checked_disabled, resources.getColor(R.color.contrast_primary_disabled));
		readStateIcon.addState(new int[] { android.R.attr.state_checked }, checked_disabled);
		Drawable normal_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_normal, null).mutate();
		DrawableCompat.setTint(normal_enabled, resources.getColor(R.color.gray_normal));
		readStateIcon.addState(new int[] { android.R.attr.state_enabled }, normal_enabled);
		Drawable normal_disabled = VectorDrawableCompat.create(resources, R.drawable.ic_unread_normal, null).mutate();
		DrawableCompat.setTint(normal_disabled, resources.getColor(R.color.gray_disabled));
		readStateIcon.addState(StateSet.WILD_CARD, normal_disabled);
		return readStateIcon;
	}

	/**
	 * Same entry order and mutation as getReadStateIcon, using the flag drawables and colours.
	 */
	public static Drawable getFlagIcon(Resources resources)
	{
		StateListDrawable flagStateIcon = new StateListDrawable();
		Drawable checked_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_checked, null).mutate();
		DrawableCompat.setTint(checked_enabled, resources.getColor(R.color.ic_flag_checked));
		flagStateIcon.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, checked_enabled);
		Drawable checked_disabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_checked, null).mutate();
		DrawableCompat.setTint(checked_disabled, resources.getColor(R.color.ic_flag_checked_disabled));
		flagStateIcon.addState(new int[] { android.R.attr.state_checked }, checked_disabled);
		Drawable normal_enabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_normal, null).mutate();
		DrawableCompat.setTint(normal_enabled, resources.getColor(R.color.gray_normal));
		flagStateIcon.addState(new int[] { android.R.attr.state_enabled }, normal_enabled);
		Drawable normal_disabled = VectorDrawableCompat.create(resources, R.drawable.ic_flag_normal, null).mutate();
		DrawableCompat.setTint(normal_disabled, resources.getColor(R.color.gray_disabled));
		flagStateIcon.addState(StateSet.WILD_CARD, normal_disabled);
		return flagStateIcon;
	}

	/**
	 * pendingState is cleared before the error state is set, so a state queued earlier cannot
	 * replace the error on resume.
	 */
	@Override
	protected void showInflateError()
	{
		super.showInflateError();
		pendingState = null;
		setState(State.INITIALIZATION_ERROR);
	}

	/**
	 * During action mode (add true) the toolbar host returns the top padding for that mode, and
	 * the header is shifted to match. This is a no-op before the header view exists or before
	 * onAttach has set the toolbar host.
	 */
	public void setHeaderPadding(boolean add)
	{
		if (headerView != null && toolbarHost != null)
		{
			int abMarginTop = toolbarHost.getHeaderTopPadding(add);
			headerView
					.setPadding(headerView.getPaddingLeft(), abMarginTop, headerView.getPaddingRight(), headerView.getPaddingBottom());
			webView.requestLayout();
		}
	}

	/**
	 * Created on first use so the instance added in onAttach is the one removed in onDetach.
	 */
	ViewAnimationController.AnimationBlocker getScrollStateChecker()
	{
		if (scrollStateChecker == null)
		{
			scrollStateChecker = new ScrollStateChecker();
		}
		return scrollStateChecker;
	}

	protected int getHeaderLayoutResId()
	{
		return R.layout.mailview_header_from_to;
	}

	/**
	 * The minimum width fits the longer of the two upper-cased labels plus padding. Example:
	 * paddings 8 and 8 with label widths 40 and 52 give 68.
	 */
	private void updateToggleWidth()
	{
		float hiddenWidth = toggleButton.getPaddingLeft() + toggleButton.getPaddingRight();
		hiddenWidth += Math.max(toggleButton.getPaint().measureText(getString(R.string.mailbox_hide).toUpperCase()), //
			toggleButton.getPaint().measureText(getString(R.string.mailbox_show).toUpperCase()));
		toggleView.setMinimumWidth((int) hiddenWidth);
	}

	/**
	 * Zoom is enabled without on-screen controls, over-scroll is off and the cache is bypassed.
	 * setInitialScale takes a percentage, and 1 asks for the smallest scale the WebView allows.
	 */
	public void configureWebView(WebView wv)
	{
		wv.setVerticalScrollBarEnabled(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setLongClickable(true);
		wv.setInitialScale(1);
		WebSettings settings = wv.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		wv.getSettings().setDisplayZoomControls(false);
		wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
	}

	/**
	 * The state hook runs before the superclass, so loading starts as soon as the view exists.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		state.onViewCreated(this);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Safe to call after onDestroyView, when webView has been set to null.
	 */
	public void finishActionMode()
	{
		if(webView != null)
		    webView.finishActionMode();
	}

	/**
	 * Retry loads without the password dialog, so a protected folder leads straight to
	 * ACCESS_DENIED.
	 */
	private final View.OnClickListener reloadListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			loadMessage(false);
		}
	};
	/**
	 * Passes true, so GetMessageEvent hands a folder denial to its superclass handling instead of
	 * reporting access denied.
	 */
	private final View.OnClickListener passwordListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			loadMessage(true);
		}
	};
	/**
	 * Created in onCreate. Its state goes into the saved instance state under
	 * "extra_image_loader_state", and showImagesListener calls its onResume.
	 */
	private MailViewStateHolder imagePresenter;


	private final View.OnClickListener showImagesListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			imagePresenter.onResume();
		}
	};


	/**
	 * Uses the cached formatted body. When that is empty and raw HTML exists, it formats once and
	 * stores the result on the content so later renders skip formatting. The script is added right
	 * after the closing head tag; a body without that tag gets no script.
	 */
	protected String getFormattedHtml()
	{
		String bodyHTML = messageContent.getFormattedBodyHtml();
		if (TextUtils.isEmpty(bodyHTML) && !TextUtils.isEmpty(messageContent.getBodyHTML()))
		{
			bodyHTML = new HtmlFormatter().format(messageContent.getBodyHTML()).getFormattedHtml();
			messageContent.setFormattedBody(bodyHTML);
		}
		// report the rendered content height back to the fragment through the JS bridge
		return bodyHTML.replace("</head>",
				"</head><script>window.addEventListener('DOMContentLoaded', (function() { return MessageRenderJsBridge.messageHeightComputed(document.documentElement.offsetHeight* window.devicePixelRatio);}));"
						+ " window.addEventListener('load', (function() { return MessageRenderJsBridge.messageHeightComputed(document.documentElement.offsetHeight* window.devicePixelRatio);}));</script>");
	}


	/**
	 * Inside ReadActivity the activity's push notification is cleared first, and the per-message
	 * notification is cleared only when the push id equals this message's id. In any other
	 * activity the notification for the header id is cleared directly.
	 */
	public void clearNotification()
	{
		String headerMessageId = null;
		if (headerInfo != null)
		{
			headerMessageId = headerInfo.getMailMessageId();
		}
		if (getActivity() instanceof ReadActivity)
		{
			String pushMessageId = ((ReadActivity) getActivity()).clearPushNotification();
			if (pushMessageId != null && headerMessageId != null && pushMessageId.equals(headerMessageId))
			{
				ShowNotificationTask.ClearNotificationConfig.Builder builder = new ShowNotificationTask.ClearNotificationConfig.Builder(getActivity(),
						headerInfo.getAccountName());
				builder.setMessageIds(new String[]
				{ headerInfo.getMailMessageId() });
				ShowNotificationTask.clearNotification(builder.build());
			}
		}
		else if (headerMessageId != null)
		{
			ShowNotificationTask.ClearNotificationConfig.Builder builder = new ShowNotificationTask.ClearNotificationConfig.Builder(getActivity(), headerInfo.getAccountName());
			builder.setMessageIds(new String[]
			{ headerMessageId });
			ShowNotificationTask.clearNotification(builder.build());
		}
	}


	private void readArguments()
	{
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			readHeaderInfo(arguments);
		}
	}

	/**
	 * A Bundle without a header leaves the current headerInfo as it was.
	 */
	private void readHeaderInfo(Bundle arguments)
	{
		HeaderInfo<?> headerInfo = arguments.getParcelable("extra_mail_header_info");
		if (headerInfo != null)
		{
			this.headerInfo = headerInfo;
		}
	}

	/**
	 * The state hook runs after the superclass pause. The content listener removed here is added
	 * again in onResume, so it is never registered twice.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause()
	{
		super.onPause();
		state.onPause(this);
		getActivity().overridePendingTransition(0, R.anim.fade_out);
		webView.removeContentListener(contentListener);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * The state hook runs before super.onResume, while isResumed is still false. The queued state
	 * is then applied through setState directly, which does not check isResumed.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		state.onResume(this);
		super.onResume();
		if (pendingState != null)
		{
			setState(pendingState);
			pendingState = null;
		}
		webView.addContentListener(contentListener);
		imagePresenter.clear();
	}

	/**
	 * Runs on every resume through the state hook, so a folder that became protected sends the
	 * fragment to ACCESS_DENIED.
	 */
	protected void checkFolderAccess()
	{
		postAccessEvent(new FolderAccessEvent(this, headerInfo.getFolderId()));
	}

	/**
	 * Checks only folder access, skipping the pin and authorisation checks. A data manager that is
	 * not ready is rethrown. Any other access failure requests ACCESS_DENIED and still completes
	 * the event.
	 */
	private static class FolderAccessEvent extends FragmentAccessEvent<MailViewFragment>
	{
		private final long mFolderId;

		protected FolderAccessEvent(MailViewFragment fragment, long folderId)
		{
			super(fragment);
			mFolderId = folderId;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			try
			{
				new ActionBuilderImpl<>(getFragmentOrThrow().getActivity(), getDataManagerOrThrow()).withoutPinAccessCheck().withoutAuthorizedAccessCheck().withFolderAccessCheck(mFolderId).performChecks();
				onEventComplete();
			} catch (DataManagerAccess.DataManagerNotReadyException e)
			{
				throw e;
			} catch (AccessibilityException e)
			{
				getFragmentOrThrow().requestState(State.ACCESS_DENIED);
				onEventComplete();
			}
		}
	}

	/**
	 * saveAttachmentsToDirectory runs only when the superclass permission check returns without
	 * throwing.
	 */
	private static class SaveAttachmentsPermissionEvent extends PermissionCheckEvent<MailViewFragment>
	{

		protected SaveAttachmentsPermissionEvent(MailViewFragment fragment)
		{
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			super.access(accessCallBackHolder);
			final MailViewFragment mailViewFragment = (MailViewFragment) getFragmentOrThrow();
			mailViewFragment.saveAttachmentsToDirectory();
			onEventComplete();
		}

	}

	/**
	 * Skipped when detached. Scrolling the container feeds a direction tracker tied to the
	 * activity's visibility controller, and a tap on the container shows the toolbar with
	 * animation.
	 */
	public void setupScrollListeners()
	{
		if (getActivity() != null)
		{
			toolbarAnimator = ((MailActivity) getActivity()).getAnimationController();
			final ViewAnimationController.VisibilityController visibilityController = getVisibilityController(getActivity());
			messageContainer.setScrollListener(new ScrollListener(getActivity(), visibilityController));
			messageContainer.setClickListener(new MailMessageContainer.ClickListener()
			{

				@Override
				public void onClicked()
				{
					toolbarAnimator.setVisible(true, true);
				}
			});
			messageContainer.setToolbarAnimator(toolbarAnimator);
		}
	}

	/**
	 * The field is set to null after dismissing, so a second call does nothing.
	 */
	public void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The presenter is paused after the superclass has run its destroy.
	 */
	@Override
	public void onDestroy()
	{
        super.onDestroy();
        imagePresenter.onPause();
	}

	/**
	 * The observer registered in State.onViewCreated is unregistered here. The WebView is removed
	 * from its parent before destroy and the field set to null, and showContent and
	 * finishActionMode check that null.
	 */
	@Override
	public void onDestroyView()
	{
		dismissProgressDialog();
		commonDataManager.unregisterObserver(resourceObserver);
		if (webView != null)
		{
			if (webView.getParent() instanceof ViewGroup)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		headerScroller = null;
		super.onDestroyView();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Skipped until both content and the header views exist. The header is rebuilt from the
	 * content, with flags taken from the current header. The menu is invalidated so
	 * content-dependent items become enabled. The analytics event is logged even when nothing was
	 * drawn.
	 */
	@UseCaseAnalytics
	private void renderMessage()
	{
		if (messageContent != null && subjectView != null)
		{
			HeaderInfo<?> headerInfo = toHeaderInfo(messageContent);
			bindHeader(headerInfo, true);
			loadBody();
			bindAttachments();
			getActivity().invalidateOptionsMenu();
			notifyBodyLoaded();
		}

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		String messageId = String.valueOf(getMessageId());
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logUseCase(MailViewUseCase.MESSAGE_CONTENT_LOADED, messageId);
		}
	}

	/**
	 * Only the fragment the activity reports as active tells the data manager the body was loaded.
	 */
	public void notifyBodyLoaded()
	{
		if (isActiveFragment() && messageContent != null)
		{
			commonDataManager.onEmailBodyLoaded(messageContent);
		}
	}

	/**
	 * Binds the sender and the content's meta data, then attaches or hides the footer.
	 */
	private void updateFooter()
	{
		if (getMessageContent() != null)
		{
			footerView.bind(headerInfo.getFrom(), getMessageContent().getMeta());
			updateFooterState();
		}
	}

	/**
	 * Added in onResume and removed in onPause. It logs an analytics event each time the WebView
	 * reports loaded content.
	 */
	private final BaseWebView.ContentListener contentListener = new BaseWebView.ContentListener()
	{
		@UseCaseAnalytics
		@Override
		public void onLoaded()
		{
			ContextWrapper contextWrapper;
			if (isAdded())
			{
				contextWrapper = getActivity();
			}
			else
			{
				contextWrapper = new NullContextWrapper();
			}
			String messageId = String.valueOf(getMessageId());
			if (!(contextWrapper instanceof NullContextWrapper))
			{
				AnalyticsHolder.getLogger(contextWrapper).logUseCase(MailViewUseCase.CONTENT_IS_APPEARED, messageId);
			}

		}
	};

	/**
	 * Cache and history are cleared so nothing from a previous message stays behind. The client is
	 * attached and inline images are checked before the HTML loads, so both are in place for the
	 * new page.
	 */
	public void loadBody()
	{
		webView.clearCache(true);
		webView.clearHistory();
		webView.setTag(headerInfo.getMailMessageId());
		attachWebViewClient(webView, messageContent);
		checkInlineImages();
		loadHtmlData();
		webView.getSettings().setDefaultFontSize(getLineHeightPadding());
		webView.refreshDrawableState();
		showContent();
		webView.setVisibility(View.VISIBLE);
	}

	/**
	 * The base URL is https plus the configured host string, and relative URLs in the body resolve
	 * against it.
	 */
	@SuppressLint("NewApi")
	private void loadHtmlData()
	{
		final String baseUrl = "https://" + getString(R.string.webview_base_host);
		webView.loadDataWithBaseURL(baseUrl, getFormattedHtml(), "text/html", "utf-8", null);
	}

	/**
	 * May be called off the UI thread, so the height update is posted to it.
	 */
	@Override
	public void onFilterChanged(final int contentHeight)
	{
		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				messageContainer.setContentHeight(contentHeight);
			}
		});

	}


	/**
	 * JavaScript must stay enabled for the injected height script and the JS bridge. Render
	 * priority is raised only on API 17. Registering for a context menu gives WebView long presses
	 * the link and email menus built in onCreateContextMenu.
	 */
	@SuppressLint(
	{ "NewApi", "SetJavaScriptEnabled" })
	private void setupWebView()
	{
		configureWebView(webView);
		if (Build.VERSION.SDK_INT == 17)
		{
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		// The user agent comes from the host provider read from preferences, with default scheme
		// and host string resources.
		PreferenceHostProvider endpoint = new PreferenceHostProvider(getActivity().getApplicationContext(), "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
		webView.getSettings().setUserAgentString(endpoint.getUserAgent());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				return super.onConsoleMessage(cm);
			}
		});

		registerForContextMenu(webView);
	}


	/**
	 * The presenter is told only when the body has images or inline attachments.
	 */
	private void checkInlineImages()
	{
		if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches()))
		{
			imagePresenter.hasData();
		}
	}

	private void showLoading()
	{
		attachCounterView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		retryBlock.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		accessDeniedBlock.setVisibility(View.GONE);
		unableToLoadBlock.setVisibility(View.GONE);
	}

	/**
	 * Does nothing once the WebView is destroyed. The attachment counter shows only when
	 * attachCount is above zero, and attachCount stays 0 until bindAttachments runs.
	 */
	void showContent()
	{
		if (webView != null)
		{
			progressBar.setVisibility(View.GONE);
			if (attachCount > 0)
			{
				attachCounterView.setVisibility(View.VISIBLE);
			}
			else
			{
				attachCounterView.setVisibility(View.GONE);
			}
			webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each call posts a new GetMessageEvent for the current header.
	 */
	protected void loadMessage(boolean showPasswordDialog)
	{
		postAccessEvent(new GetMessageEvent(this, headerInfo, showPasswordDialog));
	}

	/**
	 * The gallery opens only when external storage is available and the file is smaller than the
	 * free space. Example: a 5 MB attachment with 3 MB free shows the storage dialog instead.
	 */
	@Override
	public void onAttachmentClick(int position)
	{
		if (isAdded())
		{
			AttachInformation attach = attachAdapter.getItem(position);
			if (canSaveAttach(attach, getActivity()))
			{
				openAttachmentGallery(attach, position);
			}
			else
			{
				showSdCardNotReadyDialog();
			}
		}
	}

	/**
	 * The visible range and thumbnail positions are passed so the gallery can start from where the
	 * strip shows them. The activity transition is switched off both by flag and by
	 * overridePendingTransition.
	 */
	private void openAttachmentGallery(AttachInformation attach, int position)
	{
		int firstVisible = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findFirstVisibleItemPosition();
		int lastVisible = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findLastVisibleItemPosition();
		Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
		intent.putExtra("visible_attachments", createVisibleAttachHolders(position, firstVisible, lastVisible));
		intent.putExtra("current_visible_attach_position", position);
		intent.putExtra("mail_id", headerInfo.getMailMessageId());
		intent.putExtra("folder_id", headerInfo.getFolderId());
		intent.putExtra("from", fromAddress);
		intent.putExtra("start_position", position);
		intent.putExtra("attachments_count", messageContent.getAttachCount());
		intent.putExtra("first_visible_position", firstVisible);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().overridePendingTransition(0, 0);
		startActivityWithCode(intent, RequestCode.ATTACHMENTS_ACTIVITY);
	}

	/**
	 * Walks first through last inclusive. Copies use the adapter's order, so an index here is the
	 * same item's adapter position. Example: first 2, last 4, selected 3 gives three holders with
	 * only the middle one marked selected.
	 */
	private ArrayList<AttachPagerAdapter.AttachHolder> createVisibleAttachHolders(int selected, int first, int last)
	{
		List<AttachInformation> copies = copyAttachments();
		ArrayList<AttachPagerAdapter.AttachHolder> holders = new ArrayList<AttachPagerAdapter.AttachHolder>();
		for (; first <= last; first++)
		{
			AttachInformation attach = copies.get(first);
			AttachmentGalleryActivity.PreviewInfo previewInfo = getPreviewInfo(attach, first);
			holders.add(new AttachPagerAdapter.AttachHolder(attach, previewInfo, first == selected));
		}
		return holders;
	}

	/**
	 * Calls copy on every item in attachments, links and cloud order, matching collectAttachments.
	 */
	private List<AttachInformation> copyAttachments()
	{
		List<AttachInformation> copies = new ArrayList<AttachInformation>();
		for (Attach attach : attachments)
		{
			copies.add(attach.copy());
		}
		for (AttachLink link : attachLinks)
		{
			copies.add(link.copy());
		}
		for (AttachCloud cloud : cloudAttachments)
		{
			copies.add(cloud.copy());
		}
		return copies;
	}

	/**
	 * Returns null when the row's view holder is not laid out or the binder reports no thumbnail
	 * for it.
	 */
	private AttachmentGalleryActivity.PreviewInfo getPreviewInfo(AttachInformation attach, int position)
	{
		RecyclerView.ViewHolder holder = attachmentsGallery.findViewHolderForPosition(position);
		View itemView = holder == null ? null : holder.itemView;
		AttachmentViewBinder binder = new AttachmentViewBinder(getActivity());
		return itemView != null && binder.hasThumbnail(itemView, attach) ? createPreviewInfo(itemView) : null;
	}

	/**
	 * Window coordinates and size give where the thumbnail sits. The local visible rect tells how
	 * much of it shows when the strip clips it at an edge.
	 */
	private AttachmentGalleryActivity.PreviewInfo createPreviewInfo(View itemView)
	{
		AttachmentGalleryActivity.PreviewInfo previewInfo = new AttachmentGalleryActivity.PreviewInfo();
		ImageView thumbnail = (ImageView) itemView.findViewById(R.id.attachment_thumbnail);
		int[] location = new int[2];
		thumbnail.getLocationInWindow(location);
		previewInfo.startX = location[0];
		previewInfo.startY = location[1];
		previewInfo.width = thumbnail.getWidth();
		previewInfo.height = thumbnail.getHeight();
		Rect rect = new Rect();
		thumbnail.getLocalVisibleRect(rect);
		previewInfo.left = rect.left;
		previewInfo.top = rect.top;
		previewInfo.right = rect.right;
		previewInfo.bottom = rect.bottom;
		return previewInfo;
	}

	private Dialog showSdCardNotReadyDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * The comparison is strict. Example: a file exactly as large as the free space is refused.
	 */
	private static boolean canSaveAttach(AttachInformation attach, Context context)
	{
		return AttachmentHelper.isExternalStorageAvailable(context)
				&& attach.getFileSizeInBytes() < AttachmentHelper.getSDCardAvailableSpace(context);
	}

	/**
	 * The read button is unchecked before the mark request goes out, so the header shows the
	 * message as read straight away.
	 */
	public void markAsReadIfNew()
	{
		if (headerInfo.isNew())
		{
			setReadChecked(false);
			postAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
		}
	}

	/**
	 * Decides from the header's flag, not the button, so the choice follows the last header
	 * received.
	 */
	public void toggleFlag()
	{
		if (headerInfo.isFlagged())
		{
			markUnflagged();
		}
		else
		{
			markFlagged();
		}
	}

	/**
	 * A new message is marked read, through UNREAD_UNSET; otherwise it is marked unread, through
	 * UNREAD_SET.
	 */
	public void toggleRead()
	{
		if (headerInfo.isNew())
		{
			markRead();
		}
		else
		{
			markUnread();
		}
	}

	/**
	 * Each mark method posts its operation for the header's id, then logs a Message_Action event
	 * with the action name and whether threads are on.
	 */
	@Analytics
	private void markUnread()
	{
		postAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_SET, headerInfo.getMailMessageId()));
		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Action", String.valueOf("MarkUnread"));
		values.put("Thread", String.valueOf(isThreadEnabled()));
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", values);
		}
	}

	@Analytics
	private void markRead()
	{
		postAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Action", String.valueOf("MarkRead"));
		values.put("Thread", String.valueOf(isThreadEnabled()));
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", values);
		}
	}

	@Analytics
	private void markUnflagged()
	{
		postAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET, headerInfo.getMailMessageId()));
		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Action", String.valueOf("MarkUnflag"));
		values.put("Thread", String.valueOf(isThreadEnabled()));
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", values);
		}
	}

	@Analytics
	private void markFlagged()
	{
		postAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_SET, headerInfo.getMailMessageId()));
		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Action", String.valueOf("MarkFlag"));
		values.put("Thread", String.valueOf(isThreadEnabled()));
		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", values);
		}
	}

	/**
	 * A tap on the bubble shows contact info and a long press opens the address popup. The avatar
	 * is requested from the application's image loader.
	 */
	private View createBubbleView(EmailAddress address)
	{
		View bubble = getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
		bubble.setOnClickListener(new AddressClickListener(address));
		bubble.setOnLongClickListener(new AddressLongClickListener(address));
		((TextView) bubble.findViewById(R.id.text)).setText(address.getDisplayName());
		ImageView icon = (ImageView) bubble.findViewById(R.id.left_icon);
		mailApplication.getImageLoader().loadAvatar(icon, address.getEmail(), address.getName(), getActivity());
		return bubble;
	}

	private void showContactInfo(EmailAddress address)
	{
		toolbarHost.showContactInfo(new ContactInfoFragment.ContactInfo(address.getName(), address.getEmail(), address.toString()));
	}

	private void showAddressPopup(View anchor, EmailAddress address)
	{
		new BubblePopupWindow(getActivity(), address, this).showAsDropDown(anchor, 0, 0);
	}

	/**
	 * Checked means the message is new. The button is enabled each time, which reverses the
	 * disabling done in showAccessDenied.
	 */
	private void setReadChecked(boolean isNew)
	{
		readButton.setChecked(isNew);
		readButton.setEnabled(true);
	}

	/**
	 * Action mode changes the toolbar height, so the header padding follows it in both directions.
	 */
	@Override
	public void onActionModeStarted()
	{
		setHeaderPadding(true);
	}

	@Override
	public void onActionModeFinished()
	{
		setHeaderPadding(false);
	}

	/**
	 * Requires loaded content. An empty subject becomes the placeholder text before it goes to
	 * SavePdfLoader, and the loader uses the printTask set by setPrintAdapter.
	 */
	@Override
	public Loader<String> onCreateLoader(int arg0, Bundle arg1)
	{
		String subject = getMessageContent().getSubject();
		if (TextUtils.isEmpty(subject))
		{
			subject = getString(R.string.mailbox_mailmessage_empty_subject);
		}
		return new SavePdfLoader(getAppContext(), printTask, subject);
	}

	@Override
	public void onLoaderReset(Loader arg0)
	{
	}

	/**
	 * Destroying the loader means the next setPrintAdapter call starts a fresh one instead of
	 * receiving this old result.
	 */
	public void showLoaderResult(Loader<String> loader, String path)
	{
		getLoaderManager().destroyLoader(loader.getId());
		Toast.makeText(getAppContext(), path, Toast.LENGTH_LONG).show();
	}

	/**
	 * Clicks that arrive after the fragment has left its activity are ignored. FlagClickListener
	 * below does the same.
	 */
	private final class ReadStateClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if (getActivity() != null)
			{
				toggleRead();
			}
		}
	}

	private final class FlagClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (getActivity() != null)
			{
				toggleFlag();
			}
		}

	}

	private int getLineHeightPadding()
	{
		return lineHeightPadding;
	}

	/**
	 * The keys match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("selected_attach", selectedAttach);
		outState.putBoolean("menu_visibility", isMenuVisible());
		outState.putParcelable("extra_image_loader_state", imagePresenter.saveState());
	}

	private HeaderInfo<MailMessageContent> toHeaderInfo(MailMessageContent content)
	{
		return new MessageContentHeaderInfo(content, headerInfo);
	}

	/**
	 * Text fields come from the loaded content. Flag, read state, folder, account and thread come
	 * from the wrapped header, and the setters write through to it, so flag and read changes stay
	 * in that header.
	 */
	private static class MessageContentHeaderInfo extends HeaderInfo<MailMessageContent>
	{
		public static final Parcelable.Creator<MessageContentHeaderInfo> CREATOR = new Parcelable.Creator<MessageContentHeaderInfo>()
		{

			@Override
			public MessageContentHeaderInfo createFromParcel(Parcel in)
			{
				return new MessageContentHeaderInfo(in);
			}

			@Override
			public MessageContentHeaderInfo[] newArray(int size)
			{
				return new MessageContentHeaderInfo[size];
			}
		};
		private static final long serialVersionUID = 9167858362537254539L;
		private HeaderInfo<?> mMailHeader;

		MessageContentHeaderInfo(MailMessageContent content, HeaderInfo<?> mailHeader)
		{
			super(content);
			this.mMailHeader = mailHeader;
		}

		/**
		 * Reads in the order writeToParcel writes: the content through the superclass, then the
		 * wrapped header.
		 */
		private MessageContentHeaderInfo(Parcel in)
		{
			super(in.readParcelable(MailMessageContent.class.getClassLoader()));
			mMailHeader = (HeaderInfo<?>) in.readParcelable(HeaderInfo.class.getClassLoader());
		}

		@Override
		public String getMailMessageId()
		{
			return getItem().getId();
		}

		@Override
		public String getSubject()
		{
			return getItem().getSubject();
		}

		@Override
		public String getFrom()
		{
			return getItem().getFromFull();
		}

		@Override
		public String getTo()
		{
			return getItem().getTo();
		}

		@Override
		public String getCc()
		{
			return getItem().getCC();
		}

		@Override
		public String getDate(Context cx)
		{
			return DateFormatter.getInstance().format(getItem().getFullDate(), cx);
		}

		@Override
		public java.util.Date getDate()
		{
			return new Date(getItem().getFullDate());
		}

		@Override
		public boolean hasAttachments()
		{
			return getItem().getAttachCount() != 0;
		}

		@Override
		public boolean isFlagged()
		{
			return mMailHeader.isFlagged();
		}

		@Override
		public boolean isNew()
		{
			return mMailHeader.isNew();
		}

		@Override
		public String getAccountName()
		{
			return mMailHeader.getAccountName();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeParcelable(mMailHeader, flags);
		}

		@Override
		public void setFlagged(boolean isFlagged)
		{
			mMailHeader.setFlagged(isFlagged);
		}

		@Override
		public long getFolderId()
		{
			return mMailHeader.getFolderId();
		}

		@Override
		public String getThreadId()
		{
			return mMailHeader.getThreadId();
		}

		@Override
		public void setIsNew(boolean isNew)
		{
            mMailHeader.setIsNew(isNew);
		}
	}

	void setFlaggedState(boolean isFlagged)
	{
		flaggedButton.setChecked(isFlagged);
		flaggedButton.setEnabled(true);
	}

	/**
	 * Sets the subject, buttons, date and addresses from the given header and re-installs the
	 * toggle listener. A long press on the date copies it.
	 */
	private void bindHeader(HeaderInfo<?> headerInfo, boolean isDateClickable)
	{
		setSubject(headerInfo.getSubject());
		setButtonsEnabled(headerInfo.isComparableWithMailMessage());
		setFlaggedState(headerInfo.isFlagged());
		setReadChecked(headerInfo.isNew());
		String date = headerInfo.getDate(getActivity().getApplicationContext());
		dateView.setText(date);
		dateView.setOnLongClickListener(new ClipboardCopyListener(R.string.clipboard_label_date, date));
		bindAddresses(headerInfo, isDateClickable);
		setupToggle();
	}

	/**
	 * A null or empty subject becomes the placeholder text, and the long-press copy then copies
	 * the placeholder too.
	 */
	private void setSubject(String subjectString)
	{
		if (TextUtils.isEmpty(subjectString))
		{
			subjectString = getString(R.string.mailbox_mailmessage_empty_subject);
		}
		subjectView.setText(subjectString);
		subjectView.setOnLongClickListener(new ClipboardCopyListener(R.string.clipboard_label_subject, subjectString));
	}

	/**
	 * The toggle view is the from row's left label view. The to and cc dividers hide when the
	 * matching field is empty.
	 */
	protected void bindAddresses(HeaderInfo<?> headerInfo, boolean isDateClickable)
	{
		fromToLayout.setVisibility(View.VISIBLE);
		addAddressRowWithViews(fromBlock, headerInfo.getFrom(), R.string.mailbox_from, toggleView, null);
		addAddressRow(toBlock, headerInfo.getTo(), R.string.mailbox_to);
		addAddressRow(ccBlock, headerInfo.getCc(), R.string.mailbox_cc);
		ccAddressTopDivider.setVisibility(TextUtils.isEmpty(headerInfo.getCc()) ? View.GONE : View.VISIBLE);
		toAddressTopDivider.setVisibility(TextUtils.isEmpty(headerInfo.getTo()) ? View.GONE : View.VISIBLE);
	}

	protected void addAddressRow(LetterView fromAddressView, String to, int label)
	{
		addAddressRowWithViews(fromAddressView, to, label, null, null);
	}

	/**
	 * Clears the row first so rebinding does not duplicate bubbles. Each parsed address with an
	 * email gets a bubble. An empty value shows rightView if given and otherwise hides the row.
	 * Example: to equal to "" with no rightView hides the row. A value whose addresses all lack an
	 * email leaves the row visible with only its labels.
	 */
	protected void addAddressRowWithViews(LetterView destinationView, String to, int label, View leftView, View rightView)
	{
		destinationView.clearAddresses();
		View toLabel = LayoutInflater.from(getActivity()) //
		.inflate(R.layout.mailview_header_to_label, null);
		((TextView) toLabel.findViewById(R.id.label)).setText(label);
		destinationView.setLabelViews(toLabel, leftView == null ? new View(getActivity()) : leftView);
		destinationView.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(to))
		{
			for (EmailAddress address : AddressParser.parse(to))
			{
				if (address.getEmail() != null)
				{
					destinationView.addView(createBubbleView(address), createAddressLayoutParams());
				}
			}
		}
		else
		{
			if (rightView != null)
			{
				destinationView.addView(rightView, createAddressLayoutParams());
			}
			else
			{
				destinationView.setVisibility(View.GONE);
			}
		}
	}

	private static LinearLayout.LayoutParams createAddressLayoutParams()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Each bind replaces the earlier listener. When the hidden block really changed, the button
	 * width is set to its current label width plus padding. When the animator reported no change,
	 * the checked state is reverted.
	 */
	private void setupToggle()
	{
		if (toggleView != null)
		{
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked)
				{
					boolean switched = toggleHiddenBlock(checked);
					if (switched)
					{
						ViewGroup.LayoutParams layoutParams = buttonView.getLayoutParams();
						int hiddenWidth = toggleButton.getPaddingLeft() + toggleButton.getPaddingRight();
						String toggleText = (checked) ? toggleButton.getTextOn().toString() : toggleButton.getTextOff().toString();
						hiddenWidth += (int) toggleButton.getPaint().measureText(toggleText.toUpperCase());
						layoutParams.width = hiddenWidth;
						buttonView.setLayoutParams(layoutParams);
					}
					else
					{
						buttonView.setChecked(!checked);
					}

				}
			});
		}
	}

	/**
	 * Returns false when the block is already in the requested state, or when the animator's
	 * collapse or expand returns false.
	 */
	protected boolean toggleHiddenBlock(boolean show)
	{
		webView.invalidate();
		boolean isVisible = hiddenBlock.getVisibility() == View.VISIBLE;
		boolean switched = false;
		if (isVisible && !show)
		{
			switched = headerScroller.collapse();
		}
		else if (!isVisible && show)
		{
			switched = headerScroller.expand();
		}
		return switched;
	}

	/**
	 * Copies every attachment kind from the content. The gallery shows only when the count is
	 * above zero and the list is not null. When links exist but the first has no file id, fresh
	 * links are requested.
	 */
	private void bindAttachments()
	{
		attachCount = messageContent.getAttachCount();
		attachments = messageContent.getAttachList(Attach.Disposition.ATTACHMENT);
		attachLinks = messageContent.getAttachLinksList();
		cloudAttachments = messageContent.getAttachmentsCloud();
        fromAddress = messageContent.getFrom();

        if (attachCount > 0 && attachments != null)
        {
            attachmentsGallery.setVisibility(View.VISIBLE);
            attachmentsGallery.setItemAnimator(new GalleryItemAnimator());
            attachmentsGallery.addItemDecoration(new AttachmentSpacingDecoration(getActivity()));
            List<AttachInformation> all = new ArrayList<AttachInformation>();
            all.addAll(attachments);
            if (!attachLinks.isEmpty())
            {
                all.addAll(attachLinks);
                if (!hasDownloadableLink())
                {
                    requestAttachLinks();
                }
            }
            all.addAll(cloudAttachments);
            attachAdapter = new ClickableAttachmentAdapter<AttachInformation>(getActivity(), all, this);
            attachmentsGallery.setAdapter(attachAdapter);
            attachCounterView.setVisibility(View.VISIBLE);
            attachCountLabel.setText(AttachmentHelper.getAttachmentsLabelText(getContext(), all));


        }
        else
        {
            attachmentsGallery.setVisibility(View.GONE);
        }
    }

    /**
     * Looks only at the first link. Example: an empty list gives false, and a first link with a
     * file id gives true.
     */
    private boolean hasDownloadableLink()
    {
        Iterator<AttachLink> iterator = attachLinks.iterator();
        return iterator.hasNext() && iterator.next().getFileId() != null;
    }

    /**
     * Needs a link group id. The refreshed links come back through RefreshAttachLinksEvent into
     * updateAttachments.
     */
    private void requestAttachLinks()
    {
        if (messageContent.getAttachLinkGroupId() != null)
        {
            postAccessEvent(new RefreshAttachLinksEvent(this));
        }
    }

    @Override
	public void onMessageLoadingStarted()
	{
		requestState(State.LOADING_CONTENT);
	}

	/**
	 * An OK status stores the content before requesting LOADED_CONTENT_OK, because that state
	 * reads messageContent. Any other result requests LOAD_ERROR, and retry is allowed unless the
	 * result is NO_MSG.
	 */
	@Override
	public void onMessageLoaded(BaseCommand<?, ?> cmd)
	{
		Object result = cmd.getResult();
		if (result instanceof CommandStatus.OK)
		{
			messageContent = (MailMessageContent) ((CommandStatus.OK<?>) result).getData();
			requestState(State.LOADED_CONTENT_OK);
		}
		else
		{
			canRetry = !(result instanceof MailCommandStatus.NO_MSG);
			requestState(State.LOAD_ERROR);
		}
	}

	@Override
	public void onMessageAccessDenied()
	{
		requestState(State.ACCESS_DENIED);
	}

	@Override
	public void onMessageLoadFailed()
	{
		requestState(State.LOAD_ERROR);
	}


	/**
	 * Shows the show-images bar and stops the WebView from loading images, network images
	 * included.
	 */
	@Override
	public void onPrimaryAction()
	{
		if (showImagesLayout != null)
		{
			showImagesLayout.setVisibility(View.VISIBLE);
		}
		if (webView != null)
		{
			webView.getSettings().setLoadsImagesAutomatically(false);
			webView.getSettings().setBlockNetworkImage(true);
		}
	}

	/**
	 * Hides the show-images bar and lets the WebView load images again, network images included.
	 */
	@Override
	public void onSecondaryAction()
	{
		if (showImagesLayout != null)
		{
			showImagesLayout.setVisibility(View.GONE);
		}
		if (webView != null)
		{
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setBlockNetworkImage(false);
		}
	}

	/**
	 * Reloads the body HTML only in the loaded or rendered states, so nothing is loaded while
	 * loading, after an error or when access is denied.
	 */
	@Override
	public void onDismiss()
	{
		if (state == State.LOADED_CONTENT_OK || state == State.RENDERED)
		{
			loadHtmlData();
		}
	}

	public HeaderInfo<?> getHeaderInfo()
	{
		return headerInfo;
	}

	public MailMessageContent getMessageContent()
	{
		return messageContent;
	}

	protected View getToggleView()
	{
		return toggleView;
	}

	protected LetterView getToLetterView()
	{
		return toBlock;
	}

	protected LetterView getFromLetterView()
	{
		return fromBlock;
	}

	protected LetterView getCcLetterView()
	{
		return ccBlock;
	}

	protected WebView getWebView()
	{
		return webView;
	}

	protected View getCcDivider()
	{
		return ccAddressTopDivider;
	}

	protected View getToDivider()
	{
		return toAddressTopDivider;
	}

	/**
	 * Refreshes the header from the message cache. It is called on view creation and whenever the
	 * observed message data changes.
	 */
	private void reloadMessage()
	{
		postAccessEvent(new UpdateMessageEvent(this, headerInfo));
	}

	/**
	 * Loads the cached messages of the header's folder and replaces the header with one built from
	 * the message whose id matches. No match leaves the header unchanged. A folder denial requests
	 * ACCESS_DENIED only while the fragment is added, and marks the event logically complete.
	 */
	@LogConfig(logLevel = Level.D, logTag = "UpdateMessageEvent")
	private static class UpdateMessageEvent extends FragmentAccessEvent<MailViewFragment>
	{
		private static final long serialVersionUID = 9074578488588399815L;
		private final HeaderInfo<?> mMailHeader;

		protected UpdateMessageEvent(MailViewFragment fragment, HeaderInfo<?> mailHeader)
		{
			super(fragment);
			mMailHeader = mailHeader;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			List<MailMessage> mMailMessages = (List<MailMessage>) ((EntityManager.EntityLoader) getDataManagerOrThrow().getMessagesLoader().getFromCache(mMailHeader.getFolderId()).withAccessCallBack(accessCallBackHolder)).load();
			MailViewFragment mailViewFragment = getFragmentOrThrow();
			for (MailMessage mailMessage : mMailMessages)
			{
				if (mailMessage.getId().equals(mMailHeader.getMailMessageId()))
				{
					mailViewFragment.setHeaderInfo(new MailMessageHeaderInfo(mailMessage));
				}
			}
			onEventComplete();
		}

		@Override
		public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder)
		{
			MailViewFragment fragment = getFragment();
			if (fragment != null && fragment.isAdded())
			{
				fragment.requestState(State.ACCESS_DENIED);
				setIsLogicallyComplete(true);
			}
		}

		@Override
		public void onAttach(MailViewFragment fragment)
		{
			super.onAttach(fragment);
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
		}
	}

	/**
	 * Prints only when the content query returns OK; any other status does nothing.
	 */
	private final CommandCompleteListener2 printCallback = new CommandCompleteListener2()
	{
		@Override
		public void onCommandComplete(BaseCommand command)
		{
			if (AbstractDaoCommand.statusOK(command.getResult()))
			{
				AsyncDbHandler.CommonResponse<?, ?> commonResponse = (AsyncDbHandler.CommonResponse<?, ?>) command.getResult();
				MailMessageContent messageContent = (MailMessageContent) commonResponse.getItem();
				new MailPrinter(mailApplication, messageContent).print(getActivity());
			}
		};
	};

	/**
	 * PdfExporter is given webClient. That client's onPageFinished calls setPrintAdapter, which
	 * restarts loader 7, and the path that SavePdfLoader returns is shown by showLoaderResult.
	 */
	private final CommandCompleteListener2 saveAsPdfCallback = new CommandCompleteListener2()
	{
		@Override
		public void onCommandComplete(BaseCommand cmd)
		{
			if (AbstractDaoCommand.statusOK(cmd.getResult()))
			{
				AsyncDbHandler.CommonResponse<?, ?> commonResponse = (AsyncDbHandler.CommonResponse<?, ?>) cmd.getResult();
				MailMessageContent messageContent = (MailMessageContent) commonResponse.getItem();
				new PdfExporter(mailApplication, messageContent).exportWith(webClient);
			}
		};
	};
	/**
	 * Watches the mail message content type. onChanged refreshes the header; invalidation is
	 * ignored.
	 */
	private final ResourceObserver resourceObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.gmail.google.mail.app.content.mail_message")
	{

		@Override
		public void onChanged()
		{
			reloadMessage();
		}

		@Override
		public void onInvalidated()
		{
			// do nothing
		}
	};
	/**
	 * Returns the application object rather than the activity. Toasts, the PDF loader and the
	 * print logo asset use it.
	 */
	private Context getAppContext()
	{
		return mailApplication;
	}

	private class AddressClickListener implements View.OnClickListener
	{
		private final EmailAddress address;

		private AddressClickListener(EmailAddress address)
		{
			this.address = address;

		}

		@Override
		public void onClick(View v)
		{
			showContactInfo(address);
		}
	}

	private class AddressLongClickListener implements View.OnLongClickListener
	{
		private final EmailAddress address;

		private AddressLongClickListener(EmailAddress address)
		{
			this.address = address;
		}

		@Override
		public boolean onLongClick(View v)
		{
			showAddressPopup(v, address);
			return true;
		}
	}

	/**
	 * The buttons update only once the header views exist. The options menu is always invalidated
	 * because folder-based items read the header.
	 */
	private void setHeaderInfo(HeaderInfo<?> newHeaderInfo)
	{
		headerInfo = newHeaderInfo;
		if (readButton != null && flaggedButton != null)
		{
			setButtonsEnabled(headerInfo.isComparableWithMailMessage());
			setReadChecked(headerInfo.isNew());
			setFlaggedState(headerInfo.isFlagged());
		}
		getActivity().invalidateOptionsMenu();
	}


	/**
	 * Only the vertical offset is forwarded to the direction tracker.
	 */
	public static class ScrollListener implements MailMessageContainer.OnScrollListener
	{
		private final ViewAnimationController.ScrollDirectionTracker scrollHandler;

		public ScrollListener(Context context, ViewAnimationController.VisibilityController vc)
		{
			this.scrollHandler = new ViewAnimationController.ScrollDirectionTracker(context, vc);
		}

		@Override
		public void onScrolled(MailMessageContainer host, int left, int top)
		{
			scrollHandler.onScrolled(top);
		}
	}

	/**
	 * Released means the toolbar animation may run. That holds when this is not the active
	 * fragment, or when the scroll is more than toolbar_min_height from both ends. Example: with a
	 * minimum of 56 and a maximum scroll of 1000, a scroll of 30 is near the top and 960 is near
	 * the bottom, since 944 is less than 960.
	 */
	private class ScrollStateChecker implements ViewAnimationController.AnimationBlocker
	{

		@Override
		public boolean isReleased()
		{
			return !isActiveFragment() || (!isNearTop() && !isNearBottom());
		}

		public boolean isNearTop()
		{
			return messageContainer.getScrollContainerY() < toolbarMinHeight(messageContainer.getContext());
		}

		private int toolbarMinHeight(Context context)
		{
			return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
		}

		public boolean isNearBottom()
		{
			return messageContainer.getMaxScrollContainerY() - toolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
		}
	}

	private class SaveToCloudClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			saveToCloud();
		}
	}

	/**
	 * Email is checked before web link, because a mailto anchor that passes the web-link test
	 * should still get the email menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == webView.getId())
		{
			WebView.HitTestResult result = webView.getHitTestResult();
			if (isEmailLink(result))
			{
				menu.add(0, R.id.action_email_copy, 0, getString(R.string.action_email_copy)).setOnMenuItemClickListener(this);
				menu.add(0, R.id.action_email_send, 0, getString(R.string.action_email_send)).setOnMenuItemClickListener(this);
				menu.add(0, R.id.action_email_find, 0, getString(R.string.action_email_find)).setOnMenuItemClickListener(this);
			}
			else if (isWebLink(result))
			{
				menu.add(0, R.id.action_link_open, 0, getString(R.string.action_link_open)).setOnMenuItemClickListener(this);
				menu.add(0, R.id.action_link_copy, 0, getString(R.string.action_link_copy)).setOnMenuItemClickListener(this);
				menu.add(0, R.id.action_link_share, 0, getString(R.string.action_link_share)).setOnMenuItemClickListener(this);
			}
		}
	}

	private static boolean isEmailLink(WebView.HitTestResult result)
	{
		return extractEmail(result) != null;
	}

	/**
	 * True only for an anchor whose target matches the platform web URL pattern.
	 */
	private static boolean isWebLink(WebView.HitTestResult result)
	{
		return result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && result.getExtra() != null
				&& Patterns.WEB_URL.matcher(result.getExtra()).matches();
	}

	@Nullable
	private static String extractEmail(WebView.HitTestResult result)
	{
		String email = null;
		boolean plainEmailLink = result != null && result.getType() == WebView.HitTestResult.EMAIL_TYPE;
		if (plainEmailLink)
		{
			email = result.getExtra();
		}
		else if (isWebLink(result))
		{
			String url = extractUrl(result);
			try
			{
				Matcher matcher = MailWebViewClient.getMailtoPattern().matcher(url);
				if (matcher.matches())
				{
					final String group = matcher.group(4);
					String emailFromUrl = URLDecoder.decode(group, "UTF-8");
					emailFromUrl = emailFromUrl.substring("mailto:".length());
					email = emailFromUrl;
				}
			} catch (UnsupportedEncodingException e)
			{
			}
		}
		return email;
	}

	/**
	 * Each action reads the hit test again at click time instead of keeping the value from menu
	 * creation.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_email_copy:
			copyEmail(extractEmail(webView.getHitTestResult()));
			return true;
		case R.id.action_email_send:
			composeEmailTo(extractEmail(webView.getHitTestResult()));
			return true;
		case R.id.action_email_find:
			searchFrom(extractEmail(webView.getHitTestResult()));
			return true;
		case R.id.action_link_open:
			openLink();
			return true;
		case R.id.action_link_copy:
			copyLink();
			return true;
		case R.id.action_link_share:
			shareLink();
			return true;
		}
		return false;
	}

	private void copyLink()
	{
		new ClipboardCopyListener(R.string.clipboard_label_url, extractUrl(webView.getHitTestResult()), R.string.copied_to_clipboard_toast_url).copyAndToast(getActivity());
	}

	private void openLink()
	{
		String url = extractUrl(webView.getHitTestResult());
		CustomTabsHelper.openLink(getActivity(), url);
	}

	private void shareLink()
	{
		String url = extractUrl(webView.getHitTestResult());
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.setType("text/plain");
		startActivity(intent);
	}

	/**
	 * The result must not be null, since its extra is read directly.
	 */
	private static String extractUrl(WebView.HitTestResult result)
	{
		return result.getExtra();
	}

	@Override
	public void copyEmail(String emailAddress)
	{
		new ClipboardCopyListener(R.string.clipboard_label_email, emailAddress, R.string.copied_to_clipboard_toast_email).copyAndToast(getActivity());
	}

	@Override
	public void composeEmail(EmailAddress emailAddress)
	{
		composeEmailTo(emailAddress.toString());
	}

	/**
	 * Sends ACTION_SEND with text/plain explicitly to SharingActivity in this app's own package,
	 * with the address as a one-element EXTRA_EMAIL array.
	 */
	public void composeEmailTo(String emailAddress)
	{
		startActivity(WriteActivity.createActionIntent(Intent.ACTION_SEND).setClass(getActivity(), SharingActivity.class)
				.addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain").setPackage(getActivity().getPackageName())
				.putExtra(Intent.EXTRA_EMAIL, new String[]
				{ emailAddress }));
	}

	/**
	 * Opens search with a from-address query and the FROM search type, without an animation.
	 */
	@Override
	public void searchFrom(String emailAddress)
	{
		startActivity(new Intent(getActivity(), SearchActivity.class)
				.putExtra("extra_search_query", (Parcelable) MailboxSearch.createSearchForFrom(emailAddress))
				.putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString()).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * The folder dialog gets the current folder id and an editor bound to this message. Its tag is
	 * one that dismissDialogs removes.
	 */
	@Analytics
	public void moveMessage()
	{

		FolderSelectDialog sfd = FolderSelectDialog.newInstance(R.string.action_move_to_folder, headerInfo.getFolderId(),
				new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
				new MailsUndoStringProvider(1), new WaitForActionDialogComplereFactory());
		sfd.setRequestCode(RequestCode.MOVE_DIALOG);
		getFragmentManager().beginTransaction().add(sfd, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> moveMap = new LinkedHashMap<String, String>();
		moveMap.put("Action", String.valueOf("Move"));
		moveMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", moveMap);
		}

	}

	/**
	 * Removes any dialog this fragment may have added under these tags. Tags with no fragment are
	 * skipped.
	 */
	public void dismissDialogs()
	{
		removeDialogByTag("MoveTrash");
		removeDialogByTag("MoveFromTrash");
		removeDialogByTag("MarkSpam");
		removeDialogByTag("MarkNoSpam");
		removeDialogByTag("MoveCompleteDialog");
		removeDialogByTag("FOLDER_SELECTION_DIALOG");
		removeDialogByTag("MarkSpamComplete");
		removeDialogByTag("tag_selsec_emails_spinner");
		removeDialogByTag("save_all_attaches_dialog");
	}

	/**
	 * The pending transactions are executed at once, so the dialog is gone before the next tag is
	 * looked up.
	 */
	private void removeDialogByTag(String tag)
	{
		Fragment confirmDialog = null;
		if (isAdded())
		{
			confirmDialog = getFragmentManager().findFragmentByTag(tag);
		}
		if (confirmDialog != null)
		{
			getFragmentManager().beginTransaction().remove(confirmDialog).commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * For folder id 500002 the message goes to the remove-from-trash dialog; in every other folder
	 * it goes to the move-to-bin dialog.
	 */
	private void deleteMessage()
	{
		if (headerInfo.getFolderId() != 500002L)
		{
			moveToBin();
		}
		else
		{
			removeFromTrash();
		}
	}

	@Analytics
	private void removeFromTrash()
	{

		RepeatConfirmDialogFragment confirmDialog = RemoveFromTrashDialogFragment.newInstance(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
                new MailsUndoStringProvider(1), new WaitForActionDialogComplereFactory());
		confirmDialog.setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG);
		getFragmentManager().beginTransaction().add(confirmDialog, "MoveFromTrash").commitAllowingStateLoss();

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> deleteMap = new LinkedHashMap<String, String>();
		deleteMap.put("Action", String.valueOf("Delete"));
		deleteMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", deleteMap);
		}


	}

	@Analytics
	private void moveToBin()
	{
		RepeatConfirmDialogFragment confirmDialog = MoveToBinDialogFragment.newInstance(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
				new MailsUndoStringProvider(1), new WaitForActionDialogComplereFactory());
		confirmDialog.setRequestCode(RequestCode.REMOVE_DIALOG);
		getFragmentManager().beginTransaction().add(confirmDialog, "MoveTrash").commitAllowingStateLoss();

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Action", String.valueOf("MoveToBin"));
		values.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", values);
		}

	}

	/**
	 * Marking as spam goes through CheckSenderInAddressBookCompleteDialog, and its result returns
	 * under SPAM_DIALOG.
	 */
	@Analytics
	private void markAsSpam()
	{
		CheckSenderInAddressBookCompleteDialog sfd = CheckSenderInAddressBookCompleteDialog.newInstance(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()), new MailsUndoStringProvider(1));
		sfd.setRequestCode(RequestCode.SPAM_DIALOG);
		getFragmentManager().beginTransaction().add(sfd, "MarkSpam").commitAllowingStateLoss();

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> spamMap = new LinkedHashMap<String, String>();
		spamMap.put("Action", String.valueOf("MarkSpam"));
		spamMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", spamMap);
		}


	}

	@Analytics
	private void markAsNotSpam()
	{
		RepeatConfirmDialogFragment confirmDialog = MarkNoSpamDialog.newInstance(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()), new MailsUndoStringProvider(1));
		confirmDialog.setRequestCode(RequestCode.NO_SPAM_DIALOG);
		getFragmentManager().beginTransaction().add(confirmDialog, "MarkNoSpam").commitAllowingStateLoss();


		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> notSpamMap = new LinkedHashMap<String, String>();
		notSpamMap.put("Action", String.valueOf("MarkNotSpam"));
		notSpamMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", notSpamMap);
		}


	}

	/**
	 * The move dialog targets folder id 500009, and its request code comes from the ARCHIVE action
	 * for mail.
	 */
	@Analytics
	private void archiveMessage()
	{
		ActionDialog archiveDialog = MoveToFolderDialog.newInstance(500009L, new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()), new MailsUndoStringProvider(1));
		archiveDialog.setRequestCode(EntityAction.ARCHIVE.getCode(EntityAction.Entity.MAIL));
		getFragmentManager().beginTransaction().add(archiveDialog, "MoveCompleteDialog").commitAllowingStateLoss();

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> archiveMap = new LinkedHashMap<String, String>();
		archiveMap.put("Action", String.valueOf("Archive"));
		archiveMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", archiveMap);
		}

	}

	/**
	 * Requests the message HTML for the current login, and printCallback prints the returned
	 * content.
	 */
	@Analytics
	private void printMessage()
	{
		commonDataManager.submitRequest(new SelectMailContent(mailApplication, new SelectMailContent.Params(getMessageId(), commonDataManager.getMailboxContext().getProfile().getLogin(), SelectMailContent.ContentType.HTML)), printCallback);

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> printMap = new LinkedHashMap<String, String>();
		printMap.put("Action", String.valueOf("Print"));
		printMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", printMap);
		}


	}

	@Analytics
	private void unsubscribe()
	{
		ActionDialog unsubscribeDialog = UnsubscribeCompleteDialog.newInstance(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()));
		unsubscribeDialog.setRequestCode(EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));
		getFragmentManager().beginTransaction().add(unsubscribeDialog, "UnsubscribeCompleteDialog").commitAllowingStateLoss();

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> unsubscribeMap = new LinkedHashMap<String, String>();
		unsubscribeMap.put("Action", String.valueOf("Unsubscribe"));
		unsubscribeMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", unsubscribeMap);
		}

	}

	private boolean isDirectoryReady(File attachDirectory) {
		return attachDirectory.exists() && attachDirectory.isDirectory();
	}

	/**
	 * Creates the default directory with mkdir, one level only, when it is missing, then checks
	 * again. When the directory is ready it requests the HTML for the PDF export; otherwise it
	 * toasts the missing path.
	 */
	private void saveAttachmentsToDirectory()
	{
		final File attachDirectory = new File(AttachmentHelper.getDefaultAttachDirectory());
		if (!isDirectoryReady(attachDirectory))
		{
			attachDirectory.mkdir();
		}
		if (isDirectoryReady(attachDirectory))
		{
			commonDataManager.submitRequest(new SelectMailContent(mailApplication, new SelectMailContent.Params(getMessageId(), commonDataManager.getMailboxContext().getProfile().getLogin(), SelectMailContent.ContentType.HTML)), saveAsPdfCallback);
		}
		else
		{
			String message = getAppContext().getString(R.string.directory_not_exist, AttachmentHelper.getDefaultAttachDirectory());
			Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same id 7 is used by initLoader, restartLoader and hasLoader, so all three refer to one
	 * loader.
	 */
	private void initLoader()
	{
		getLoaderManager().initLoader(7, null, this);
	}

	private void restartLoader()
	{
		getLoaderManager().restartLoader(7, null, this);
	}

	private boolean hasLoader()
	{
		Loader<Object> loader = (Loader<Object>) getLoaderManager().getLoader(7);
		return loader != null;
	}

	/**
	 * The restart is needed because onCreateLoader reads printTask, and only a new loader picks up
	 * the new adapter.
	 */
	public void setPrintAdapter(PrintDocumentAdapter adapter)
	{
		printTask = new PrintAdapterHolder(getActivity(), adapter);
		restartLoader();
	}

	public boolean hasMultipleRecipients()
	{
		return getMessageContent() != null && getMessageContent().getRecipientsCount() > 1;
	}

	/**
	 * Unsubscribe is refused in folders 950, 500002 and 500001, and for folder id -1.
	 */
	private boolean isUnsubscribeAllowedInFolder()
	{
		long folderId = headerInfo.getFolderId();
		return folderId != 950L && folderId != 500002L && folderId != 500001L && folderId != -1L;
	}

	/**
	 * Reply, reply all, forward and redirect each take their intent action from a string resource
	 * and pass the current header as new-mail parameters. Reply sets reply_all to false.
	 */
	@Analytics
	public void reply()
	{
		Intent intent = WriteActivity.createActionIntent(getString(R.string.action_reply));
		intent.putExtra("reply_all", false);
		intent.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
		startActivity(intent);
		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> replyMap = new LinkedHashMap<String, String>();
		replyMap.put("Action", String.valueOf("Reply"));
		replyMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", replyMap);
		}

	}

	/**
	 * Kept through shrinking because the analytics maps call it in many places.
	 */
	@Keep
	private boolean isThreadEnabled()
	{
		return SettingsActivity.isThreadsEnabled(getActivity());
	}

	/**
	 * Unlike reply, this also passes the data manager's current folder id as previous_folder.
	 */
	@Analytics
	public void replyAll()
	{
		Intent intent = WriteActivity.createActionIntent(getString(R.string.action_reply));
		intent.putExtra("reply_all", true);
		intent.putExtra("previous_folder", commonDataManager.getCurrentFolderId());
		intent.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
		startActivity(intent);

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> replyAllMap = new LinkedHashMap<String, String>();
		replyAllMap.put("Action", String.valueOf("replyAll"));
		replyAllMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", replyAllMap);
		}

	}

	@Analytics
	public void forward()
	{
		Intent intent = WriteActivity.createActionIntent(getString(R.string.action_forward));
		intent.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
		startActivity(intent);

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> forwardMap = new LinkedHashMap<String, String>();
		forwardMap.put("Action", String.valueOf("Forward"));
		forwardMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", forwardMap);
		}

	}

	@Analytics
	public void redirect()
	{
		Intent intent = WriteActivity.createActionIntent(getString(R.string.action_redirect));
		intent.putExtra("extra_new_mail_params", (Parcelable) createNewMailParameters());
		startActivity(intent);

		ContextWrapper contextWrapper;
		if (isAdded())
		{
			contextWrapper = getActivity();
		}
		else
		{
			contextWrapper = new NullContextWrapper();
		}

		Map<String, String> redirectMap = new LinkedHashMap<String, String>();
		redirectMap.put("Action", String.valueOf("Redirect"));
		redirectMap.put("Thread", String.valueOf(isThreadEnabled()));

		if (!(contextWrapper instanceof NullContextWrapper))
		{
			AnalyticsHolder.getLogger(contextWrapper).logEvent("Message_Action", redirectMap);
		}

	}

	private NewMailParameters createNewMailParameters()
	{
		return new NewMailParameters.Builder().setHeaderInfo(getHeaderInfo()).build();
	}

	/**
	 * When cancelled, the gallery's mail_deleted flag closes the view, the cloud dialog's retry
	 * flag shows the snackbar, and a cancelled contact edit re-runs the address-book check. A
	 * successful contact add sets senderInAddressBook false and redraws the footer.
	 */
	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_CANCELED)
		{
			switch (requestCode)
			{
			case ATTACHMENTS_ACTIVITY:
				boolean mailDeleted = data != null && data.getBooleanExtra("mail_deleted", false);
				if (mailDeleted)
				{
					Toast.makeText(getActivity(), R.string.unable_to_load_message, Toast.LENGTH_SHORT).show();
					getActivity().onBackPressed();

				}
				break;
			case SAVE_ATTACHMENTS_TO_CLOUD:
				boolean retry = data != null && data.getBooleanExtra("retry", false);
				if (retry)
				{
					showRetrySnackbar();
				}
				break;
            case ADD_CONTACT:
                postAccessEvent(new SenderAddressBookCheckEvent(this));
                break;
            default:
                break;
			}
		}
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
            case ADD_CONTACT:
                senderInAddressBook = false;
                updateFooterState();
                break;
            default:
                break;
			}
		}

		super.onRequestResult(requestCode, resultCode, data);
		copyIntentWithoutExtras(data);

	}

	/**
	 * Requires loaded content, since the message is pluralised by its attachment count. Retry
	 * calls saveToCloud again.
	 */
	private void showRetrySnackbar()
	{
		String message = getResources().getQuantityString(R.plurals.save_to_cloud_unable_to_upload, getMessageContent().getAttachCount());
		Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
		snackbar.setAction(getString(R.string.retry), saveToCloudRetryListener);
		snackbar.show();
	}


	/**
	 * Text is refreshed before the check, so the footer is attached only while it has actions and
	 * hidden otherwise.
	 */
	private void updateFooterState()
	{
		footerView.updateText();
		if (footerView.hasActions())
		{
			messageContainer.setFooter(footerView);
		}
		else
		{
			messageContainer.hideFooter();
		}
	}

	/**
	 * Holds the fragment weakly so the client does not keep it alive. Returning false from
	 * shouldOverrideUrlLoading keeps navigation inside the WebView. Every finished page hands a
	 * new print adapter to the fragment.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static class PrintWebViewClient extends WebViewClient
	{
		private final WeakReference<MailViewFragment> fragmentRef;

		private PrintWebViewClient(MailViewFragment fragment)
		{
			fragmentRef = new WeakReference<MailViewFragment>(fragment);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			MailViewFragment mailViewFragment = fragmentRef.get();
			if (mailViewFragment != null)
			{
				mailViewFragment.setPrintAdapter(view.createPrintDocumentAdapter());
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			// Any URL ending in print_logo.png is served from the app assets. On IOException the
			// method returns null, and other URLs use the default handling.
			WebResourceResponse response = null;
			if(url.endsWith("print_logo.png")) {
				try {
					InputStream stream = getFragmentContext().getAssets().open("print_logo.png");
					response = new WebResourceResponse("image/*", "UTF-8", stream);
				} catch (IOException throwable) {
					throwable.printStackTrace();
				}
			}
			else {
				response = super.shouldInterceptRequest(view, url);
			}
			return response;
		}

		private Context getFragmentContext()
		{
			MailViewFragment mailViewFragment = fragmentRef.get();
			return mailViewFragment == null ? null : mailViewFragment.getAppContext();
		}

		public void clearFragmentRef()
		{
			fragmentRef.clear();
		}
	}

	/**
	 * The activity must implement MailViewProvider.
	 */
	private boolean isActiveFragment()
	{
		return getActiveFragment() == this;
	}

	private MailViewFragment getActiveFragment()
	{
		return ((MailViewProvider) getActivity()).getMailViewFragment();
	}

	/**
	 * The field is assigned before apply runs, so the setState(RENDERED) inside LOADED_CONTENT_OK
	 * leaves RENDERED as the final state.
	 */
	protected void setState(State newState)
	{
		state = newState;
		newState.apply(this);
	}

	/**
	 * Asks the current state, not the new one, so INITIALIZATION_ERROR can drop the request.
	 */
	private void requestState(State newState)
	{
		state.applyPendingState(this, newState);
	}

	/**
	 * Refreshes the message's attachment links and, when the command returns OK, gives the new
	 * list to updateAttachments.
	 */
	private static class RefreshAttachLinksEvent extends FragmentAccessEvent<MailViewFragment>
	{

		protected RefreshAttachLinksEvent(MailViewFragment fragment)
		{
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			getDataManagerOrThrow().refreshAttachLinks(accessCallBackHolder, ((MailViewFragment) getFragmentOrThrow()).messageContent, this);
		}

		@Override
		public void onComplete(MailViewFragment fragment, BaseCommand cmd)
		{
			super.onComplete(fragment, cmd);
			Object result = cmd.getResult();
			if (cmd instanceof AsyncDbCommand && AbstractDaoCommand.statusOK(result))
			{
				Collection<AttachLink> attachments = (Collection<AttachLink>) ((AsyncDbHandler.CommonResponse<?, ?>) result).getList();
				fragment.updateAttachments(attachments);
			}
		}

	}

	/**
	 * Rebuilds the adapter list in the same order, with the refreshed links in place of the
	 * earlier ones.
	 */
	private void updateAttachments(Collection<AttachLink> links)
	{
		List<AttachInformation> all = new ArrayList<AttachInformation>();
		all.addAll(attachments);
		all.addAll(links);
		all.addAll(cloudAttachments);
		attachAdapter.setItems(all);
	}

	/**
	 * Requires the feature, loaded content that allows unsubscribing, and a folder where
	 * unsubscribing is allowed.
	 */
	@Override
	public boolean canUnsubscribe()
	{
		return commonDataManager.isFeatureSupported(MailFeature.UNSUBSCRIBE_MAIL) && getMessageContent() != null && getMessageContent().getCanUnsubscribe() && isUnsubscribeAllowedInFolder();
	}

    /**
     * All must hold: the add-sender setting is on, senderInAddressBook is true, content with
     * non-empty meta is loaded, and an activity exists to handle the contact intent.
     */
    @Override
    public boolean canAddToContacts() {
        return BaseSettingsActivity.isAddSenderToContactsEnabled(getActivity()) && senderInAddressBook && getMessageContent() != null && !TextUtils.isEmpty(getMessageContent().getMeta()) && canAddContact();
    }

    /**
     * Resolves the insert-or-edit contact intent. An error during resolution gives null, and
     * therefore false.
     */
    private boolean canAddContact() {
        final Intent addContactIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
        addContactIntent.setType("vnd.android.cursor.item/contact");
        ResolveInfo resolveInfo = (ResolveInfo) PackageRequests.createPackageRequests(getActivity()).resolveActivity(addContactIntent, 65536).onErrorReturn(null).get();
        return resolveInfo != null;
    }

    /**
     * addContact checks the permission again, so a denied result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        addContact();
    }

    @Override
    public void onUnsubscribe() {
        unsubscribe();
    }

    @Override
    public void onAddToContacts() {
        if (Permission.READ_CONTACTS.isGranted(getActivity())) {
            addContact();
        } else {
            permissionRequester.onPermissionResult(Permission.READ_CONTACTS);
        }
    }

    /**
     * The sender comes from the header's from field. The phone comes from the content meta and is
     * added only when it is not empty. The result returns under ADD_CONTACT.
     */
    private void addContact() {
        final MailMessageContent messageContent = getMessageContent();
        if (messageContent != null && Permission.READ_CONTACTS.isGranted(getActivity())) {
            final EmailAddress addr = FileSizeFormatter.parseAddress(headerInfo.getFrom());
            final Intent addContactIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
            addContactIntent.setType("vnd.android.cursor.item/contact");
            addContactIntent.putExtra("email", addr.getEmail());
            final String name = FileSizeFormatter.getPersonalName(addr);
            if (!TextUtils.isEmpty(name)) {
                addContactIntent.putExtra("name", name);
            }
            MailFooterView.ContactInfo metaInfo = MailFooterView.ContactInfo.parse(messageContent.getMeta());
            if (!TextUtils.isEmpty(metaInfo.getTelephone())) {
                addContactIntent.putExtra("phone", metaInfo.getTelephone());
            }
            addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityWithCode(addContactIntent, RequestCode.ADD_CONTACT);
        }
    }

	/**
	 * Applies one mark operation to a message by id through the mail manager's editor, with this
	 * event as the complete listener. onCancelled returns false.
	 */
	public static class MarkMessageEvent extends FragmentAccessEvent<AccessFragment>
	{
		private static final long serialVersionUID = -4703733704540668149L;
		private final String mMessageId;
		private final MarkOperation mMarkMethod;

		public MarkMessageEvent(AccessFragment fragment, MarkOperation markMethod, String messageId)
		{
			super(fragment);
			this.mMessageId = messageId;
			this.mMarkMethod = markMethod;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			((Editor) getDataManagerOrThrow().getMailManager().edit(mMessageId).withCompleteListener(this)
					.withAccessCallBack(accessCallBackHolder)).mark(mMarkMethod);
		}

		@Override
		public boolean onCancelled()
		{
			return false;
		}
	}

	/**
	 * Requests the formatted HTML as a manual request and queues the started callback at once.
	 * Completion and denial are also queued as serializable runnables, each calling back through
	 * ReplyMenuCallbacks.
	 */
	@LogConfig(logLevel = Level.D, logTag = "GetMessageEvent")
	public static class GetMessageEvent extends TransitionAccessEvent<AccessFragment, ReplyMenuCallbacks>
	{
		private static final long serialVersionUID = 9074578488588399815L;
		private final HeaderInfo mHeaderInfo;
		private final boolean mShowPasswordDialog;

		public GetMessageEvent(AccessFragment fragment, HeaderInfo headerInfo, boolean showPasswordDialog)
		{
			super(fragment);
			this.mHeaderInfo = headerInfo;
			this.mShowPasswordDialog = showPasswordDialog;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
		{
			getDataManagerOrThrow().getMailMessage(accessCallBackHolder, mHeaderInfo, true, this, RequestInitiator.MANUAL,
					SelectMailContent.ContentType.FORMATTED_HTML);
			handleAction(new OnGetMessageStartedPending());
		}

		@Override
		public void onCommandComplete(BaseCommand cmd)
		{
			// The completion is queued only once the event is logically complete.
			if (isLogicallyComplete())
			{
				handleAction(new OnGetMessageCompletePending(cmd));
			}
		}

		@Override
		public ReplyMenuCallbacks getFragmentAsInterface(Fragment fragment)
		{
			return (ReplyMenuCallbacks) fragment;
		}

		@Override
		public boolean onCancelled()
		{
			return true;
		}

		/**
		 * When the password dialog was asked for, the superclass handles the denial. Otherwise the
		 * fragment is told access is denied and the event is marked complete.
		 */
		@Override
		public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder)
		{
			if (mShowPasswordDialog)
			{
				super.onFolderAccessDenied(callBack, folder);
			}
			else
			{
				handleAction(new OnFolderAccessDeniedPending());
				setIsLogicallyComplete(true);
			}
		}

		@Override
		public void onAttach(AccessFragment fragment)
		{
			super.onAttach(fragment);
		}

		@Override
		public void onDetach()
		{
			super.onDetach();
		}

		public HeaderInfo getHeaderInfo()
		{
			return mHeaderInfo;
		}

		private class OnFolderAccessDeniedPending implements TransitionAccessEvent.SerializableRunnable
		{
			private static final long serialVersionUID = 2828645178678382091L;

			@Override
			public void run()
			{
				getFragmentAsInterface(getFragment()).onMessageAccessDenied();
			}
		}

		private class OnGetMessageCompletePending implements TransitionAccessEvent.SerializableRunnable
		{
			private static final long serialVersionUID = -4970961458129144187L;
			/**
			 * Transient, and readObject sets it to null, so a completion runnable restored from a
			 * stream reports onMessageLoadFailed instead of onMessageLoaded.
			 */
			private transient BaseCommand<?, ?> cmd;

			OnGetMessageCompletePending(BaseCommand<?, ?> cmd)
			{
				this.cmd = cmd;
			}

			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
			{
				stream.defaultReadObject();
				cmd = null;
			}

			@Override
			public void run()
			{
				if (cmd != null)
				{
					getFragmentAsInterface(getFragment()).onMessageLoaded(cmd);
				}
				else
				{
					getFragmentAsInterface(getFragment()).onMessageLoadFailed();
				}
			}
		}

		private class OnGetMessageStartedPending implements TransitionAccessEvent.SerializableRunnable
		{
			@Override
			public void run()
			{
				getFragmentAsInterface(getFragment()).onMessageLoadingStarted();
			}
		}
	}

	/**
	 * Starts unflagged and new. To is empty and cc null, so both address rows hide. The parcel
	 * holds the push, then the flagged byte, then the new byte.
	 */
	public static class PushMessageHeaderInfo extends HeaderInfo<NewMailPush> implements HeaderInfo.ThreadInfo
	{
		private static final long serialVersionUID = 174174591371930818L;
		public static final Parcelable.Creator<PushMessageHeaderInfo> CREATOR = new Parcelable.Creator<PushMessageHeaderInfo>()
		{
			@Override
			public PushMessageHeaderInfo createFromParcel(Parcel in)
			{
				return new PushMessageHeaderInfo(in);
			}

			@Override
			public PushMessageHeaderInfo[] newArray(int size)
			{
				return new PushMessageHeaderInfo[size];
			}
		};
		private boolean mFlagged = false;
		private boolean mIsNew = true;

		public PushMessageHeaderInfo()
		{
		}

		private PushMessageHeaderInfo(Parcel in)
		{
			super(in.readParcelable(NewMailPush.class.getClassLoader()));
			mFlagged = in.readByte() == 1;
			mIsNew = in.readByte() == 1;
		}

		public PushMessageHeaderInfo(NewMailPush push)
		{
			super(push);
		}

		@Override
		public String getMailMessageId()
		{
			return getItem().getMessageId();
		}

		@Override
		public String getSubject()
		{
			return getItem().getSubject();
		}

		@Override
		public String getFrom()
		{
			return getItem().getSender();
		}

		@Override
		public String getTo()
		{
			return "";
		}

		@Override
		public String getCc()
		{
			return null;
		}

		@Override
		public String getDate(Context context)
		{
			return DateFormatter.getInstance().format(getItem().getTimestamp(), context);
		}

		@Override
		public Date getDate()
		{
			return new Date(getItem().getTimestamp());
		}

		@Override
		public boolean hasAttachments()
		{
			return getItem().hasAttachments();
		}

		@Override
		public boolean isFlagged()
		{
			return mFlagged;
		}

		@Override
		public boolean isNew()
		{
			return mIsNew;
		}

		@Override
		public long getFolderId()
		{
			return getItem().getFolderId();
		}

		@Override
		public void setFlagged(boolean flagged)
		{
			this.mFlagged = flagged;
		}

		@Override
		public String getAccountName()
		{
			return getItem().getProfileId();
		}

		@Override
		public String getThreadId()
		{
			return getItem().getThreadId();
		}

		@Override
		public void setIsNew(boolean isNew)
		{
			this.mIsNew = isNew;
		}

		/**
		 * Thread info is offered only when the push carries a thread id.
		 */
		@Override
		@Nullable
		public HeaderInfo.ThreadInfo getAdditionalThreadInfo()
		{
			return getThreadId() == null ? null : this;
		}

		@Override
		public boolean isThreadHasMultipleMessages()
		{
			return getItem().isThreadHasMultipleMessages();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeByte((byte) (mFlagged ? 1 : 0));
			dest.writeByte((byte) (mIsNew ? 1 : 0));
		}
	}

	/**
	 * Every field is read from the wrapped MailMessage, and the setters write through to it. To
	 * and cc are empty, so those rows hide.
	 */
	public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage>
	{
		private static final long serialVersionUID = -6892550589712235810L;
		public static final Parcelable.Creator<MailMessageHeaderInfo> CREATOR = new Parcelable.Creator<MailMessageHeaderInfo>()
		{
			@Override
			public MailMessageHeaderInfo createFromParcel(Parcel in)
			{
				return new MailMessageHeaderInfo(in);
			}

			@Override
			public MailMessageHeaderInfo[] newArray(int size)
			{
				return new MailMessageHeaderInfo[size];
			}
		};

		public MailMessageHeaderInfo(MailMessage message)
		{
			super(message);
		}

		private MailMessageHeaderInfo(Parcel in)
		{
			super(in.readParcelable(MailMessage.class.getClassLoader()));
		}

		@Override
		public String getSubject()
		{
			return getItem().getSubject();
		}

		@Override
		public String getFrom()
		{
			return getItem().getFrom();
		}

		@Override
		public String getTo()
		{
			return "";
		}

		@Override
		public String getCc()
		{
			return null;
		}

		@Override
		public String getDate(Context context)
		{
			return DateFormatter.getInstance().format(getItem().getDate().getTime(), context);
		}

		@Override
		public Date getDate()
		{
			return getItem().getDate();
		}

		@Override
		public boolean hasAttachments()
		{
			return getItem().hasAttach();
		}

		@Override
		public boolean isFlagged()
		{
			return getItem().isFlagged();
		}

		@Override
		public String getMailMessageId()
		{
			return getItem().getId();
		}

		@Override
		public boolean isNew()
		{
			return getItem().isUnread();
		}

		@Override
		public long getFolderId()
		{
			return getItem().getFolderId();
		}

		@Override
		public void setFlagged(boolean flagged)
		{
			getItem().setFlagged(flagged);
		}

		@Override
		public String getAccountName()
		{
			return getItem().getAccountName();
		}

		@Override
		public String getThreadId()
		{
			return getItem().getMailThreadId();
		}

		@Override
		public void setIsNew(boolean isNew)
		{
			getItem().setUnread(isNew);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
		}
	}

	/**
	 * All fields are set through setters, and the parcel constructor reads them in exactly the
	 * order writeToParcel writes them. mDate must be set before getDate or writeToParcel, and both
	 * the setter and the getter copy the Date. The superclass item is not written.
	 */
	public static class PlainHeaderInfo extends HeaderInfo<Parcelable>
	{
		private static final long serialVersionUID = -171872570712224800L;
		public static final Parcelable.Creator<PlainHeaderInfo> CREATOR = new Parcelable.Creator<PlainHeaderInfo>()
		{
			@Override
			public PlainHeaderInfo createFromParcel(Parcel in)
			{
				return new PlainHeaderInfo(in);
			}

			@Override
			public PlainHeaderInfo[] newArray(int size)
			{
				return new PlainHeaderInfo[size];
			}
		};
		private String mId;
		private String mSubject;
		private String mFrom;
		private String mTo;
		private String mCC;
		private Date mDate;
		private int mAttachCount;
		private boolean mIsFlagged;
		private boolean mIsNew;
		private long mFolderId;
		private String mAccountName;

		public PlainHeaderInfo()
		{
		}

		public PlainHeaderInfo(Parcel in)
		{
			mId = in.readString();
			mSubject = in.readString();
			mFrom = in.readString();
			mTo = in.readString();
			mCC = in.readString();
			mDate = new Date(in.readLong());
			mAttachCount = in.readInt();
			mIsFlagged = in.readByte() == 1;
			mIsNew = in.readByte() == 1;
			mFolderId = in.readLong();
			mAccountName = in.readString();
		}

		@Override
		public String getMailMessageId()
		{
			return mId;
		}

		@Override
		public String getSubject()
		{
			return mSubject;
		}

		@Override
		public String getFrom()
		{
			return mFrom;
		}

		@Override
		public String getTo()
		{
			return mTo;
		}

		@Override
		public String getCc()
		{
			return mCC;
		}

		@Override
		public String getDate(Context context)
		{
			return DateFormatter.getInstance().format(getDate().getTime(), context);
		}

		@Override
		public Date getDate()
		{
			return new Date(mDate.getTime());
		}

		@Override
		public boolean hasAttachments()
		{
			return getAttachCount() > 0;
		}

		public int getAttachCount()
		{
			return mAttachCount;
		}

		@Override
		public boolean isFlagged()
		{
			return mIsFlagged;
		}

		@Override
		public void setFlagged(boolean isFlagged)
		{
			this.mIsFlagged = isFlagged;
		}

		@Override
		public boolean isNew()
		{
			return mIsNew;
		}

		@Override
		public void setIsNew(boolean isNew)
		{
			this.mIsNew = isNew;
		}

		@Override
		public long getFolderId()
		{
			return mFolderId;
		}

		@Override
		public String getAccountName()
		{
			return mAccountName;
		}

		public void setmId(String id)
		{
			this.mId = id;
		}

		public void setmSubject(String subject)
		{
			this.mSubject = subject;
		}

		public void setmFrom(String from)
		{
			this.mFrom = from;
		}

		public void setmTo(String to)
		{
			this.mTo = to;
		}

		public void setmCC(String cc)
		{
			this.mCC = cc;
		}

		public void setmDate(Date date)
		{
			mDate = new Date(date.getTime());
		}

		public void setmAttachCount(int attachCount)
		{
			this.mAttachCount = attachCount;
		}

		public void setmIsFlagged(boolean isFlagged)
		{
			this.mIsFlagged = isFlagged;
		}

		public void setmIsNew(boolean isNew)
		{
			this.mIsNew = isNew;
		}

		public void setmFolderId(long folderId)
		{
			this.mFolderId = folderId;
		}

		public void setmAccountName(String accountName)
		{
			this.mAccountName = accountName;
		}

		@Override
		public String getThreadId()
		{
			return null;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(mId);
			dest.writeString(mSubject);
			dest.writeString(mFrom);
			dest.writeString(mTo);
			dest.writeString(mCC);
			dest.writeLong(mDate.getTime());
			dest.writeInt(mAttachCount);
			dest.writeByte((byte) (mIsFlagged ? 1 : 0));
			dest.writeByte((byte) (mIsNew ? 1 : 0));
			dest.writeLong(mFolderId);
			dest.writeString(mAccountName);
		}
	}

	/**
	 * The base header type: it wraps one parcelable item, and subclasses map the item to the
	 * header fields.
	 */
	public abstract static class HeaderInfo<T extends Parcelable> implements Parcelable, Serializable,
			Comparable<HeaderInfo<?>>, MailMessageId
	{
		private static final long serialVersionUID = 1271838909685467912L;
		private T item;

		public HeaderInfo()
		{
		}

		HeaderInfo(T item)
		{
			this.item = item;
		}

		public void setItem(T item)
		{
			this.item = item;
		}

		protected T getItem()
		{
			return item;
		}

		@Override
		public String toString()
		{
			return "HeaderInfo [getTheme()=" + getSubject() + ", getFolderId()=" + getFolderId() + ", getAccountName()="
					+ getAccountName() + " getId()= " + getMailMessageId() + " getItem()= " + getItem() + " ]";
		}

		/**
		 * Compares the other id with this one, so sorting puts larger ids first. Example: with ids
		 * "a" and "b", "b" sorts before "a".
		 */
		@Override
		public int compareTo(HeaderInfo<?> other)
		{
			return other.getMailMessageId().compareTo(getMailMessageId());
		}

		/**
		 * The intent action comes from a string resource, and the header travels under the same
		 * key that readHeaderInfo reads.
		 */
		public Intent getViewActivityIntent(Context context)
		{
			Intent intent = new Intent(context.getString(R.string.action_read_ordinal_message));
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("extra_mail_header_info", (Parcelable) this);
			return intent;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * Writes only the item. Subclasses that add fields call this first and then append theirs.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeParcelable(item, flags);
		}

		public boolean supportMailViewTabletLandscape()
		{
			return true;
		}

		public boolean isComparableWithMailMessage()
		{
			return true;
		}

		@Nullable
		public ThreadInfo getAdditionalThreadInfo()
		{
			return null;
		}

		public abstract String getAccountName();

		public abstract String getCc();

		public abstract String getDate(Context context);

		public abstract Date getDate();

		public abstract long getFolderId();

		public abstract String getFrom();

		public abstract String getSubject();

		public abstract String getThreadId();

		public abstract String getTo();

		public abstract boolean hasAttachments();

		public abstract boolean isFlagged();

		public abstract boolean isNew();

		public abstract void setFlagged(boolean flagged);

		public abstract void setIsNew(boolean isNew);

		public interface ThreadInfo
		{
			boolean isThreadHasMultipleMessages();
		}
	}
}
