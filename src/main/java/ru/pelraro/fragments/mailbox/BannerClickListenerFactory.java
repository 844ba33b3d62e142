/*
 * Turns an advertising banner into the click listener used for its view.
 */
package ru.pelraro.fragments.mailbox;

import android.view.View;

import ru.pelraro.mailbox.content.AdvertisingBanner;

public interface BannerClickListenerFactory
{

	public abstract View.OnClickListener createClickListener(AdvertisingBanner banner);

}
