/*
 * Picks the action bar and status bar colors for an activity and applies them to its window and
 * bars. The colors come either from a preset row of the theme_options array resource, chosen by
 * the stored theme index, or from a stored custom color whose darkened form is used for the status
 * bar and the toolbar counter. changeColor computes the colors and paints them. getColor computes
 * the same triple without touching any view. Both return that triple in the order given by the
 * INDEX_OF constants.
 */
package mitalia;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.mitalia.k9.R;
import com.mitalia.k9.activity.MessageList;
import com.mitalia.k9.activity.SplashActivity;
import com.mitalia.k9.activity.setup.AccountSetupAccountType;
import com.mitalia.k9.activity.setup.AccountSetupBasics;
import com.mitalia.k9.activity.setup.AccountSetupCheckSettings;
import com.mitalia.k9.activity.setup.AccountSetupIncoming;
import com.mitalia.k9.activity.setup.AccountSetupNames;
import com.mitalia.k9.activity.setup.AccountSetupOptions;
import com.mitalia.k9.activity.setup.AccountSetupOutgoing;

import mitalia.activity.ActivityLoginScreen;

public class StatusBar {
    /**
     * These three indexes are used twice: as positions inside each preset row of theme_options,
     * and as positions in the array returned by changeColor and getColor.
     */
    public static final int INDEX_OF_THEME = 0;
    public static final int INDEX_OF_STATUS_BAR = 1;
    public static final int INDEX_OF_COUNTER_TOOLBAR = 2;


