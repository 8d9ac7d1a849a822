package io.github.zenleza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Background for a pill view: a blurred copy of what lies under it plus a tint fill, falling back
 * to a flat opaque color whenever a blur step fails.
 */
final class PillFrost extends Drawable {

	/** Downscale factor of the software frost bitmap. */
	static final int SOFT = 6;

	static final Paint SOFT_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Set to TRUE only while draw() paints the tint fill, so code on the same thread can tell this
	 * fill apart from other draws.
	 */
	static final ThreadLocal<Boolean> DRAWING = new ThreadLocal<>();

	final View host;
	final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	final boolean sameWindow, superDark;
	final int tint;
	final boolean blur;
	final Path clip = new Path();
	float corner = -1f;
	private final RectF box = new RectF();

	ViewTreeObserver.OnPreDrawListener follow;
	Object node, effect;

	Drawable region;
	int pad;
	static Field FLAGS;
	static final int DIRTY = 0x00200000;
	static final int CACHE_VALID = 0x00008000;
	static final int INVALIDATED = 0x80000000;
	boolean off;

	PillFrost(View host, boolean sameWindow) {
		this.host = host;
		this.sameWindow = sameWindow;
		Context ctx = host.getContext();
		superDark = SuperDark.inEffect(ctx);
		blur = !superDark && FrostedSurface.blurEnabled(ctx);
		int base = superDark ? 0xFF000000 : FrostedSurface.tone(ctx);
		// With blur on, the tint's alpha is forced to 0xCC so the blur shows through; without blur
		// it is forced opaque.
		tint = blur ? (base & 0x00FFFFFF | 0xCC000000) : (base | 0xFF000000);
		fill.setColor(tint);
		if (blur) {
			if (sameWindow) watch();
			else windowBlur();
		}
	}

	float radius(Rect b) {
		// A negative corner means fully rounded: half the bounds height, e.g. 24 for a 48px tall
		// pill.
		return corner < 0 ? b.height() / 2f : corner;
	}

	/**
	 * Make a plain view into a frosted pill and color the text under
	 * {@code textRoot} to match it.
	 */
	static PillFrost apply(View pill, View textRoot, boolean sameWindow) {
		PillFrost f = frost(pill, sameWindow);
		f.text(textRoot);
		return f;
	}

	/**
	 * Just the frost + clip + rim. Text colors handled by the caller - for
	 * views whose children need state-dependent colors instead of one flood.
	 */
	static PillFrost frost(View pill, boolean sameWindow) {
		return frost(pill, sameWindow, -1f);
	}

	/** As {@link #frost(View,boolean)} but with a fixed corner radius; negative = fully rounded, 0 = square. */
	static PillFrost frost(View pill, boolean sameWindow, float cornerDp) {
		PillFrost f = new PillFrost(pill, sameWindow);
		f.corner = cornerDp;
		// The tint list is cleared so it cannot recolor this drawable.
		pill.setBackgroundTintList(null);
		pill.setBackground(f);
		// A negative radius becomes 100dp for the rim, large enough to round any pill height
		// fully.
		float r = cornerDp < 0
			? FrostedSurface.dp(pill.getContext(), 100) : cornerDp;
		Drawable rim = null;
		if (f.superDark && cornerDp != 0
				&& GlassRim.superDarkRims(pill.getContext())) {
			rim = new DoodleOverlay.Rim(r, FrostedSurface.dp(pill.getContext(), 1.5f));
		} else if (cornerDp != 0 && GlassRim.wanted(pill.getContext())) {
			rim = GlassRim.of(pill.getContext(), r);
		}
		pill.setForeground(rim);
		// Clipping to the outline needs getOutline, which reports the same rounded rect as the
		// fill.
		pill.setClipToOutline(true);
		return f;
	}

	/**
	 * Recurses through groups; only TextViews are recolored, dark text on a light surface and
	 * white otherwise.
	 */
	void text(View v) {
		boolean dark = !superDark && !FrostedSurface.dark(host.getContext());
		if (v instanceof TextView) {
			((TextView) v).setTextColor(dark ? 0xFF1F1F1F : 0xFFFFFFFF);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				text(g.getChildAt(i));
		}
	}

	/**
	 * Uses the window's own background blur drawable. Needs the host attached
	 * to its window; otherwise waits for the attach.
	 */
	void windowBlur() {
		if (!host.isAttachedToWindow()) {
			host.addOnAttachStateChangeListener(
					new View.OnAttachStateChangeListener() {
							@Override public void onViewAttachedToWindow(View v) {
								// Removed first so a later re-attach does not build a second
								// region.
								v.removeOnAttachStateChangeListener(this);
								makeRegion();
								invalidateSelf();
							}
							@Override public void onViewDetachedFromWindow(View v) {}
						});
			return;
		}
		makeRegion();
	}

