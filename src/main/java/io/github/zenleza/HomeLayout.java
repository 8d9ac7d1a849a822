/*
 * Holds the header tagline text and the fixed dp offsets used to place the tagline and the social
 * link labels.
 */
package io.github.zenleza;

final class HomeLayout {
    static final String TAGLINE = "Your Pixel. Your way.";
    static final float TAGLINE_X_DP = -9.5f;
    static final float COFFEE_TEXT_X_DP = 5.1f;
    static final float PATREON_TEXT_X_DP = 3.5f;
    static final float HEADER_TAGLINE_SHIFT_DP = 2f;
    static final float HEADER_SOCIAL_SHIFT_Y_DP = 2f;

    private HomeLayout() {}
}