    /**
     * Any of window, actionBar and actionBarCompat may be null; each null one is looked up from
     * the activity. The returned triple is the same as getColor would give for this activity.
     */
    public static int[] changeColor(Activity activity, Window window, ActionBar actionBar, android.support.v7.app.ActionBar actionBarCompat) {

        int index = App.getIndexColorTheme();
        int theme = App.getCustomColorTheme();

        // Login, splash and account setup screens always use the default preset row, whatever the
        // user chose.
        if (isDefaultActivity(activity)) {
            index = App.DEF_COLOR_THEME_INDEX;
            theme = App.DEF_COLOR_THEME_CUSTOM;
        }


        int[][] stylesAllTheme = null;
        int statusBarColor;
        int counterATBColor;

        // A custom theme of DEF_COLOR_THEME_CUSTOM (0) means no custom color, so the colors come
        // from the preset table. A real custom color that is fully transparent black would also be
        // 0 and fall into this branch.
        if (theme == App.DEF_COLOR_THEME_CUSTOM) {

            Resources resources = activity.getResources();
            // theme_options is an array of resource IDs, and each entry points to an int array
            // that is one preset row. Every row needs at least three values, and index must be
            // below the row count, or the lookups below throw ArrayIndexOutOfBoundsException.
            TypedArray ta = resources.obtainTypedArray(R.array.theme_options);
            int n = ta.length();
            stylesAllTheme = new int[n][];
            for (int i = 0; i < n; ++i) {
                stylesAllTheme[i] = resources.getIntArray(ta.getResourceId(i, 0));
            }

            // The TypedArray is released only after all resource IDs are read, because
            // getResourceId would fail on a recycled array.
            ta.recycle();
            theme = stylesAllTheme[index][INDEX_OF_THEME];
            statusBarColor = stylesAllTheme[index][INDEX_OF_STATUS_BAR];
            counterATBColor = stylesAllTheme[index][INDEX_OF_COUNTER_TOOLBAR];
        } else {
            // For a custom color only the action bar gets the exact color. The status bar and the
            // counter both get the same darker shade, so the counter cannot differ from the status
            // bar here.
            statusBarColor = adjustDark(theme);
            counterATBColor = statusBarColor;
        }

        // AppCompatActivity is checked first because it is also an Activity; in that case only the
        // support action bar is colored.
        if (activity instanceof AppCompatActivity) {
            if (actionBarCompat == null) {
                actionBarCompat = ((AppCompatActivity) activity).getSupportActionBar();
            }
            if (actionBarCompat != null)
                actionBarCompat.setBackgroundDrawable(new ColorDrawable(theme));
        } else if (activity instanceof Activity) {
            if (actionBar == null) {
                actionBar = activity.getActionBar();
            }
            if (actionBar != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(theme));
        }


        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // and get only the action bar color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (window == null) {
                window = activity.getWindow();
            }
            // In a DrawerActivity the drawer layout paints the colored status bar background
            // itself, and the window's own status bar is made transparent so that the drawer color
            // shows through.
            if (activity instanceof DrawerActivity) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                ((DrawerActivity) activity).getDrawer().getDrawerLayout().setStatusBarBackground(new ColorDrawable(statusBarColor));
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (activity instanceof MessageList) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
            }

        }

        // Here theme holds the action bar color that was actually used, the preset value in the
        // preset case, not the stored setting.
        return new int[]{theme, statusBarColor, counterATBColor};
    }

    /**
     * An activity matches when it is an instance of any listed class, and subclasses count too.
     */
    static boolean isDefaultActivity(Activity activity) {
        return activity instanceof ActivityLoginScreen ||
                activity instanceof AccountSetupCheckSettings ||
                activity instanceof AccountSetupBasics ||
                activity instanceof AccountSetupNames ||
                activity instanceof AccountSetupAccountType ||
                activity instanceof AccountSetupIncoming ||
                activity instanceof AccountSetupOutgoing ||
                activity instanceof AccountSetupOptions ||
                activity instanceof SplashActivity
                ;
    }

    /**
     * Repeats the color choice of changeColor without changing any view, so callers can read the
     * colors before or apart from painting them.
     */
    public static int[] getColor(Activity activity) {
        int index = App.getIndexColorTheme();
        int theme = App.getCustomColorTheme();

        if (isDefaultActivity(activity)) {
            index = App.DEF_COLOR_THEME_INDEX;
            theme = App.DEF_COLOR_THEME_CUSTOM;
        }


        int[][] stylesAllTheme = null;

        int statusBarColor;
        int counterATBColor;


        if (theme == App.DEF_COLOR_THEME_CUSTOM) {

            Resources resources = activity.getResources();
            TypedArray ta = resources.obtainTypedArray(R.array.theme_options);
            int n = ta.length();
            stylesAllTheme = new int[n][];
            for (int i = 0; i < n; ++i) {
                stylesAllTheme[i] = resources.getIntArray(ta.getResourceId(i, 0));
            }

            ta.recycle();
            theme = stylesAllTheme[index][INDEX_OF_THEME];
            statusBarColor = stylesAllTheme[index][INDEX_OF_STATUS_BAR];
            counterATBColor = stylesAllTheme[index][INDEX_OF_COUNTER_TOOLBAR];
        } else {
            statusBarColor = adjustDark(theme);
            counterATBColor = statusBarColor;
        }

        return new int[]{theme, statusBarColor, counterATBColor};
    }

    /**
     * Each call loads the theme_options resources again whenever the preset branch is taken.
     */
    public static int getColorToolBarCounter(Activity activity) {

        return getColor(activity)[INDEX_OF_COUNTER_TOOLBAR];
    }


    /**
     * Example: 0xFF3366CC becomes red 51-30=21, green 102-30=72 and blue 204-30=174, which gives
     * 0xFF1548AE. Any channel below 30 is clamped to 0. Color.rgb always sets alpha to 255, so any
     * transparency in the input is lost.
     */
    public static int adjustDark(int color) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red -= 30;
        green -= 30;
        blue -= 30;

        red = (red < 0) ? 0 : red;
        green = (green < 0) ? 0 : green;
        blue = (blue < 0) ? 0 : blue;

        return Color.rgb(red, green, blue);

    }

    /**
     * Keeps the RGB channels and replaces alpha with 100 out of 255, about 39% opaque. For
     * example, 0xFF3366CC becomes 0x643366CC.
     */
    public static int adjustTransp(int color) {

        int opacity = 100;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(opacity, red, green, blue);
    }


}