	/** The view root's background blur drawable, reached by reflection and
	 * sized to this pill. */
	void makeRegion() {
		try {
			Object root = Xp.callMethod(host, "getViewRootImpl");
			Drawable d = (Drawable) Xp.callMethod(root,
					"createBackgroundBlurDrawable");
			Xp.callMethod(d, "setBlurRadius",
					FrostedSurface.depthBlurRadius(host.getContext()));
			// Keep the blur but drop the drawable's own color - the tint
			// alone carries the color.
			try { Xp.callMethod(d, "setColor", 0); }
			catch (Throwable ignored) {}
			region = d;
			// The region may arrive after bounds were set, so it is sized here at once.
			onBoundsChange(getBounds());
		} catch (Throwable t) {
			solid("window blur", t);
		}
	}

	void watch() {
		try {
			BackdropSurface.init();
			if (FLAGS == null) {
				Field f = View.class.getDeclaredField("mPrivateFlags");
				f.setAccessible(true);
				FLAGS = f;
			}
		} catch (Throwable t) {
			solid("render node access", t);
			return;
		}
		final ViewTreeObserver[] tree = { host.getViewTreeObserver() };
		follow = new ViewTreeObserver.OnPreDrawListener() {
				@Override public boolean onPreDraw() {
					if (!host.isAttachedToWindow()) {
						// Detached - stop following until attached again.
						if (tree[0].isAlive()) tree[0].removeOnPreDrawListener(this);
						return true;
					}
					// Skipped once off is set, and while the host is unlaid or hidden.
					if (!off && host.getWidth() > 0 && host.isShown()) redraw();
					return true;
				}
			};
		tree[0].addOnPreDrawListener(follow);
		host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override public void onViewAttachedToWindow(View v) {
					tree[0] = v.getViewTreeObserver();
					tree[0].removeOnPreDrawListener(follow);
					tree[0].addOnPreDrawListener(follow);
				}
				@Override public void onViewDetachedFromWindow(View v) {
					if (tree[0].isAlive()) tree[0].removeOnPreDrawListener(follow);
				}
			});
	}

	void redraw() {
		try {
			// Forces the host and every ancestor to rebuild their display lists, so the copy of
			// what lies under the pill follows changes each frame.
			FLAGS.setInt(host, (FLAGS.getInt(host) | DIRTY | INVALIDATED)
				& ~CACHE_VALID);
			// Mark every ancestor dirty too.
			ViewParent p = host.getParent();
			while (p instanceof View) {
				View v = (View) p;
				FLAGS.setInt(v, (FLAGS.getInt(v) | DIRTY) & ~CACHE_VALID);
				p = p.getParent();
			}
		} catch (Throwable t) {
			solid("redraw flags", t);
		}
	}

	/** Is {@code v} painted under {@code host}: by z first, then by child
	 * order. */
	static boolean under(ViewGroup g, View v, int vi, View host) {
		float vz = v.getZ(), hz = host.getZ();
		// Equal z falls back to child order, since later children paint over earlier ones.
		return vz != hz ? vz < hz : vi < g.indexOfChild(host);
	}

	static final class Level {
		final ViewGroup group;
		final View branch;
		/** The host's offset in {@code group}'s coords. */
		final float x, y;
		Level(ViewGroup g, View b, float x, float y) {
			group = g; branch = b; this.x = x; this.y = y;
		}
	}

	/** Every ancestor group of the host, with the child leading down to the
	 * host and the host's offset in the group's coords - innermost FIRST. */
	ArrayList<Level> levels() {
		ArrayList<Level> out = new ArrayList<>();
		View branch = host;
		ViewParent parent = branch.getParent();
		float x = 0, y = 0;
		while (parent instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) parent;
			// Offsets add up from the host outward, and each group's scroll is taken off before
			// the next level, since children draw shifted by their parent's scroll.
			x += branch.getLeft() + branch.getTranslationX();
			y += branch.getTop() + branch.getTranslationY();
			out.add(new Level(g, branch, x, y));
			x -= g.getScrollX();
			y -= g.getScrollY();
			branch = g;
			parent = g.getParent();
		}
		return out;
	}

	/** {@code v} is not the branch, shows, is not transparent, and sits below
	 * the branch. */
	static boolean copied(ViewGroup g, View v, int i, View branch) {
		// v is compared with its own index i, and branch with its index in g, by under().
		return v != branch && v.getVisibility() == View.VISIBLE
			&& v.getAlpha() > 0 && under(g, v, i, branch);
	}

	/**
	 * Frost on a software canvas. Draws what's under the pill into a bitmap
	 * at a sixth of the size, box-blurs it there, and scales it back up.
	 */
	boolean softwareFrost(Canvas canvas, Rect b) {
		// With no ViewGroup parent there is nothing under the pill to copy, and the caller paints
		// only the tint.
		if (!(host.getParent() instanceof ViewGroup)) return false;
		Bitmap buf = null;
		try {
			// The buffer is padded by twice the blur radius on each side so the edges blur from
			// real pixels; e.g. radius 20 gives pad 40, and a 300x60 pill a 380x140 area, a 63x23
			// bitmap.
			if (pad == 0) pad = Math.round(FrostedSurface.depthBlurRadius(host.getContext()) * 2);
			ArrayList<Level> levels = levels();
			int w = b.width() + (pad << 1), h = b.height() + (pad << 1);
			buf = Bitmap.createBitmap(Math.max(1, w / SOFT), Math.max(1, h / SOFT),
				Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(buf);
			c.scale(1f / SOFT, 1f / SOFT);
			// Outermost level first, so deeper content paints over its ancestors' backgrounds.
			for (int i = levels.size() - 1; i >= 0; i--) {
				Level lv = levels.get(i);
				int s = c.save();
				c.translate(pad - lv.x, pad - lv.y);
				Drawable bg = lv.group.getBackground();
				if (bg != null && !bg.getBounds().isEmpty()) {
					int s2 = c.save();
					// Backgrounds are painted unscrolled, so the scroll taken off in levels() is
					// put back here.
					c.translate(lv.group.getScrollX(), lv.group.getScrollY());
					bg.draw(c);
					c.restoreToCount(s2);
				}
				for (int vi = 0; vi < lv.group.getChildCount(); vi++) {
					View v = lv.group.getChildAt(vi);
					if (!copied(lv.group, v, vi, lv.branch)) continue;
					int s2 = c.save();
					c.translate(v.getLeft(), v.getTop());
					if (!v.getMatrix().isIdentity()) c.concat(v.getMatrix());
					if (!c.quickReject(new RectF(0, 0, v.getWidth(), v.getHeight()),
								Canvas.EdgeType.BW))
						v.draw(c);
					c.restoreToCount(s2);
				}
				c.restoreToCount(s);
			}
			// The radius is divided by SOFT because the bitmap is a sixth of the size, and is at
			// least 1.
			boxBlur(buf, Math.max(1, Math.round(FrostedSurface.depthBlurRadius(host.getContext()) / (float) SOFT)));
			// Clip to the pill and scale the blurred bitmap back up.
			int s = canvas.save();
			canvas.clipPath(clip);
			canvas.translate(b.left - pad, b.top - pad);
			canvas.scale(SOFT, SOFT);
			canvas.drawBitmap(buf, 0, 0, SOFT_PAINT);
			canvas.restoreToCount(s);
		} catch (Throwable t) {
			return false;
		} finally {
			// Recycled on every path, including failure, since a new bitmap is made on each draw.
			if (buf != null) buf.recycle();
		}
		return true;
	}

	/** Two horizontal-vertical box passes - visually gaussian, a handful of
	 * ops per pixel no matter the radius. */
	static void boxBlur(Bitmap bmp, int r) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] src = new int[w * h], dst = new int[w * h];
		bmp.getPixels(src, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			box(src, dst, w, h, r, true);
			box(dst, src, w, h, r, false);
		}
		bmp.setPixels(src, 0, w, 0, 0, w, h);
	}

	static void box(int[] src, int[] dst, int w, int h, int r,
			boolean horizontal) {
		int len = horizontal ? w : h, lines = horizontal ? h : w;
		int step = horizontal ? 1 : w;
		// div counts the window pixels, e.g. 5 for r = 1; out-of-range samples clamp to the edge
		// pixel.
		int div = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			int a = 0, R = 0, G = 0, B = 0;
			for (int i = -r; i <= r; i++) {
				int p = src[base + Math.max(0, Math.min(len - 1, i)) * step];
				a += p >>> 24; R += p >> 16 & 0xff; G += p >> 8 & 0xff; B += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				dst[base + i * step] = (a / div) << 24 | (R / div) << 16
					| (G / div) << 8 | (B / div);
				// Sliding window: add the pixel entering on the right, drop the one leaving on the
				// left, so the cost does not grow with r.
				int in = src[base + Math.min(len - 1, i + r + 1) * step];
				int out = src[base + Math.max(0, i - r) * step];
				a += (in >>> 24) - (out >>> 24); R += (in >> 16 & 0xff) - (out >> 16 & 0xff);
				G += (in >> 8 & 0xff) - (out >> 8 & 0xff); B += (in & 0xff) - (out & 0xff);
			}
		}
	}

	/**
	 * Put the pixels that sit under the pill into its node, padded out by the
	 * blur radius so the frost can reach the view's own edge.
	 */
	boolean record(int w, int h) {
		if (!(host.getParent() instanceof ViewGroup)) return false;
		try {
			// The node, effect and pad are made once and reused on later frames.
			if (node == null) {
				node = BackdropSurface.NODE.getConstructor(String.class)
					.newInstance("ZenleZaPill");
				float s = FrostedSurface.depthBlurRadius(host.getContext());
				effect = BackdropSurface.CREATE_BLUR.invoke(null, s, s, Shader.TileMode.CLAMP);
				BackdropSurface.SET_EFFECT.invoke(node, effect);
				pad = Math.round(s * 2);
			}
			ArrayList<Level> levels = levels();
			// The node reaches pad pixels past the pill on each side, matching the padded
			// recording below.
			BackdropSurface.POSITION.invoke(node, -pad, -pad, w + pad, h + pad);
			Canvas canvas = (Canvas) BackdropSurface.BEGIN.invoke(node,
					w + (pad << 1), h + (pad << 1));
			try {
				for (int i = levels.size() - 1; i >= 0; i--) {
					Level lv = levels.get(i);
					int s = canvas.save();
					canvas.translate(pad - lv.x, pad - lv.y);
					Drawable bg = lv.group.getBackground();
					// Backgrounds without bounds are skipped.
					if (bg != null && !bg.getBounds().isEmpty()) {
						int s2 = canvas.save();
						canvas.translate(lv.group.getScrollX(), lv.group.getScrollY());
						bg.draw(canvas);
						canvas.restoreToCount(s2);
					}
					// Draw each child's existing render node instead of
					// drawing the view again.
					for (int vi = 0; vi < lv.group.getChildCount(); vi++) {
						View v = lv.group.getChildAt(vi);
						if (!copied(lv.group, v, vi, lv.branch)) continue;
						Object renderNode = BackdropSurface.RENDER_NODE.get(v);
						if (renderNode != null) BackdropSurface.DRAW_NODE.invoke(canvas, renderNode);
					}
					canvas.restoreToCount(s);
				}
			} finally {
				// Ending the recording in finally leaves the node consistent even if a child draw
				// throws.
				BackdropSurface.END.invoke(node, (Object[]) null);
			}
			return true;
		} catch (Throwable t) {
			solid("recording the views under it", t);
			return false;
		}
	}

	/** Flat surface fallback - always visible, never fatal. */
	void solid(String stage, Throwable t) {
		// Makes the tint opaque and turns off every blur path for good; stage and t go unused.
		fill.setColor(tint | 0xFF000000);
		region = null;
		node = null;
		off = true;
	}

	@Override
	protected void onBoundsChange(Rect b) {
		clip.reset();
		float r = radius(b);
		clip.addRoundRect(new RectF(b), r, r, Path.Direction.CW);
		if (region != null) {
			region.setBounds(b);
			try { Xp.callMethod(region, "setCornerRadius", r); }
			catch (Throwable ignored) {}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		if (b.isEmpty()) return;
		float r = radius(b);
		if (region != null) {
			region.draw(canvas);
		} else if (blur && sameWindow && !off && !canvas.isHardwareAccelerated()) {
			softwareFrost(canvas, b);
		} else if (blur && sameWindow && !off && canvas.isHardwareAccelerated()
				&& record(b.width(), b.height())) {
			int s = canvas.save();
			canvas.clipPath(clip);
			canvas.translate(b.left, b.top);
			try { BackdropSurface.DRAW_NODE.invoke(canvas, node); }
			catch (Throwable t) { solid("drawing the blur", t); }
			canvas.restoreToCount(s);
		}
		// DRAWING marks the fill as our own draw while it runs.
		box.set(b);
		DRAWING.set(Boolean.TRUE);
		try {
			canvas.drawRoundRect(box, r, r, fill);
		} finally {
			DRAWING.set(null);
		}
	}

	@Override
	public void getOutline(Outline o) {
		Rect b = getBounds();
		o.setRoundRect(b, radius(b));
		// Alpha 0 keeps the outline for clipping without casting a shadow.
		o.setAlpha(0f);
	}

	@Override
	public void setAlpha(int a) {
		// Scale the tint's own alpha rather than replacing it.
		fill.setAlpha(a == 255 ? Color.alpha(tint)
				: Color.alpha(tint) * a / 255);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter f) {}
}
