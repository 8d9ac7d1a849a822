/*
 * Gives the Settings search bar a frosted gradient when the frosted surface style is on and super
 * dark is not in effect, and puts the original look back otherwise. install schedules attach on
 * each Settings resume. attach finds the bar inside its CardView, saves the card color, tint and
 * background, and adds a pre-draw listener that swaps between glass and the saved values whenever
 * the computed tone changes.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

final class SettingsSearchTone{private SettingsSearchTone(){}

    // Attach the tone to Settings' search bar on resume and once more 500 ms later.
    static void install(){
        Xp.hookAllMethods(Activity.class,"onResume",new Xp.Callback(){
            protected void afterHookedMethod(Xp.Param p){
                Activity a=(Activity)p.thisObject;
                if(!"com.android.settings".equals(a.getPackageName())||a.getWindow()==null)return;
                View d=a.getWindow().getDecorView();
                d.post(()->attach(a));
                d.postDelayed(()->attach(a),500);
            }
        });
    }

    static Drawable glass(View v,int tone){
        // Half the height gives a pill shape; before layout the height is 0 and a fixed
        // FrostedSurface.dp value is used.
        float r=v.getHeight()>0?v.getHeight()/2f:FrostedSurface.dp(v.getContext(),36);
        // The top color is the tone lifted by 5 per channel and clamped at 255, so 0xff202124
        // becomes 0x252629.
        int top=Color.rgb(Math.min(255,Color.red(tone)+5),Math.min(255,Color.green(tone)+5),
                Math.min(255,Color.blue(tone)+5));
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{
                0xcc000000|(top&0xffffff),0xb8000000|(tone&0xffffff)});
        g.setCornerRadius(r);g.setDither(true);
        return new LayerDrawable(new Drawable[]{g,GlassRim.of(v.getContext(),r)});
    }

    static void attach(Activity a){
        try{
            View search=a.findViewById(a.getResources().getIdentifier(
                    "search_action_bar","id","com.android.settings"));
            // The marker stops the two posted attach calls and later resumes from adding a second
            // listener.
            if(search==null||Boolean.TRUE.equals(Xp.getAdditionalInstanceField(search,"ps_search_tone")))return;
            View parent=search.getParent() instanceof View?(View)search.getParent():null;
            if(parent==null||!parent.getClass().getName().contains("CardView"))return;

            // These are saved before any change so that non-glass frames can restore them.
            ColorStateList card=(ColorStateList)Xp.callMethod(parent,"getCardBackgroundColor");
            ColorStateList tint=search.getBackgroundTintList();
            Drawable bg=search.getBackground();
            Xp.setAdditionalInstanceField(search,"ps_search_tone",Boolean.TRUE);
            search.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
                // 0 stands for not glass: a glass tone is forced opaque and is never 0, so the
                // first non-glass frame changes nothing.
                int last=0;
                public boolean onPreDraw(){
                    try{
                        boolean superDark=SuperDark.inEffect(a),glassStyle=!superDark&&SurfaceStyle.get(a)==SurfaceStyle.FROSTED;
                        int tone=0;
                        if(glassStyle){
                            TypedValue tv=new TypedValue();
                            // Only an integer-typed attribute value is used; anything else, such
                            // as a reference, falls back to 0xff202124.
                            tone=a.getTheme().resolveAttribute(android.R.attr.colorBackground,tv,true)
                                    &&tv.type>=TypedValue.TYPE_FIRST_INT&&tv.type<=TypedValue.TYPE_LAST_INT
                                    ?tv.data:0xff202124;
                            tone|=0xff000000;
                            // near-black backgrounds fall back to the default tone
                            if((tone&0x00ffffff)<0x00101010)tone=0xff202124;
                        }
                        // Restyling happens only on a tone change, and a switch of style or theme
                        // shows on the next draw.
                        if(tone!=last){
                            Xp.callMethod(parent,"setCardBackgroundColor",
                                    glassStyle?0:card.getDefaultColor());
                            search.setBackgroundTintList(glassStyle?null:tint);
                            search.setBackground(glassStyle?glass(search,tone):bg);
                            last=tone;
                        }
                    }catch(Throwable ignored){}
                    return true;
                }
            });
        }catch(Throwable ignored){}
    }
}
