/*
 * Runs an onboarding tutorial: pages are swiped in a pager, and an indicator strip tracks the
 * current page. onAttach keeps the host as a MessageHandler. onCreateView then builds the
 * background, the pager, the indicator and the "next" button. Each click moves forward one page,
 * and on the last page it closes the tutorial and asks the host for the login screen.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.MessageHandler;
import ru.pelraro.fragments.adapter.TutorialPagerAdapter;
import ru.pelraro.fragments.view.TutorialIndicatorView;
import ru.pelraro.ui.PictureBackgroundLoader;

public class TutorialFragment extends Fragment {

	private TutorialPagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * The host activity itself, set in onAttach; the click listener relies on it being set before
	 * any click.
	 */
	private MessageHandler messageHandler;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement MessageHandler, otherwise this cast throws ClassCastException
		// when the fragment attaches.
		messageHandler = (MessageHandler) context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_activity, container, false);
		PictureBackgroundLoader.create(getActivity(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).loadBackground();
		pager = (ViewPager) view.findViewById(R.id.view_pager);
		pagerAdapter = new TutorialPagerAdapter(getFragmentManager());
		pager.setAdapter(pagerAdapter);

		// The indicator gets a horizontal layout, a reference to the pager, and is also the
		// pager's page-change listener, so swipes and button clicks both update it.
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		TutorialIndicatorView indicatorView = (TutorialIndicatorView) view.findViewById(R.id.view_pager_indicator);
		indicatorView.setLayoutManager(manager);
		indicatorView.setViewPager(pager);
		// setOnPageChangeListener keeps a single listener, so a later call would stop the
		// indicator from following page changes.
		pager.setOnPageChangeListener(indicatorView);
		view.findViewById(R.id.next).setOnClickListener(nextClickListener);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The last page has index count - 1: with 3 pages, clicks on pages 0 and 1 advance,
			// and a click on page 2 finishes.
			if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
				// The back stack is popped before the message, so the login request is sent after
				// the tutorial's removal has been requested.
				getFragmentManager().popBackStack();
				messageHandler.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, EmailServiceResources.MailServiceResources.MYCOM));
			} else {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		}
	};
}
