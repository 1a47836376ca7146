package mobi.zalmerix.Zalmerix;

import android.os.Bundle;

/**
 * Shows the promo page whose URL it is started with, as a popup over Home; Home opens it once per
 * promo URL.
 */
public class SkPromoActivity extends SkWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// SkWebActivity draws the page on a transparent background when asked.
		getIntent().putExtra("transparent", true);
		super.onCreate(savedInstanceState);
	}
}
