package mitalia;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Static helpers that apply visibility, enabled state and lookups to a whole view tree.
 */
public class Views {


    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Hides a {@link ViewGroup} and all its children inside.
     *
     * @param viewGroup is {@link ViewGroup} to hide.
     */
    public static void hide(ViewGroup viewGroup) {
        // The group is set before its children, and each child is set one by one. A child that is
        // later taken out of this group keeps its own state.
        viewGroup.setVisibility(View.INVISIBLE);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                hide((ViewGroup) v);
            } else {
                hide(v);
            }

        }


    }

    /**
     * Hides a {@link View} .
     *
     * @param view is {@link View} to hide.
     */
    public static void hide(View view) {
        view.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows a {@link ViewGroup} and all its children inside.
     *
     * @param viewGroup is {@link ViewGroup} to show.
     */
    public static void show(ViewGroup viewGroup) {
        viewGroup.setVisibility(View.VISIBLE);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                show((ViewGroup) v);
            } else {
                show(v);
            }

        }


    }


    /**
     * Shows a {@link View} .
     *
     * @param view is {@link View} to show.
     */
    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }


    /**
     * Hides a {@link ViewGroup} and all its children inside.
     *
     * @param viewGroup is {@link ViewGroup} to hide.
     */
    public static void gone(ViewGroup viewGroup) {
        // GONE also frees the layout space, unlike INVISIBLE.
        viewGroup.setVisibility(View.GONE);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                gone((ViewGroup) v);
            } else {
                gone(v);
            }

        }


    }

    /**
     * Hides a {@link View} .
     *
     * @param view is {@link View} to hide.
     */
    public static void gone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Any value other than GONE, INVISIBLE or VISIBLE is ignored. The decor view is cast to
     * ViewGroup, so the recursive overload runs.
     */
    public static void decorView(Activity activity, int visibility) {
        switch (visibility) {
            case View.GONE:
                gone((ViewGroup)activity.getWindow().getDecorView());
                break;
            case View.INVISIBLE:
                hide((ViewGroup)activity.getWindow().getDecorView());
                break;
            case View.VISIBLE:
                show((ViewGroup)activity.getWindow().getDecorView());
                break;
        }
    }



    /**
     * Disables a {@link ViewGroup} and all its children inside.
     *
     * @param viewGroup is {@link ViewGroup} to disable.
     */
    public static void disable(ViewGroup viewGroup) {
        // Disabling only changes each view's enabled flag. Views added after this call are not
        // affected.
        viewGroup.setEnabled(false);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                disable((ViewGroup) v);
            } else {
                disable(v);
            }

        }


    }

    /**
     * Disables a {@link View}.
     *
     * @param view is {@link View} to disable.
     */
    public static void disable(View view) {
        view.setEnabled(false);


    }

    /**
     * Enables a {@link ViewGroup} and all its children inside.
     *
     * @param viewGroup is {@link ViewGroup} to enable.
     */
    public static void enable(ViewGroup viewGroup) {
        viewGroup.setEnabled(true);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                enable((ViewGroup) v);
            } else {
                enable(v);
            }

        }


    }

    /**
     * Enables a {@link View}.
     *
     * @param view is {@link View} to enable.
     */
    public static void enable(View view) {
        view.setEnabled(true);


    }


    /**
     * Says if {@link ViewGroup} and all its children has {@link EditText} as children inside
     *
     * @param viewGroup is {@link ViewGroup} to looking for {@link EditText}.
     */
    public static boolean isEditText(ViewGroup viewGroup) {

        // The search stops at the first EditText at any depth. An empty group returns false.
        boolean isText = false;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                isText = isEditText((ViewGroup) v);
            } else {
                isText = isViewEditText(v);
            }

            if (isText)
                return true;
        }

        return isText;

    }

    /**
     * Say if {@link View} is {@link EditText}.
     *
     * @param view is {@link View} to check for being an {@link EditText}
     */
    public static boolean isViewEditText(View view) {


        return view instanceof EditText;
    }

    public static void setMargins(View v, int l, int t, int r, int b) {
        // Views whose layout params do not support margins are left as they are.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Searches depth-first and returns the first view whose tag equals tagToSearch. The group
     * itself is not checked. Throws if tagToSearch is null.
     */
    public static View findViewByTag(ViewGroup viewGroup, String tagToSearch) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);


            if (tagToSearch.equals(child.getTag())) {
                return child;
            }


            if (child instanceof ViewGroup) {
                child = findViewByTag((ViewGroup) child, tagToSearch);
            }

            // After the recursion, child holds the match found below, or null when there is none,
            // and the search moves on to the next sibling.
            if (child != null && tagToSearch.equals(child.getTag())) {
                return child;
            }


        }


        return null;
    }


}
