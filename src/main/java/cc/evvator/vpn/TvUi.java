/*
 * Helpers for television devices. One detects a TV through the leanback feature or the TV UI mode.
 * The other gives a view a rounded background that shows a highlight border only while the view
 * has focus.
 */
package cc.evvator.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

final class TvUi {
	static boolean isTelevision(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
				|| (context.getResources().getConfiguration().uiMode
						& Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	static void focus(View view, int fill) {
		int stroke = Math.max(1, Math.round(view.getResources()
				.getDisplayMetrics().density));
		StateListDrawable drawable = new StateListDrawable();
		// The focused state is added first because StateListDrawable picks the first matching
		// entry, and the empty state set matches everything. The unfocused border is transparent,
		// so the size stays the same. At density 2 the corners are 24 px and the border is 6 px.
		for (boolean focused : new boolean[]{true, false}) {
			GradientDrawable state = new GradientDrawable();
			state.setColor(fill);
			state.setCornerRadius(stroke * 12);
			state.setStroke(stroke * 3, focused ? 0xffffc400 : 0);
			drawable.addState(focused ? new int[]{android.R.attr.state_focused}
					: new int[0], state);
		}
		view.setBackground(drawable);
		view.setFocusable(true);
	}
}
