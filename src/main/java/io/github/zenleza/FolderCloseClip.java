package io.github.zenleza;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

// Keeps a folder page's reveal clip aligned with the page when the reveal
// rect starts at a non-zero left edge: the rects handed to the animator are
// shifted left, and every clip later set on the page is shifted back.
final class FolderCloseClip {
  /**
   * Per-page extra field holding the left offset taken from the reveal animator's end rect; 0
   * means no shift.
   */
  private static final String SHIFT = "zenleza_clip_shift";

  private FolderCloseClip() {
  }

  static void install() {
    try {
      final Class<?> pages = LauncherFeatures.type("folder.FolderPagedView");
      try {
        Xp.hookAllMethods(
            LauncherFeatures.type("graphics.ShapeDelegate$GenericPathShape"),
            "createRevealAnimator",
            new Xp.Callback() {
              @Override
              protected void beforeHookedMethod(Xp.Param param) {
                try {
                  // Only reveal animators for folder pages are touched; other shapes keep their
                  // arguments.
                  if (param.args.length < 3 || !pages.isInstance(param.args[0])) {
                    return;
                  }
                  View panel = (View) param.args[0];
                  int shift = 0;
                  if (param.args[2] instanceof Rect) {
                    shift = ((Rect) param.args[2]).left;
                  }
                  // Stored even when 0, so a shift left over from an earlier reveal does not carry
                  // into this one.
                  Xp.setAdditionalInstanceField(panel, SHIFT, shift);
                  if (shift == 0) {
                    return;
                  }
                  // Move both rects into the page's own coordinates.
                  if (param.args[1] instanceof Rect) {
                    // The rects are copied before offsetting so the caller's own Rect objects stay
                    // unchanged.
                    Rect start = new Rect((Rect) param.args[1]);
                    start.offset(-shift, 0);
                    param.args[1] = start;
                  }
                  // Example: an end rect at left 40 becomes left 0, and the start rect moves left
                  // by 40 too.
                  Rect rest = new Rect((Rect) param.args[2]);
                  rest.offset(-shift, 0);
                  param.args[2] = rest;
                } catch (Throwable t) {
                }
              }
            });
      } catch (Throwable t) {
      }
      Xp.hookAllMethods(
          pages,
          "setClipPath",
          new Xp.Callback() {
            @Override
            protected void beforeHookedMethod(Xp.Param param) {
              try {
                Object clip = param.args.length > 0 ? param.args[0] : null;
                Object shift = Xp.getAdditionalInstanceField(param.thisObject, SHIFT);
                if (clip == null) {
                  // Clip removed: forget the stored shift.
                  Xp.setAdditionalInstanceField(param.thisObject, SHIFT, 0);
                  return;
                }
                // Without a stored non-zero shift the clip passes through as given.
                if (!(shift instanceof Integer) || (int) (Integer) shift == 0) {
                  return;
                }
                int dx = (int) (Integer) shift;
                // Leave the original clip untouched; hand the page a shifted copy.
                Object moved = clip.getClass().getDeclaredConstructor().newInstance();
                Path path = (Path) LauncherFeatures.get(moved, "path");
                path.set((Path) LauncherFeatures.get(clip, "path"));
                // The shift is added back, so a clip built from rects moved left by 40 lands 40 to
                // the right again on the page.
                path.offset(dx, 0);
                RectF bounds = (RectF) LauncherFeatures.get(moved, "bounds");
                bounds.set((RectF) LauncherFeatures.get(clip, "bounds"));
                bounds.offset(dx, 0);
                param.args[0] = moved;
              } catch (Throwable t) {
              }
            }
          });
    } catch (Throwable t) {
    }
  }
}
