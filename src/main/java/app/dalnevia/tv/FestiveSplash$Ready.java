/*
 * Plain result of make: the theme's plan, its art, the backdrop and every prepared bitmap, handed
 * to the FestiveSplash constructor.
 */
package app.dalnevia.tv;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One theme's assembled launch screen, built off the UI thread by
 * {@link FestiveSplash#make}.
 */
public final class FestiveSplash$Ready {
    /** The theme these pixels are for. */
    public String mode;
    public Art art;
    public JSONObject plan;
    /**
     * Screen pixels from the display metrics; accent is an ARGB colour.
     */
    public int width, height, accent;
    /** Every rasterized sprite, keyed "name@width". */
    public final HashMap<String, Bitmap> sprites = new HashMap<>();
    /** The sprites packed into GPU sheets. */
    public ArrayList sheets = new ArrayList<>();
    public Bitmap backdrop;
    public Bitmap greeting, hat, dial, beam;
    /**
     * Pixels of padding above the greeting's text, which drawFront subtracts.
     */
    public float greetPad;
    /**
     * The hat's anchor as fractions of its width and height.
     */
    public float hatAx, hatAy;
    /**
     * Index i holds the digit i+1.
     */
    public Bitmap[] digits;
}
