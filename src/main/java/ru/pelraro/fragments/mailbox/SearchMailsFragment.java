/*
 * Implements a mail search screen: the user types into a search toolbar, picks a field tab (all
 * text, sender, recipient or subject) and may add filters for unread, flagged, attachments, folder
 * and date range. Every input change runs performSearch, which turns the current tab, text and
 * filters into a MailboxSearch, stores it in searchQuery and resets the controller that loads and
 * shows the results. While the user is editing, the result list is dimmed by one shared animator,
 * and the first touch on the dimmed list undims it. The query, tab, raw text, filters, panel state
 * and dimming are written to the saved state and read back on recreation. Folder lists and
 * suggestions are loaded through access events that call back into the fragment.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.fragments.adapter.AbstractCompositeAdapter;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.MailMessageListAdapter;
import ru.pelraro.fragments.adapter.MessageSuggestionAdapter;
import ru.pelraro.fragments.adapter.SectionedAdapter;
import ru.pelraro.fragments.adapter.SuggestPersonAdapter;
import ru.pelraro.fragments.adapter.SuggestionAdapter;
import ru.pelraro.fragments.view.AlphaColorMatrixFilter;
import ru.pelraro.fragments.view.ExpandableViewGroup;
import ru.pelraro.fragments.view.SlidingTabLayout;
import ru.pelraro.uikit.utils.ViewUtils;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.SearchSuggestionsResult;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.SearchController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CustomSearchToolbar;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.VisibilityListener;
import ru.pelraro.uikit.dialog.CalendarDialogFragment;
import ru.pelraro.uikit.view.CheckableLinearLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SearchMailsFragment")
public class SearchMailsFragment extends MailsAbstractFragment implements
		UpdateHeadersEvent.HeadersLoadListener<MailMessage>, ExpandableViewGroup.ProgressListener,
        BaseMessagesController.OnRefreshControllerCallback<MailMessage>,
        CalendarDialogFragment.RangeSelectionListener {
	/**
	 * Read from the arguments only on first creation and never saved, so after recreation it stays
	 * false and the screen opens and closes without the toolbar animation.
	 */
	private boolean useOpenAnimation;
	/**
	 * Query last built by performSearch; createController hands this field to SearchController. It
	 * may become null when restored from a bundle that has no query.
	 */
	private MailboxSearch searchQuery = MailboxSearch.createSearchForText("");

    /**
     * Maps the typed text to the one query field a tab searches, and back. It is Serializable
     * because each SearchType constant holds an instance.
     */
    interface SearchFactory extends Serializable, SearchStringExtractor {
        MailboxSearch.Builder createSearchBuilder(final String pQueryString);
    }

    interface SearchStringExtractor {
        String extractSearchString(MailboxSearch pSearchQuery);
    }

	private static class ToSearchFactory implements SearchFactory {
        private static final long serialVersionUID = 6970898983716567991L;

        @Override
        public MailboxSearch.Builder createSearchBuilder(final String pQueryString) {
            return new MailboxSearch.Builder().setTo(pQueryString);
        }

        @Override
        public String extractSearchString(MailboxSearch pSearchQuery) {
            return pSearchQuery.getTo();
        }
    }

	private static class SubjectSearchFactory implements SearchFactory {
        private static final long serialVersionUID = -5638936975453179197L;

        @Override
        public MailboxSearch.Builder createSearchBuilder(final String pQueryString) {
            return new MailboxSearch.Builder().setSubject(pQueryString);
        }

        @Override
        public String extractSearchString(MailboxSearch pSearchQuery) {
            return pSearchQuery.getSubject();
        }
    }

	private static class FromSearchFactory implements SearchFactory {
        private static final long serialVersionUID = -7432622272591322983L;

        @Override
        public MailboxSearch.Builder createSearchBuilder(final String pQueryString) {
            return new MailboxSearch.Builder().setFrom(pQueryString);
        }

        @Override
        public String extractSearchString(MailboxSearch pSearchQuery) {
            return pSearchQuery.getFrom();
        }
    }

	private static class TextSearchFactory implements SearchFactory {
        private static final long serialVersionUID = 7011358025784305024L;

        @Override
        public MailboxSearch.Builder createSearchBuilder(final String pQueryString) {
            // An empty text on the "all" tab becomes "*", so the query still has a search text
            // when only filters are set.
            return new MailboxSearch.Builder().setSearchText(TextUtils.isEmpty(pQueryString) ? "*" : pQueryString);
        }

        @Override
        public String extractSearchString(MailboxSearch pSearchQuery) {
            return pSearchQuery.getSearchText();
        }
    }

	/**
	 * Declaration order is the tab order: a tab position is an index into values(), and the tab is
	 * saved by constant name.
	 */
	public static enum SearchType {
		TEXT(new TextSearchFactory(), R.string.tab_all),
		FROM(new FromSearchFactory(), R.string.tab_from),
		TO(new ToSearchFactory(), R.string.tab_to),
		SUBJECT(new SubjectSearchFactory(), R.string.tab_subject);

		private final SearchFactory mSearchFactory;
		private final int mTitleResource;

		SearchType(SearchFactory pSearchFactory, int mTitleResource) {
			this.mSearchFactory = pSearchFactory;
			this.mTitleResource = mTitleResource;
		}

	}

	/**
	 * People suggestions from the last successful suggestions load; null until then.
	 */
	private List<PeopleSuggestion> suggestions;
	private TouchInterceptListener touchInterceptor;
	private ObjectAnimator darkenAnimator;
	/**
	 * Current dim state; setDarkenScreen only runs the animator when the requested state differs
	 * from it.
	 */
	private boolean darkened;
	private View rootView2;
	private CustomSearchToolbar searchToolbar;
	private ImageButton advancedButton;
	private View tabsContainer;
	private ExpandableViewGroup advancedPanel;
	private CheckBox unreadBox;
	private CheckBox flaggedBox;
	private CheckBox attachmentsBox;
	private CheckableLinearLayout folderLayout;
	private CheckableLinearLayout dateLayout;
	private TextView folderText;
	private TextView dateText;
	private View folderClearButton;
	private View dateClearButton;
	/**
	 * Folder filter; null means no folder restriction.
	 */
	private MailBoxFolder selectedFolder;
	/**
	 * beginDate and endDate are either both null or both set; updateDateText throws when only one
	 * is set, and hasAdvancedFilters counts the range only when both are set.
	 */
	private Date beginDate;
	private Date endDate;
    private final FilterCheckListener filterListener = new FilterCheckListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Arguments are read only on first creation; after recreation the saved state wins and is
		// applied in onCreateView and onViewCreated.
		if (getArguments() != null && savedInstanceState == null) {
			useOpenAnimation = getArguments().getBoolean("use_open_animation", false);
		}
		if (useOpenAnimation) {
			// Turns off the activity's default transition so only the toolbar's own open animation
			// is seen.
			getActivity().overridePendingTransition(0, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The filter, tab and toolbar lookups below all need the root view from the superclass.
		rootView2 = super.onCreateView(inflater, container, savedInstanceState);
		searchToolbar = (CustomSearchToolbar) rootView2.findViewById(R.id.toolbar);
		initFilterViews();

		// The menu is inflated straight into the custom toolbar before it becomes the support
		// action bar.
		releaseController().inflateMenu(R.menu.mails_search);

		((AppCompatActivity) getActivity()).setSupportActionBar(searchToolbar);

		// Tabs must exist before restoreFromBundle, which selects the saved page through
		// tabAdapter.
		setupTabs();
        // On first creation the arguments act as the initial state; they use the same keys as the
        // saved state, so one restore path covers both.
        Bundle restoreFrom = savedInstanceState == null ? getArguments() : savedInstanceState;
		if (restoreFrom != null) {
			restoreFromBundle(restoreFrom);
		}

		setupSearchField();
		setupSuggestions();

		updateCounters();
		// Only a recreated fragment refreshes its headers here; a new one starts its results
		// through performSearch in onViewCreated.
		if (savedInstanceState != null) {
			refreshHeaders();
		}

		return rootView2;
	}

	/**
	 * Binds the advanced search panel: each filter checkbox reruns the search, the folder and date
	 * rows open pickers, and their clear buttons reset the filter.
	 */
	private void initFilterViews() {
		advancedButton = (ImageButton) rootView2.findViewById(R.id.advanced_search);
		advancedButton.setOnClickListener(new AdvancedToggleListener());
		advancedPanel = (ExpandableViewGroup) rootView2.findViewById(R.id.advanced_search_view);
		advancedPanel.setClickable(true);
		// The fragment follows the panel's expand progress to rotate the toggle arrow and fade the
		// panel content in onProgress.
		advancedPanel.addProgressListener(this);
		unreadBox = (CheckBox) rootView2.findViewById(R.id.unread);
		unreadBox.setOnCheckedChangeListener(filterListener);
		flaggedBox = (CheckBox) rootView2.findViewById(R.id.flagged);
		flaggedBox.setOnCheckedChangeListener(filterListener);
		attachmentsBox = (CheckBox) rootView2.findViewById(R.id.with_attachments);
		attachmentsBox.setOnCheckedChangeListener(filterListener);
		folderText = (TextView) rootView2.findViewById(R.id.folder);
		folderLayout = (CheckableLinearLayout) rootView2.findViewById(R.id.folder_layout);
		folderLayout.setOnClickListener(new FolderLayoutClickListener());
		folderClearButton = rootView2.findViewById(R.id.folder_cancel);
		folderClearButton.setOnClickListener(new FolderClearListener());
		dateLayout = (CheckableLinearLayout) rootView2.findViewById(R.id.date_layout);
		dateLayout.setOnClickListener(new DateLayoutClickListener());
		dateText = (TextView) rootView2.findViewById(R.id.date);
		dateClearButton = rootView2.findViewById(R.id.date_cancel);
		dateClearButton.setOnClickListener(new DateClearListener());
        // Accounts whose mailbox context lacks attachment search get no attachments filter row at
        // all.
        if (!Locator.from(getActivity()).locate(CommonDataManager.class).getMailboxContext()
                .isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH)) {
            View attachmentParent = rootView2.findViewById(R.id.with_attachments_parent);
            attachmentParent.setVisibility(View.GONE);
        }
	}

	private void setAdvancedVisible(boolean visible) {
		if (visible) {
			advancedPanel.collapse();
		} else {
			advancedPanel.show();
		}
	}

	CustomSearchToolbar releaseController()	{
		return searchToolbar;
	}

	/**
	 * Applies a saved state or the initial arguments to the fields and the filter views. The query
	 * text is taken from the saved raw toolbar text first, so text typed but not yet searched
	 * comes back; without it the text is pulled from the query through the current tab's factory.
	 */
	private void restoreFromBundle(Bundle pFrom) {

		selectedFolder = (MailBoxFolder) pFrom.getSerializable(EXTRA_SELECTED_FOLDER);
		beginDate = (Date) pFrom.getSerializable(EXTRA_BEGIN_DATE);
		endDate = (Date) pFrom.getSerializable(EXTRA_END_DATE);
		// A missing search type means the "all text" tab; an unknown name makes valueOf throw.
		final String searchTypeString = pFrom.getString(EXTRA_SEARCH_TYPE, SearchType.TEXT.toString());
		// Binary search works on values() because enum constants compare by ordinal and values()
		// is in ordinal order, so the result is the constant's ordinal. Selecting the page also
		// runs performSearch.
		int searchTypePosition = Arrays.binarySearch(SearchType.values(), SearchType.valueOf(searchTypeString));
		tabAdapter.selectPage(searchTypePosition);

        searchQuery = (MailboxSearch) pFrom.getSerializable(EXTRA_SEARCH_QUERY);
		boolean advancedSearchVisible = pFrom.getBoolean(EXTRA_ADVANCED_SEARCH_VISIBLE);
		// The panel is only ever expanded here, never collapsed, so a state saved with the panel
		// closed leaves it as it was.
		if (advancedSearchVisible) {
			advancedPanel.expand();
		}

		// Without a saved query the filter views keep their current state.
		if (searchQuery != null) {
			String searchQueryText = pFrom.getString(EXTRA_ACTION_BAR_TEXT);
			if (searchQueryText == null) {
                searchQueryText = getSearchType().extractSearchString(searchQuery);
			}
			getSearchField().setText(searchQueryText);

			// A null flag in the query means the filter was not set, shown as unchecked.
			// setChecked with a changed value fires FilterCheckListener, which reruns the search.
			unreadBox.setChecked(searchQuery.getUnread() == null ? false : searchQuery.getUnread().booleanValue());
			flaggedBox.setChecked(searchQuery.getFlagged() == null ? false : searchQuery.getFlagged().booleanValue());
			attachmentsBox.setChecked(searchQuery.getWithAttachments() == null ? false : searchQuery.getWithAttachments().booleanValue());
            // The folder and dates come from the query here, overriding the values read at the top
            // of this method.
            selectedFolder = searchQuery.getMailBoxFolder();
			beginDate = searchQuery.getBeginDate() == null ? null : searchQuery.getBeginDate().getDate();
			endDate = searchQuery.getEndDate() == null ? null : searchQuery.getEndDate().getDate();
			updateFolderText();
			updateDateText();
			updateAdvancedButton();
		}
	}

	/**
	 * Renders the date filter row from beginDate and endDate: both null shows the empty-field text
	 * and hides the clear button, both set shows one date or a "begin - end" range and checks the
	 * row.
	 */
	private void updateDateText() {
		if (beginDate == null && endDate == null) {
			dateText.setText(R.string.advanced_search_empty_field);
			dateClearButton.setVisibility(View.INVISIBLE);
			dateLayout.setChecked(false);
		} else if (beginDate != null && endDate != null) {
            final boolean isDateInDifferentYears;
            Date currentDate = new Date();
            // If either date is outside the current year, both are shown in the short numeric
            // format; otherwise both use DateUtils date formatting. For example, a range whose
            // begin is in the previous year makes both ends use the short format.
            if (beginDate.getYear() != currentDate.getYear() || endDate.getYear() != currentDate.getYear()) {
                isDateInDifferentYears = true;
            } else {
                isDateInDifferentYears = false;
            }
            // A single-day pick gives equal begin and end dates, so only one date is shown.
            if (beginDate.equals(endDate)) {
                dateText.setText(formatDate(beginDate, isDateInDifferentYears));
			} else {
                dateText.setText(formatDate(beginDate, isDateInDifferentYears)
                        + " - "
                        + formatDate(endDate, isDateInDifferentYears));
			}
			dateLayout.setChecked(true);
			dateClearButton.setVisibility(View.VISIBLE);
		} else {
			// A half-open range is not supported; the two dates must be set and cleared together.
			throw new IllegalStateException("please use only interval");
		}
	}

	/**
	 * The toggle button looks selected while any filter is active, so the user can tell filters
	 * apply even with the panel closed.
	 */
	private void updateAdvancedButton() {
		advancedButton.setSelected(hasAdvancedFilters());
	}

    private String formatDate(Date date, boolean isDateInDifferentYears) {
        if (isDateInDifferentYears) {
            return SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(date);
        } else {
            return DateUtils.formatDateRange(getActivity(), date.getTime(), date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE);
        }
	}

	/**
	 * Shows the folder's display name or the empty-field text, and shows the clear button and
	 * checks the row only when a folder is chosen.
	 */
	private void updateFolderText() {
		if (selectedFolder == null) {
			folderText.setText(R.string.advanced_search_empty_field);
		} else {
			folderText.setText(selectedFolder.getName(getActivity()));
		}
		folderClearButton.setVisibility(selectedFolder == null ? View.INVISIBLE : View.VISIBLE);
		folderLayout.setChecked(selectedFolder != null);
	}

	private SlidingTabLayout tabLayout;
	private SearchTabAdapter tabAdapter;

	/**
	 * Tabs are laid out by SlidingTabLayout without a ViewPager; SearchTabAdapter stands in for
	 * the pager and keeps the selected position.
	 */
	private void setupTabs() {
		tabLayout = (SlidingTabLayout) rootView2.findViewById(R.id.tabs);
		tabsContainer = rootView2.findViewById(R.id.tabs_layout);
		tabAdapter = new SearchTabAdapter();
		tabLayout.setTabViewLayout(R.layout.tab_item, R.id.text);
		tabLayout.setTabStyle(new TabStyleProvider());
		tabLayout.setTabAdapter(tabAdapter);
	}

	/**
	 * A recreated fragment applies its saved state a second time here, after the superclass has
	 * set up the view. Then the search runs once and the dim state is restored: recreated screens
	 * use the saved flag, new ones dim while there is no search text.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			restoreFromBundle(savedInstanceState);
		}
		// Pull-to-refresh stays off until the dimming is removed; DarkenOffListener enables it
		// again.
		getSwipeRefreshLayout().setEnabled(false);
        performSearch();
		if (savedInstanceState != null) {
			boolean screenDarkenEnabled = savedInstanceState.getBoolean(EXTRA_SCREEN_DARKEN);
			setDarkenScreen(screenDarkenEnabled);
		} else {
            setDarkenScreen(searchQuery == null || TextUtils.isEmpty(searchQuery.getSearchText()));
		}

	}

	/**
	 * After the superclass handles the message click, a click event with the formatted position is
	 * logged, but only when the fragment is attached and the formatter reports it is not enabled.
	 */
	@Analytics
	@Override
	public void accept(BaseMailMessagesAdapter.MailViewHolder<MailMessageListAdapter.MessageViewHolder, ? extends MailItem<?>> holder) {
		super.accept(holder);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
		Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", "SearchMailClick");
        MailsAbstractFragment.MailIdFormatter formatter = new MailsAbstractFragment.MailIdFormatter();
		params.put("position", String.valueOf(formatter.formatId(holder)));

        boolean enabled = formatter.isEnabled();
        if (!(context instanceof NullContextWrapper) && !enabled) {
            AnalyticsHolder.getLogger(context).logEvent("MessageList_Action", params);
        }
    }

    /**
     * Results start below the tab strip as well as below the offset the superclass uses.
     */
    @Override
	protected int getTopOffset() {
		return super.getTopOffset() + tabsContainer.getHeight();
	}

	/**
	 * Suggestions load asynchronously through an access event and only when the mailbox supports
	 * them; the result arrives in onSuggestionsLoaded.
	 */
	void setupSuggestions() {
        if (getDataManager2().getMailboxContext().isFeatureSupported(MailFeature.SEARCH_SUGGESTIONS)) {
			postAccessEvent(new SearchSuggestionsAccessEvent(this));
		}
    }

	/**
	 * The suggestion adapter is installed only for a successful result with a people list while
	 * the fragment is still attached.
	 */
	private void onSuggestionsLoaded(SearchSuggestionsResult pResult) {
		if (pResult.statusOK()) {
			suggestions = pResult.getPeople();
			if (getActivity() != null && suggestions != null) {
				showSuggestionAdapter();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Once the toolbar is open the superclass menu is used; before that only the search menu.
		if (releaseController().isOpened()) {
        	super.onCreateOptionsMenu(menu, inflater);
        } else {
            inflater.inflate(R.menu.mails_search, menu);
		}
    }

	@Override
	protected int getLayoutId() {
		return R.layout.search_fragment;
	}

	@Override
	public String buildTitle(int countWas, int countBecame) {
        return getString(R.string.selected, countBecame);
    }

	@Override
	protected void onFolderLoaded(MailBoxFolder folder) {
		setActionBarTitle(getString(R.string.mapp_search_letters));
	}

	@Override
	public boolean hasArchiveAction() {
		return getDataManager2().showArchiveActionInSearch();
	}

	private int getFolderFilterIndex() {
		return getArguments().getInt(EXTRA_FOLDER_FILTER_INDEX, 0);

	}

	private MailBoxFolder getFolderArgument() {
		return (MailBoxFolder) getArguments().getSerializable("extra_folder");
	}

    /**
     * Home is handled here in both modes: in edit mode the superclass leaves selection and the
     * search icon comes back once edit mode is over; otherwise the home icon acts as the search
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean handled = false;
        switch (pItem.getItemId()) {
            case android.R.id.home:
                if (isEditMode()) {
                    super.onOptionsItemSelected(pItem);
                    if (!isEditMode()) {
						releaseController().setNavigationIcon(R.drawable.ic_action_search);
                    }
                } else {
                    performSearch();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(pItem);
        }
        return handled;
    }

	private void setupSearchField() {
		getSearchField().setSelectAllOnFocus(false);
		getSearchField().setOnFocusChangeListener(new FocusChangeListener());
		getSearchField().setOnItemClickListener(new SuggestionClickListener());
		getSearchField().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDarkenScreen(true);
			}
		});

		addSearchTextWatcher();
		getSearchField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView pTextView, int pActionId, KeyEvent pKeyEvent) {
				boolean nextActionNeeded = false;
				// Besides the IME search action, any key-down event (such as a hardware Enter)
				// runs the search. Returning true consumes the event.
				if (pActionId == EditorInfo.IME_ACTION_SEARCH || pKeyEvent != null && pKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					performSearch();
					getSearchField().dismissDropDown();
					hideKeyboard();
					nextActionNeeded = true;
				}

				return nextActionNeeded;
			}
		});

		// An empty field gets focus and the soft keyboard so the user can type at once.
		if (getSearchField().getText().length() == 0) {
			getSearchField().requestFocus();
			getSearchField().setSelection(0);
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Hides the keyboard using the search field's window token; HIDE_NOT_ALWAYS leaves it shown if
	 * the user opened it explicitly.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getSearchField().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Any edit dims the results; the dimming is removed when a search is applied or the list is
	 * touched.
	 */
	private void addSearchTextWatcher() {
		getSearchField().addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				setDarkenScreen(true);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private class FocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				setDarkenScreen(true);
			}
		}
	}

	/**
	 * Dims or undims the result list with one shared animator: dimming plays it forward from 1 to
	 * 0.4, undimming reverses it. A listener is added for each run and removes itself at end or
	 * cancel, so listeners do not pile up across toggles.
	 */
	public void setDarkenScreen(boolean darken) {
		if (darkened != darken) {
			darkened = darken;

			ObjectAnimator animator = getDarkenAnimator();
			if (darken) {
				animator.addListener(new DarkenOnListener());
				animator.start();
			} else {
				animator.addListener(new DarkenOffListener());
				animator.reverse();
			}
		}
	}

	/**
	 * Created lazily because the recycler view and resources must exist first; the
	 * AlphaColorMatrixFilter property animates the list's color filter, with the platform's short
	 * animation time as duration.
	 */
	private ObjectAnimator getDarkenAnimator() {
		if (darkenAnimator == null) {
			darkenAnimator = ObjectAnimator.ofFloat(getRecyclerView(), new AlphaColorMatrixFilter(), 1, 0.4f);
			int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			darkenAnimator.setDuration(animationTime);
		}

		return darkenAnimator;
	}

	/**
	 * Active only while the list is dimmed: the first touch undims it, hides the panel and
	 * keyboard, then removes itself. Returning true takes the gesture, so that touch does not open
	 * a message.
	 */
	private class TouchInterceptListener extends RecyclerView.SimpleOnItemTouchListener {

		@Override
		public boolean onInterceptTouchEvent(RecyclerView pRecyclerView, MotionEvent pMotionEvent) {
			setDarkenScreen(false);
			setAdvancedVisible(false);
			hideKeyboard();

			getRecyclerView().removeOnItemTouchListener(this);
			return true;
		}
	}

	/**
	 * One instance is reused so the remove calls find the same listener that was added.
	 */
	private RecyclerView.OnItemTouchListener getTouchInterceptor() {
		if (touchInterceptor == null) {
			touchInterceptor = new TouchInterceptListener();
		}
		return touchInterceptor;
	}

	/**
	 * Set after the first global layout of the toolbar; applyEditState changes the toolbar only
	 * once this is true.
	 */
	private boolean layoutDone;
	/**
	 * Keeps the close animation from being started twice, for example by back and home in a row.
	 */
	private boolean exitAnimating;
	@Override
	public void onResume() {
		super.onResume();

		final CustomSearchToolbar searchBar = releaseController();
		// Toolbar setup waits for its first layout, when sizes are known for the open animation.
		// The layoutDone guard and the listener removal make it run once, even on later resumes.
		searchBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!layoutDone) {
					layoutDone = true;
					CustomSearchToolbar toolbar = releaseController();
					toolbar.setTitle("");
					toolbar.setFolder(getFolderArgument(), getFolderFilterIndex());
					toolbar.setFolderCounter(getFolderCounter());
					toolbar.setCloseAnimationListener(resultsAnimatorListener);
					toolbar.setHomeClickListener(toolbarClickListener);
					toolbar.setOpenAnimationListener(toolbarAnimatorEnd);
					// The left offset comes from the launching intent, with -1 when absent.
					toolbar.startOpenAnimation(useOpenAnimation, getSearchViewLeftOffset());
					toolbar.setEditMode(isEditMode());

                    animateToolbarIn();
					ViewUtils.removeOnGlobalLayoutListener(searchBar, this);
				}
			}
		});
	}

	private int getSearchViewLeftOffset() {
		// Returns the search view's left offset passed by the caller of this screen, or -1 when
		// not passed.
		return getActivity().getIntent().getIntExtra("extra_search_view_left_offset", -1);
	}

    /**
     * Fades the tab strip in over the same time as the toolbar's open animation so both arrive
     * together.
     */
    private void animateToolbarIn() {
		tabsContainer.setAlpha(0);
		tabsContainer.animate().alpha(1).setDuration(releaseController().getOpenDuration()).start();
	}

	private class ResultsAnimatorListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator pAnimator) {
		}

		@Override
		public void onAnimationEnd(Animator pAnimator) {
			// The close animation may end after the fragment has left its activity, so the
			// activity is checked before finishing it.
			if (getActivity() != null) {
				getActivity().finish();
			}
		}

		@Override
		public void onAnimationCancel(Animator pAnimator) {
		}

		@Override
		public void onAnimationRepeat(Animator pAnimator) {
		}
	}

	private Animator.AnimatorListener resultsAnimatorListener = new ResultsAnimatorListener();

    /**
     * Toolbar home click: in edit mode it clears the selection; otherwise an open panel is closed
     * first and the screen closes once the panel reports zero progress, while a closed panel
     * closes the screen at once.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode()) {
                getAdapter3().deselectAll();
            } else {
                if (advancedPanel.isFullyExpanded()) {
                    advancedPanel.show();
                    advancedPanel.addProgressListener(advancedPanelCallback);
                } else {
                    closeSearch();
                }
                hideKeyboard();
            }
		}
	};

	private ExpandableViewGroup.ProgressListener advancedPanelCallback = new ExpandableViewGroup.ProgressListener() {
		@Override
		public void onProgress(float progress) {
			if (progress == 0) {
				closeSearch();
			}
		}
	};

	/**
	 * Back closes the panel first. Otherwise a changed orientation since launch turns off the
	 * close animation, so the activity finishes directly; an initial orientation of 0 means none
	 * was passed and is ignored.
	 */
	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
		if (isAdvancedVisible()) {
			setAdvancedVisible(false);
			handled = true;
		} else {
			int currentOrientation = ((BaseMailActivity) getActivity()).getOrientation();
			int initialOrientation = getActivity().getIntent().getIntExtra("extra_prev_orientation", 0);
			if (currentOrientation != initialOrientation && initialOrientation != 0) {
				useOpenAnimation = false;
			}
			CustomSearchToolbar searchBar = releaseController();
			// In edit mode back only leaves selection; the superclass decides whether the event is
			// handled.
			if (isEditMode()) {
				searchBar.setEditMode(false);
				handled = super.handleBackPressed();
			} else {
				closeSearch();
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Without the open animation the activity finishes at once; with it the toolbar's close
	 * animation runs and resultsAnimatorListener finishes the activity when it ends.
	 */
	private void closeSearch() {
		if (!useOpenAnimation) {
			getActivity().finish();
		} else if (!exitAnimating) {
			exitAnimating = true;
			releaseController().startCloseAnimation(useOpenAnimation);
			tabsContainer.animate().alpha(0).setDuration(releaseController().getCloseDuration()).start();
		}
	}

	/**
	 * Edit state is applied again after the open animation because applyEditState skips the
	 * toolbar until it is open.
	 */
	private final AnimatorListenerAdapter toolbarAnimatorEnd = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animator) {
			applyEditState(isEditMode());
		}
	};

	private AutoCompleteTextView getSearchField() {
		return releaseController().getSearchEditText();
	}

	/**
	 * Text or any active filter counts as input; with neither, performSearch shows the empty
	 * search state instead.
	 */
	private boolean hasSearchInput() {
		return !TextUtils.isEmpty(getSearchField().getText().toString()) || hasAdvancedFilters();
	}

	/**
	 * The date range counts only when both ends are set; a single date does not count as a filter.
	 */
	private boolean hasAdvancedFilters() {
		return unreadBox.isChecked()
				|| flaggedBox.isChecked()
				|| attachmentsBox.isChecked()
				|| selectedFolder != null
				|| beginDate != null && endDate != null;
	}

	@Override
	public void refreshHeaders() {
		hideKeyboard();
		super.refreshHeaders();
	}

	@Analytics
	@Override
	public void onStart() {
		super.onStart();
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Search_View", params);
        }
	}

    @Override
    public void onPause() {
        super.onPause();
    }

	/**
	 * The single entry point for re-querying: with input it builds the query from the tab, text
	 * and filters; without input it uses an empty text query. In both cases the controller is
	 * reset and the content reloaded.
	 */
	private void performSearch() {
        if (hasSearchInput()) {
            applySearchResults();
        } else {
            searchQuery = new MailboxSearch.Builder().setSearchText("").build();
            resetController();
        }
        reloadContent();
	}

	@Analytics
	private void applySearchResults() {

		// When the panel is fully open the user is still editing filters, so focus, keyboard and
		// dimming are left as they are; otherwise the screen switches to viewing results.
		if (!advancedPanel.isFullyExpanded()) {
			getSearchField().clearFocus();
			getSearchField().setSelection(getSearchField().getText().length());
			hideKeyboard();
			setDarkenScreen(false);
		}
        // searchQuery is assigned before resetController; createController passes this field to
        // the SearchController.
        searchQuery = buildSearchQuery();
		resetController();

        final String EVENT_KEY = "Event";
        final String EVENT_VALUE = "Results";
        final String TYPE_KEY = "Type";

        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put(EVENT_KEY, EVENT_VALUE);
        params.put(TYPE_KEY, getCurrentType());
        // Analytics events are sent only while attached; NullContextWrapper marks a detached
        // fragment.
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Search_Event", params);
        }
	}

	/**
	 * The selected tab position indexes SearchType.values() to pick the factory.
	 */
	private SearchFactory getSearchType() {
		return SearchType.values()[tabAdapter.getSelectedPosition()].mSearchFactory;
	}

	/**
	 * Builds the query from the current view state. For example, with the "from" tab, the text
	 * "anna" and Unread checked, the query gets from "anna" and unread true; folder and dates are
	 * passed even when null.
	 */
	private MailboxSearch buildSearchQuery() {

		MailboxSearch.Builder builder = getSearchType().createSearchBuilder(getSearchField().getText().toString());

		applyUnreadFilter(builder);

		applyFlaggedFilter(builder);

		applyAttachmentsFilter(builder);

		applyDateFilter(builder);

		applyFolderFilter(builder);

		return builder.build();
	}

	private void applyFolderFilter(MailboxSearch.Builder builder) {
            builder.setFolder(selectedFolder);
	}

	private void applyDateFilter(MailboxSearch.Builder builder) {
		builder.setBeginDate(beginDate);
		builder.setEndDate(endDate);
	}

	/**
	 * Unchecked boolean filters are left unset rather than false, which restoreFromBundle reads
	 * back as unchecked.
	 */
	private void applyAttachmentsFilter(MailboxSearch.Builder builder) {
		if (attachmentsBox.isChecked()) {
            builder.setWithAttachments();
		}
	}

	private void applyFlaggedFilter(MailboxSearch.Builder builder) {
		if (flaggedBox.isChecked()) {
            builder.setFlagged(true);
		}
	}

	private void applyUnreadFilter(MailboxSearch.Builder builder) {
		if (unreadBox.isChecked()) {
            builder.setUnread(true);
		}
	}

	/**
	 * Keys shared by the saved state and the fragment arguments, since onCreateView restores from
	 * either one.
	 */
	private final static String EXTRA_SEARCH_QUERY = "extra_search_query";
    private final static String EXTRA_SEARCH_TYPE = "extra_search_type";
    private final static String EXTRA_FOLDER_FILTER_INDEX = "extra_folder_filter_index";

    private final static String EXTRA_SELECTED_FOLDER = "extra_selected_folder";
	private final static String EXTRA_ACTION_BAR_TEXT = "extra_action_bar_text";
	private final static String EXTRA_BEGIN_DATE = "extra_begin_date";
	private final static String EXTRA_END_DATE = "extra_end_date";
	private final static String EXTRA_ADVANCED_SEARCH_VISIBLE = "extra_advanced_search_visible";
	private final static String EXTRA_SCREEN_DARKEN = "extra_screen_darken";

	@Override
	public void onSaveInstanceState(Bundle pOutState) {
        pOutState.putSerializable(EXTRA_SEARCH_QUERY, searchQuery);
        pOutState.putString(EXTRA_SEARCH_TYPE, SearchType.values()[tabAdapter.getSelectedPosition()].toString());
        pOutState.putSerializable(EXTRA_SELECTED_FOLDER, selectedFolder);
        pOutState.putString(EXTRA_ACTION_BAR_TEXT, getSearchField().getText().toString());
        pOutState.putSerializable(EXTRA_BEGIN_DATE, beginDate);
        pOutState.putSerializable(EXTRA_END_DATE, endDate);
        pOutState.putBoolean(EXTRA_ADVANCED_SEARCH_VISIBLE, isAdvancedVisible());
        pOutState.putBoolean(EXTRA_SCREEN_DARKEN, darkened);
		super.onSaveInstanceState(pOutState);
	}

	private boolean isAdvancedVisible() {
		return advancedPanel.isFullyExpanded();
	}

	/**
	 * The search controller gets this fragment as its owner and as both of its callback arguments,
	 * plus an edit mode controller for selection; the adapter's clicks and item actions are routed
	 * back to the fragment.
	 */
	@Override
	protected BaseMessagesController<?, ?> createController() {
        SearchResultsEditModeController editController = new SearchResultsEditModeController(this);
        BaseMessagesController<MailMessage, BaseMessagesController.OnRefreshControllerCallback<MailMessage>> controller =
                new SearchController(this, getSwipeRefreshLayout(), this, this, searchQuery, editController);
		controller.getMailsAdapter().setClickCallback(this);
		controller.getMailsAdapter().setMailActions(getClickListenerFactory());
		return controller;
	}

	/**
	 * Clears shown headers and marks loading; the results then come through the header callbacks
	 * below.
	 */
	@Override
	protected void loadData() {
		getHeadersAccessor2().onClear();
        getHeadersAccessor2().onLoadStarted();
	}

	/**
	 * The toolbar's edit mode and navigation icon change only once it is laid out and open; before
	 * that toolbarAnimatorEnd applies them later. The adapter refresh and the activity notice
	 * happen in any case.
	 */
	@Override
	protected void applyEditState(boolean pIsEditMode) {
		CustomSearchToolbar toolbar = releaseController();
        if (layoutDone && releaseController().isOpened()) {
            toolbar.setEditMode(isEditMode());
            if (isEditMode()) {
				releaseController().setNavigationIcon(R.drawable.ic_action_up_normal);
                hideKeyboard();
			} else {
				releaseController().setNavigationIcon(R.drawable.ic_action_search);
            }
		}
        if (isEditMode()) {
            refreshAdapter();
        }

        if (getActivity() instanceof VisibilityListener) {
            ((VisibilityListener) getActivity()).onEditModeChanged(pIsEditMode);
        }
	}

	/**
	 * Suggestions come in two sections: matching people, then matches in messages.
	 */
	private void showSuggestionAdapter() {
		SuggestionAdapter adapter = new SuggestionAdapter(getActivity(), suggestions, getDataManager2().getMailboxContext());
		adapter.addAdapter(new SectionedAdapter.AdapterSection(getResources().getString(R.string.search_suggestions_people),
				new SuggestPersonAdapter(getActivity(), suggestions)));
		adapter.addAdapter(new SectionedAdapter.AdapterSection(getResources().getString(R.string.search_suggestions_in_letters),
                new MessageSuggestionAdapter(getActivity())));

		getSearchField().setAdapter(adapter);
	}

    /**
     * Re-applies the selection once a refresh finishes so selected items stay marked.
     */
    @Override
    public void onRefreshHeadersComplete() {
        restoreSelection();
    }

	@Override
    public void onRefreshHeadersStarted() {

	}

    /**
     * Both update and load results replace the adapter's items outright rather than appending.
     */
    @Override
    public void onUpdateHeadersComplete(List<MailMessage> headers) {
        getAdapter4().setItems(headers);
    }

    @Override
    public void onLoadStarted() {

	}

    @Override
    public void onHeadersLoaded(List<MailMessage> headers) {
        getAdapter4().setItems(headers);
    }

    @Override
    public void onCountLoaded(final long count) {
        // Passes the total result count to the list decoration as its anchor.
        getController().getMailsDecor().setAnchor(count);
    }

    /**
     * Maps a folder to its id for CollectionUtils.collect in showFolderPicker.
     */
    private static class FolderIdTransformer implements Transformer {
		@Override
		public Object transform(Object object) {
            return toFolderId((MailBoxFolder) object);
		}

		public Long toFolderId(MailBoxFolder folder) {
			return folder.getId();
		}
	}

	/**
	 * Used by CollectionUtils.filter, which keeps only the elements this returns true for, so only
	 * access-restricted folders remain.
	 */
	private static class RestrictedFolderPredicate implements Predicate {
		@Override
		public boolean evaluate(Object pObject) {
			return isRestricted((MailBoxFolder) pObject);
		}

		public boolean isRestricted(MailBoxFolder folder) {
            return folder.isAccessRestricted();
		}
	}

    /**
     * Copies boxed ids into a primitive array in iteration order; a null element would throw on
     * unboxing.
     */
    private static long[] toLongArray(Collection<Long> longs) {
        long result[] = new long[longs.size()];
        int position = 0;
        Iterator<Long> iterator = longs.iterator();
        while (iterator.hasNext()) {
            result[position] = iterator.next();
            position++;
        }
        return result;
    }

	/**
	 * Removes itself when the run ends or is cancelled, so each run of the shared dim animator has
	 * only its own listener.
	 */
	private static class SelfRemovingAnimatorListener extends AnimatorListenerAdapter {

		@Override
		public void onAnimationEnd(Animator pAnimation) {
			pAnimation.removeListener(this);
		}

		@Override
		public void onAnimationCancel(Animator pAnimation) {
			pAnimation.removeListener(this);
		}
	}

	/**
	 * At the start of dimming the list gets a white background, the touch interceptor that undims
	 * on touch, a tag marking it dimmed, and pull-to-refresh is disabled.
	 */
	private class DarkenOnListener extends SelfRemovingAnimatorListener {

		@Override
		public void onAnimationStart(Animator pAnimation) {
			super.onAnimationStart(pAnimation);

			getRecyclerView().setBackgroundColor(Color.WHITE);
			getRecyclerView().addOnItemTouchListener(getTouchInterceptor());
			getRecyclerView().setTag(R.id.tag_darken_screen_enabled, true);
			getSwipeRefreshLayout().setEnabled(false);
		}
	}

	/**
	 * The dimmed tag is cleared as soon as undimming starts; background, touch interceptor and
	 * pull-to-refresh are restored only when the reverse run ends.
	 */
	private class DarkenOffListener extends SelfRemovingAnimatorListener {

		@Override
		public void onAnimationStart(Animator pAnimation) {
			super.onAnimationStart(pAnimation);

			getRecyclerView().setTag(R.id.tag_darken_screen_enabled, false);
		}

		@Override
		public void onAnimationEnd(Animator pAnimation) {
			super.onAnimationEnd(pAnimation);

			getRecyclerView().setBackgroundColor(Color.TRANSPARENT);
			getRecyclerView().removeOnItemTouchListener(getTouchInterceptor());
			getSwipeRefreshLayout().setEnabled(true);
		}
	}

	/**
	 * Toggles the filter panel; opening it also dims the results.
	 */
	private class AdvancedToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View pView) {
			boolean expand = !isAdvancedVisible();
			setAdvancedVisible(expand);
			if (expand) {
				setDarkenScreen(true);
			}
		}
	}

	/**
	 * Any filter checkbox change reruns the search and updates the toggle button's selected state.
	 */
	private class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton pCompoundButton, boolean pB) {
			performSearch();
			updateAdvancedButton();
		}
	}

	/**
	 * Follows the panel's expand progress from 0 to 1: centers the toggle icon, rotates it by 180
	 * times the progress around the button center, and fades in the panel content. The shadow
	 * fades ten times faster; at 0.05 progress it has alpha 0.5 and the icon has turned 9 degrees.
	 */
	@Override
	public void onProgress(float value) {
		Matrix matrix = new Matrix();
		Drawable drawable = advancedButton.getDrawable();
		int width = drawable.getMinimumWidth();
		int height = drawable.getMinimumHeight();
		matrix.setTranslate((advancedButton.getWidth() - width) / 2, (advancedButton.getHeight() - height) / 2);
		matrix.postRotate(180 * value, Math.round(advancedButton.getWidth() / 2f), Math.round(advancedButton.getHeight() / 2f));
		advancedButton.setImageMatrix(matrix);
		rootView2.findViewById(R.id.advanced_search_view_content).setAlpha(value);
		rootView2.findViewById(R.id.advanced_search_shadow).setAlpha(Math.min(1, 10 * value));
	}

	protected Drawable getUpIcon() {
		return getResources().getDrawable(R.drawable.ic_action_up_normal);
	}

	@Keep
	String getCurrentType() {
		return String.valueOf(SearchType.values()[tabAdapter.getSelectedPosition()]);
	}

	/**
	 * The dates are copied with MailboxSearch.copyDate before being stored. The search runs before
	 * the row text and button are updated.
	 */
	@Override
	public void onRangeSelected(Date pStartRange, Date pEndRange) {
        beginDate = MailboxSearch.copyDate(pStartRange);
        endDate = MailboxSearch.copyDate(pEndRange);
        performSearch();
		updateDateText();
		updateAdvancedButton();
	}

    /**
     * Each quick action below first runs the superclass action and then logs a
     * "SearchResultsList_Quick_Action" event with its action label and whether threads are
     * enabled, only while attached.
     */
    @Override
    @Analytics
    protected void performMark(MarkOperation pMarkOperation, Comparable<?> pIds) {
        super.performMark(pMarkOperation, pIds);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        params.put("Action", String.valueOf(pMarkOperation.getNameForLogger()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performToggle(Comparable<?> pIds) {
        super.performToggle(pIds);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Move ");
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performSelect(Comparable<?> pIds) {
        super.performSelect(pIds);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "MoveToBin");
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performRemove(Comparable<?> pIds) {
        super.performRemove(pIds);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Delete");
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performMove(Comparable<?> pIds) {
        super.performMove(pIds);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "MarkNoSpam");
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    protected void performLabel(Comparable<?> pIds) {
        super.performLabel(pIds);
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "MarkSpam");
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

    @Override
    @Analytics
    public void performShow() {
        super.performShow();
        ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Show");
        params.put("Thread", String.valueOf(isThreadsEnabled()));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("SearchResultsList_Quick_Action", params);
        }
    }

	/**
	 * The controller's adapter is cast to a message adapter of MailMessage, the item type
	 * SearchController is built with.
	 */
	@Override
	public BaseMailMessagesAdapter<MailMessage, ?> getAdapter4() {
		return (BaseMailMessagesAdapter<MailMessage, ?>) getController().getMailsAdapter();
	}

    @Override
    public EndlessAdapter<? extends AbstractCompositeAdapter<?>> getEndlessAdapter() {
        return getController().getEndlessAdapter();
    }

    private class DateLayoutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The calendar opens on today with the current range preselected; the result comes
			// back through onRangeSelected.
			CalendarDialogFragment frag = new CalendarDialogFragment();
			frag.setCurrentDate(new Date());
			frag.setSelectedRange(beginDate, endDate);

			Bundle args = new Bundle();
			// The week starts on the locale's first day of the week from Calendar.
			args.putInt("startDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
			args.putInt("themeResource", R.style.CaldroidMailApp);
			args.putBoolean("squareTextViewCell", false);

			frag.setArguments(args);
			frag.show(getFragmentManager(), "date_picker_dialog");
		}

	}

	/**
	 * Clears both dates together, keeping the both-or-neither rule that updateDateText needs.
	 */
	private class DateClearListener implements View.OnClickListener {
		@Override
		public void onClick(View pView) {
			beginDate = null;
			endDate = null;
			performSearch();
			updateDateText();
			updateAdvancedButton();
		}
	}

	/**
	 * Opening the folder picker first loads the folder list through an access event.
	 */
	private class FolderLayoutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View pView) {
			postAccessEvent(new LoadFoldersAccessEvent(SearchMailsFragment.this));
		}
	}

	private static class LoadFoldersAccessEvent extends FragmentAccessEvent<SearchMailsFragment> {

		protected LoadFoldersAccessEvent(SearchMailsFragment pSearchMailsFragment) {
			super(pSearchMailsFragment);
		}

		/**
		 * Loads the real folders, shows the picker on the fragment, then reports the event
		 * complete; the "or throw" getters throw AccessibilityException when the fragment or data
		 * manager is not available.
		 */
		@Override
		public void access(AccessCallBackHolder pState) throws AccessibilityException {
			List<MailBoxFolder> folders = getDataManagerOrThrow().getRealFolders(pState);
			getFragmentOrThrow().showFolderPicker(folders);
			onEventComplete();
		}
	}

	private class FolderClearListener implements View.OnClickListener {
		@Override
		public void onClick(View pView) {
			selectedFolder = null;
			performSearch();
			updateFolderText();
			updateAdvancedButton();
		}
	}

	private class SuggestionClickListener implements AdapterView.OnItemClickListener {
		@Analytics
		@Override
		public void onItemClick(AdapterView<?> pAdapterView, View pView, int pI, long pL) {
			// A person suggestion switches to the "from" tab, and selecting the page runs the
			// search itself; any other suggestion runs the search on the current tab.
			if (pAdapterView.getItemAtPosition(pI) instanceof PeopleSuggestion) {
				int searchTypePosition = Arrays.binarySearch(SearchType.values(), SearchType.FROM);
				tabAdapter.selectPage(searchTypePosition);
			} else {
				performSearch();
			}
			hideKeyboard();
            ContextWrapper context = isAdded() ? getActivity() : new NullContextWrapper();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Event", "Suggest_tap");
            params.put("Type", getCurrentType());
            if (!(context instanceof NullContextWrapper)) {
                AnalyticsHolder.getLogger(context).logEvent("Search_Event", params);
            }
		}
	}

    /**
     * The list is copied so filtering does not change the caller's list. The ids of the restricted
     * folders that remain go to the dialog as its filter array; for example, one restricted folder
     * with id 7 gives the array [7]. The dialog reports the choice back through onRequestResult.
     */
    private void showFolderPicker(List<MailBoxFolder> folders) {
        List<MailBoxFolder> folderList = new ArrayList<>(folders);

        CollectionUtils.filter(folderList, new RestrictedFolderPredicate());

        @SuppressWarnings("unchecked")
        long[] filterFolders = toLongArray(CollectionUtils.collect(folderList.iterator(), new FolderIdTransformer()));

        FolderSelectDialog dialog = FolderPickerDialog.newInstance(getDataManager2().getMailboxContext().getProfile().getLogin(), R.string.advanced_search_folder, filterFolders);
        dialog.bindTarget(this, RequestCode.ADVANCED_SEARCH_FOLDER);
        // commitAllowingStateLoss lets the dialog be added even after the state was saved, since
        // the folder load finishes asynchronously.
        getFragmentManager().beginTransaction().add(dialog, "select_folder_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onRequestResult(RequestCode code, int resultCode, Intent data) {
        if (code.equals(RequestCode.ADVANCED_SEARCH_FOLDER)) {
            onFolderPicked(data);
        } else {
            super.onRequestResult(code, resultCode, data);
        }
        processResultIntent(data);
    }

    /**
     * Handles what an activity result or a new intent of the search screen carries: a move or
     * delete made from a mail opened from the results leaves "extra_undo" (the id of the undoable
     * action); the results are reloaded so they reflect it, and the extra is taken out so it is
     * handled only once.
     */
    public void processResultIntent(Intent intent) {
        if (intent != null && intent.hasExtra("extra_undo")) {
            intent.removeExtra("extra_undo");
            refreshHeaders();
        }
    }

    /**
     * A missing folder id gives -1; if no folder matches the id the pick is ignored and the
     * current filter is kept.
     */
    private void onFolderPicked(final Intent data) {
        long id = data.getLongExtra("folder_id", -1);
        MailBoxFolder folder = getDataManager2().getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), id);
        if (folder != null) {
            selectedFolder = folder;
            performSearch();
            updateFolderText();
            updateAdvancedButton();
        }
    }

    /**
     * Requests search suggestions with itself as the callback; when the command completes,
     * onComplete passes the result to the fragment.
     */
    private static class SearchSuggestionsAccessEvent extends FragmentAccessEvent<SearchMailsFragment> {
        private static final long serialVersionUID = -1431840742473088222L;

        protected SearchSuggestionsAccessEvent(SearchMailsFragment pSearchMailsFragment) {
            super(pSearchMailsFragment);
        }

        @Override
        public void access(AccessCallBackHolder pState) throws AccessibilityException {
            getDataManagerOrThrow().getSearchSuggestion(pState, this);
        }

        @Override
        public void onComplete(SearchMailsFragment pFragment, BaseCommand pBaseCommand) {
            pFragment.onSuggestionsLoaded((SearchSuggestionsResult) pBaseCommand);
        }

	}

	/**
	 * Stands in for a ViewPager: it holds the selected position and calls the page change listener
	 * by hand. setOnPageChangeListener must be called before selectPage.
	 */
	private class SearchTabAdapter implements SlidingTabLayout.TabAdapter {

        private int selectedPosition;
        private ViewPager.OnPageChangeListener pageChangeListener;

        @Override
        public int getCount() {
            return SearchType.values().length;
        }

		@Override
        public String getTitle(int pPosition) {
			return getActivity().getString(SearchType.values()[pPosition].mTitleResource);
		}

        @Override
        public void selectPage(int pPosition) {
            selectedPosition = pPosition;
            pageChangeListener.onPageSelected(selectedPosition); //imitate of ViewPager scroll
            // Switching tabs leaves selection mode before the new search runs.
            if (isEditMode()) {
				releaseController().setEditMode(false);
            }
			performSearch();
        }

        @Override
        public int getSelectedPosition() {
            return selectedPosition;
        }

		@Override
        public void setOnPageChangeListener(ViewPager.OnPageChangeListener pChangeListener) {
            pageChangeListener = pChangeListener;
        }
    }

	/**
	 * Returns style 0 for every tab position, both primary and secondary.
	 */
	private static class TabStyleProvider implements SlidingTabLayout.TabStyle {

		@Override
		public int getPrimaryStyle(int pPosition) {
			return 0;
		}

		@Override
		public int getSecondaryStyle(int pPosition) {
			return 0;
		}
	}
}
