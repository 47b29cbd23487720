/*
 * Shows the user's score and moves any balance held by the AdPublisher service into the score
 * stored locally. onCreate and onRestart load the score, ask the service for its balance and show
 * a wait dialog. A positive balance, once a save succeeds, is spent on the service. On
 * confirmation the local score is reread, increased by the spent amount, shown and saved. The
 * button opens the service's offer list; returning to this screen runs onRestart, which fetches
 * the balance and transfers again.
 */
package com.calrinex.sydedor.score;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydedor.AdPublisher.AdPublisherConnect;
import com.sydedor.AdPublisher.GetAmountNotifier;
import com.sydedor.AdPublisher.SpendNotifier;
import com.calrinex.sydedor.timeoff.R;

public class WapsScoreActivity extends Activity {
	Button but;
	ProgressDialog pd;
	TextView txt;
/**
 * Score shown on screen; loaded from score.db in onCreate and updated in the spend callback.
 */
int SDscore = 0;
boolean getMusicbi = false;
SpendNotifier spendNotifier = new SpendNotifier() {
	
	@Override
	public void GetSpendResponse(final String currencyName, final float amount) {
		new Handler(
				Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						// Rereads the file instead of trusting the field, then adds the amount
						// recorded when the spend was requested; for example, a stored 10 and a
						// spend of 5 show and save 15. spendscore is then reset so that a later
						// spend cannot add it twice.
						SDscore = MusicBi.getMusicBi();
						
						SDscore = SDscore+spendscore;
						spendscore =0;
						txt
								.setText("您有" + currencyName
										+ ":" + SDscore);
						MusicBi.saveMusicBi(SDscore);
						if (pd != null)
							pd
									.dismiss();
					}
				});
	}
	
	@Override
	public void GetSpendResponseFailed(String error) {
		// Nothing was added, so the pending amount is dropped and the score stays as it was.
		spendscore = 0;
		if(pd!=null)
			pd.dismiss();
	}
};
boolean showjifenqiang = false;
Handler loadHandler = new Handler(Looper.getMainLooper());
/**
 * Amount from the latest SpendAmount request, added once that request's success callback runs.
 */
int spendscore = 0;
GetAmountNotifier goldNotifier = new GetAmountNotifier() {

	@Override
	public void GetAmountResponse(final String currencyName,
			 final float amount) {
		new Handler(
				Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						// Saving the current score first confirms that storage takes a write
						// before any balance is spent; a zero or negative balance only refreshes
						// the text.
						if (amount > 0 && MusicBi.saveMusicBi(SDscore)) {
									// move the remote balance into the local score, once the card takes a save
									AdPublisherConnect
									.getAdAppConnectInstance(
											WapsScoreActivity.this)
											.SpendAmount(
													amount,
													spendNotifier);
									// Truncates the float, so a balance of 7.9 records 7. This is
									// set after the call but before the spend Runnable runs,
									// because that Runnable is posted to this same main thread.
									spendscore = (int) amount;
						} else {
							txt
									.setText("您有" + currencyName + ":"
											+ SDscore);
							if (pd != null)
								pd
										.dismiss();
						}
					}
				});

	}

	@Override
	public void GetAmountResponseFailed(final String error) {
		new Handler(
				Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						if (pd != null)
							pd.dismiss();
						txt
								.setText("您有积分:"
										+ SDscore);
							
					}
				});
	}

};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		P.debug("onCreate");
		setContentView(R.layout.main);
		but = findViewById(R.id.button1);
		txt = findViewById(R.id.score);
		but.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AdPublisherConnect.getAdAppConnectInstance(
						WapsScoreActivity.this).ShowAdsOffers(
						WapsScoreActivity.this);
				getMusicbi=true;
			}

		});
        // Creates the folder before the first read or save.
        StorageTools.creatagameRootDoc();
		AdPublisherConnect.getAdAppConnectInstance(getApplicationContext());
		// Loaded before GetAmount, so the amount callback saves and shows the stored value.
		SDscore=MusicBi.getMusicBi();
		AdPublisherConnect.getAdAppConnectInstance(getApplicationContext())
		.GetAmount(goldNotifier);
		 showLoad();
	}

	/**
	 * Reuses one dialog across restarts. Each call schedules another 30-second dismissal, and
	 * onDestroy cancels any that are still pending.
	 */
	private void showLoad() {

		if (pd == null){
			pd = ProgressDialog
					.show(WapsScoreActivity.this, "", "请稍候.",
							true);
		}else{
			pd.show();
		}
		// hide the dialog after 30 seconds in case no response arrives
		loadHandler
				.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
							}
						},30000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loadHandler.removeCallbacksAndMessages(null);
		if (pd != null)
			pd.dismiss();
		AdPublisherConnect.getAdAppConnectInstance(getApplicationContext())
				.finalize();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onRestart() {
		// Runs when the user comes back, for example from the offer list, so any newly earned
		// balance is moved in.
		super.onRestart();
		P.debug("onRestart");
		AdPublisherConnect.getAdAppConnectInstance(getApplicationContext())
		.GetAmount(goldNotifier);
		showLoad();

	}
	@Override
	protected void onResume() {
		P.debug("onResume");
		super.onResume();
		
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
}
