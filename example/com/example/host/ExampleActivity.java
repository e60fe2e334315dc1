/*
 * Builds one vertical screen in code for a host app. Constructing DianleOfferAdapter with an Offer
 * keyed "example-app" sets the SDK up before any view exists. The screen then gets an AdView
 * banner for ad 1, then the result TextView, then four buttons in order. Each button calls Dianle
 * or the adapter and writes the outcome into result. That child order (banner, result, buttons) is
 * what ExampleRunner relies on when it walks the children from index 2.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adsmogo.offers.adapters.DianleOfferAdapter;
import com.adsmogo.offers.obj.Offer;
import com.fenreren.AdView;
import com.fenreren.BannerLoader;
import com.fenreren.DianleData;
import com.fenreren.Dianle;
import com.fenreren.GiveMoneyListener;
import com.fenreren.SpendMoneyListener;

/**
 * A host app's screen: the aggregator's adapter sets the SDK up, a banner for ad 1 of the
 * offer-server stand-in, and a button for each call, its result shown in the TextView.
 */
public class ExampleActivity extends Activity {

	/**
	 * Shared by every button listener as the one place outcomes are shown; ExampleRunner reads it
	 * after each click.
	 */
	TextView result;
	DianleOfferAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Offer offer = new Offer();
		offer.key = "example-app";
		// Constructed before the views, so its set-up has already happened by the time any button
		// can be pressed.
		adapter = new DianleOfferAdapter(this, offer);

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		DianleData ad = new DianleData();
		ad.ad_id = "1";
		ad.name = "tiny";
		ad.banner = System.getProperty("fenreren.server", "http://127.0.0.1:8780/") + "banner?ad_id=1";
		AdView banner = new AdView(this);
		// Values are in dip; AdViewTest shows the order is top, left, right, bottom, with 10 px
		// added to the bottom.
		banner.setViewMargin(new int[] { 5, 5, 5, 5 });
		// setViewData returns the view that is added here, so it becomes child 0 of screen.
		screen.addView(banner.setViewData(ad, new BannerLoader()));

		result = new TextView(this);
		screen.addView(result);
		addButton(screen, "giveMoney", v -> Dianle.giveMoney(10, new GiveMoneyListener() {
			public void giveMoneySuccess(long totalMoney) {
				result.setText("giveMoney: balance " + totalMoney);
			}

			public void giveMoneyFailed(String failedDescription) {
				result.setText("giveMoney failed: " + failedDescription);
			}
		}));
		addButton(screen, "spendMoney", v -> Dianle.spendMoney(3, new SpendMoneyListener() {
			public void spendMoneySuccess(long totalMoney) {
				result.setText("spendMoney: balance " + totalMoney);
			}

			public void spendMoneyFailed(String failedDescription) {
				result.setText("spendMoney failed: " + failedDescription);
			}
		}));
		addButton(screen, "showOffer", v -> {
			adapter.showOffer(this);
			result.setText("showOffer: offer wall opened");
		});
		// getPoints answers at once, while the balance itself arrives later as a pointChange entry
		// in the adapter's log; AdapterTest shows that the immediate answer is 0.
		addButton(screen, "getPoints", v -> result.setText("getPoints: returned "
				+ adapter.getPoints(this, offer.type) + ", the balance goes to MogoOffer.pointChange"));
		setContentView(screen);
	}

	private void addButton(LinearLayout screen, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		screen.addView(button);
	}
}
