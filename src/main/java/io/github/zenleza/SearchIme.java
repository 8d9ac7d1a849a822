/*
 * Feeds keyboard and navigation bar inset heights into an AppSearch view, both for settled insets
 * and frame by frame while the keyboard animates. install attaches a Follow callback, which calls
 * imeStarting on prepare, sends each progress frame through installInsets with the IME animation's
 * fraction, and calls imeFinished at the end.
 */
package io.github.zenleza;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The callback is attached through reflection; if that fails, the view simply gets no animation
 * callback.
 */
final class SearchIme{static void install(AppSearch search){try{View.class.getMethod("setWindowInsetsAnimationCallback",WindowInsetsAnimation.Callback.class).invoke(search,new Follow(search));}catch(Throwable ignored){}}
/**
 * Settled insets are ignored while the view reports an animation running, so they cannot overwrite
 * per-frame values. If reflection on WindowInsets.Type fails, the system window bottom inset is
 * used with a navigation height of 0.
 */
static void installInsets(AppSearch search,WindowInsets insets){installInsets(search,insets,false,0f);}static void installInsets(AppSearch search,WindowInsets insets,boolean animating,float animationFraction){if(!animating&&search.imeAnimationRunning())return;try{Class<?>type=Class.forName("android.view.WindowInsets$Type");int ime=(Integer)type.getMethod("ime").invoke(null),nav=(Integer)type.getMethod("navigationBars").invoke(null);Method getInsets=WindowInsets.class.getMethod("getInsets",int.class);Object imeInsets=getInsets.invoke(insets,ime),navInsets=getInsets.invoke(insets,nav);int imeBottom=imeInsets.getClass().getField("bottom").getInt(imeInsets),navBottom=navInsets.getClass().getField("bottom").getInt(navInsets);if(animating)search.imeProgress(imeBottom,navBottom,animationFraction);else search.ime(imeBottom,navBottom);}catch(Throwable ignored){search.ime(insets.getSystemWindowInsetBottom(),0);}}static final class Follow extends WindowInsetsAnimation.Callback{final AppSearch view;Follow(AppSearch view){super(0);this.view=view;}public void onPrepare(WindowInsetsAnimation animation){view.imeStarting();}
/**
 * The fraction stays 0 unless a running animation's type mask has the IME bit; with several IME
 * animations the last one wins. The insets are returned unchanged.
 */
public WindowInsets onProgress(WindowInsets insets,List<WindowInsetsAnimation> running){float fraction=0f;for(WindowInsetsAnimation animation:running)try{if((((Integer)animation.getClass().getMethod("getTypeMask").invoke(animation))&(Integer)Class.forName("android.view.WindowInsets$Type").getMethod("ime").invoke(null))!=0)fraction=(Float)animation.getClass().getMethod("getInterpolatedFraction").invoke(animation);}catch(Throwable ignored){}installInsets(view,insets,true,fraction);return insets;}public void onEnd(WindowInsetsAnimation animation){view.imeFinished();}}}
