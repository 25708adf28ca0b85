/*
 * A settings-list row that shows an AdMob banner when the ad flag from AppUtils is on, and hides
 * itself when it is off. Each constructor reads the flag once, so a later change only applies when
 * the preference is built again. onCreateView then picks a banner size at random, attaches the
 * AdView to the row's layout and starts loading an ad.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

import me.b0ne.android.apps.beeter.R;

public class BTAdPreference extends Preference {

	private boolean showAds;

	public BTAdPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		showAds = AppUtils.isViewAdLevel2(context);
	}

	public BTAdPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		showAds = AppUtils.isViewAdLevel2(context);
	}

	public BTAdPreference(Context context) {
		super(context);
		showAds = AppUtils.isViewAdLevel2(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		Context context = getContext();

		// The row starts out disabled, and only the ad branch turns it back on, so a hidden row
		// stays disabled.
		setEnabled(false);
		if (!showAds) {
			view.setVisibility(View.GONE);
		} else {
			setShouldDisableView(true);

			// nextInt(4) + 1 yields 1 to 4, so the small BANNER size comes up one time in four and
			// LARGE_BANNER three times in four.
			int choiceAd = new Random().nextInt(4) + 1;

			// The AdView is later added to the row, so the layout root returned by
			// super.onCreateView must be a LinearLayout or the cast throws.
			AdView adView = new AdView(context);
			adView.setAdUnitId(context.getString(R.string.admob_banner_unit_id));

			if (choiceAd == 1) {
				adView.setAdSize(AdSize.BANNER);
			} else {
				adView.setAdSize(AdSize.LARGE_BANNER);
			}

			((LinearLayout)view).addView(adView);
			setEnabled(true);
			adView.loadAd(AppUtils.buildAdRequest());
		}

		return view;
	}
}
