/*
 * Sorts a settings section into one of six color families and gives each family a day or night
 * background and an ink color.
 */
package io.github.zenleza;

final class SectionColors{private SectionColors(){}
// 0 = miscellaneous, 1 = default and Google apps,
// 2 = buttons & gestures, 3 = themes & launcher,
// 4 = blockers & privacy, 5 = files & sharing.
static int family(String name,String fallbackTitle){
    if("themes".equals(name)||"doodles".equals(name)||"launcher".equals(name)||"drawer".equals(name)||"recents".equals(name))return 3;
    if("do_not_annoy".equals(name)||"privacy".equals(name)||"blockers".equals(name)||"store_blocker".equals(name)||"ota_blocker".equals(name))return 4;
    if("buttons".equals(name)||"gestures".equals(name))return 2;
    if("files".equals(name)||"share_menu".equals(name))return 5;
    if("miscellaneous".equals(name))return 0;
    if("chrome".equals(name)||"google_news".equals(name)||"google_apps".equals(name)||"google_app".equals(name)||"google_dialer".equals(name)||"pixel_watch".equals(name))return 1;
    // Exact names are tried first; only then does the title get substring checks, in this order,
    // so a title containing both "share" and "themes" yields 3. A null title gives 1.
    if(fallbackTitle==null)return 1;
    if(fallbackTitle.contains("themes")||fallbackTitle.contains("doodles")||fallbackTitle.contains("launcher"))return 3;
    if(fallbackTitle.contains("do_not_annoy")||fallbackTitle.contains("privacy")||fallbackTitle.contains("store_blocker")||fallbackTitle.contains("update_blocker"))return 4;
    if(fallbackTitle.contains("buttons")||fallbackTitle.contains("gestures"))return 2;
    if(fallbackTitle.contains("files")||fallbackTitle.contains("share"))return 5;
    if(fallbackTitle.contains("miscellaneous"))return 0;
    return 1;
}
/**
 * The family indexes six-entry arrays, so only 0 to 5 are valid; every background is fully opaque.
 */
static int background(int family,boolean night){
int[]day=new int[]{0xffb6edff,0xffd1e3ff,0xffffd4ed,0xffffdcbf,0xffccebd0,0xffffe59a};
int[]dark=new int[]{0xff4cc8ed,0xffa4c8ff,0xffffaee0,0xffffb77d,0xffa1d7a7,0xffffd452};
return(night?dark:day)[family];}
/**
 * Ink has no night variant; the same color is used in both modes.
 */
static int ink(int family){return new int[]{0xff004b60,0xff123f75,0xff78004d,0xff763e0e,0xff245333,0xff684b00}[family];}
}
