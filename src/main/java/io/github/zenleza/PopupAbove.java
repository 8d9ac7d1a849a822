package io.github.zenleza;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Seats the launcher's long-press popup above its icon.
 */
final class PopupAbove {

	private PopupAbove() {}

	/**
	 * When the popup doesn't fit above the icon, shrink its rows - never
	 * below 38dp each. Returns whether the rows were changed.
	 */
	private static boolean tighten(ViewGroup pc) throws Exception {
		View popup = (View) pc.getParent();
		if (popup == null) return false;
		Rect iconLoc = new Rect();
		Xp.callMethod(pc, "getTargetObjectLocation", iconLoc);
		int topInset = 0;
		try {
			topInset = ((Rect) Xp.callMethod(popup, "getInsets")).top;
		} catch (Throwable ignored) {}
		// Measured unconstrained to get the popup's full natural height.
		pc.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int margin = 0;
		try {
			margin = ((Number) Xp.callMethod(pc, "getExtraVerticalOffset")).intValue();
		} catch (Throwable ignored) {}
		try {
			margin += ((Number) Xp.getObjectField(pc, "mArrowHeight"))
				.intValue()
				+ ((Number) Xp.getObjectField(pc, "mArrowOffsetVertical"))
					.intValue();
		} catch (Throwable ignored) {}
		// Add the margins between the visible child containers.
		int gaps = 0;
		try {
			for (int gi = 0; gi < pc.getChildCount(); gi++)
				if (pc.getChildAt(gi).getVisibility() == View.VISIBLE) gaps++;
			int g = ((Number) Xp.getObjectField(pc, "mChildContainerMargin"))
				.intValue();
			// n visible containers have n - 1 gaps between them; none with one or zero.
			margin += Math.max(0, gaps - 1) * g;
		} catch (Throwable ignored) {}
		int need = margin + pc.getMeasuredHeight();
		// The 2px leaves a small gap below the top inset.
		int room = iconLoc.top - popup.getTop() - topInset - 2;
		if (need <= room) {
			return false;
		}
		int rows = DrawerPopupLayout.countRows(pc);
		if (rows <= 0) {
			return false;
		}
		int oldRow = rowHeight(pc);
		if (oldRow <= 0) {
			return false;
		}
		int minRow = Math.round(pc.getResources().getDisplayMetrics().density * 38f);
		int target = Math.max(minRow,
			oldRow - (int) Math.ceil((double) (need - room) / rows));
		// Nothing changes when the rows are already at or under the minimum.
		if (target >= oldRow) {
			return false;
		}
		DrawerPopupLayout.fitRows(pc, target);
		pc.requestLayout();
		return true;
	}

	/** Tallest visible DeepShortcutView in the subtree, 0 if there is none. */
	private static int rowHeight(View v) {
		if (LauncherFeatures.type("shortcuts.DeepShortcutView").isInstance(v)) {
			return v.getVisibility() == View.GONE ? 0 : v.getMeasuredHeight();
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int h = 0;
			for (int i = 0; i < g.getChildCount(); i++)
				h = Math.max(h, rowHeight(g.getChildAt(i)));
			return h;
		}
		return 0;
	}

	static void place(ViewGroup pc) throws Exception {
		if (!LauncherFeatures.type("popup.PopupContainer").isInstance(pc)) return;
		Xp.callMethod(pc, "orientAboutObject");
		// Only a vertically centered popup gets moved.
		int gravity = ((Number) Xp.getObjectField(pc, "mGravity")).intValue();
		// A non-centered result means the popup already fits above or below the icon.
		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.CENTER_VERTICAL) return;

		// After tightening, orient again; if it no longer centers, it fits.
		if (tighten(pc)) {
			Xp.callMethod(pc, "orientAboutObject");
			gravity = ((Number) Xp.getObjectField(pc, "mGravity")).intValue();
			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.CENTER_VERTICAL)
				return;
		}

		Rect iconRect = new Rect();
		Xp.callMethod(pc, "getTargetObjectLocation", iconRect);
		View popup = (View) pc.getParent();
		if (popup == null) return;
		int topInset = 0;
		try {
			topInset = ((Rect) Xp.callMethod(popup, "getInsets")).top;
		} catch (Throwable ignored) {}

		int containerH = pc.getMeasuredHeight();
		int gap = Math.round(
			pc.getResources().getDisplayMetrics().density * 8f);

		// Right above the icon, but not under the top inset.
		int top = Math.max(topInset, iconRect.top - gap - containerH);

		// Gravity is cleared so a later orient pass does not recenter it.
		Xp.setObjectField(pc, "mGravity", Gravity.NO_GRAVITY);
		ViewGroup.LayoutParams p = pc.getLayoutParams();
		if (p instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) p;
			lp.gravity = Gravity.TOP;
			lp.topMargin = top;
			lp.bottomMargin = 0;
			pc.setLayoutParams(p);
			// Moving the layout position sets the spot at once, and the margins keep it there after the next layout.
			pc.offsetTopAndBottom(top - pc.getTop());
		} else {
			// setY sets the spot at once.
			pc.setY(top);
		}

		// The container now sits above the icon.
		Xp.setObjectField(pc, "mIsAboveIcon", Boolean.TRUE);

		// Hide the arrow, posted so it runs after the pending layout.
		try {
			View arrow = (View) Xp.getObjectField(pc, "mArrow");
			if (arrow != null)
				pc.post(() -> arrow.setVisibility(View.INVISIBLE));
		} catch (Throwable ignored) {}
	}
}
