/*
 * Thin static wrappers over Android, AndroidX and StringBuilder calls. Each takes its target as
 * Object, casts it to the expected type, and forwards the call only when XorStrings.computeFlag()
 * returns a negative value. When that check does not pass, nothing is called and a neutral value
 * comes back instead: null for objects, 0 for ints and false for booleans. The check runs again on
 * every call, and no state is kept between calls. A wrong argument type surfaces as a
 * ClassCastException at the cast.
 */
package com.solravia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelromex.ftpclient.FTPFilesExplorer.FTPRemoteExplorer.RemoteFilesFragment;
import com.pelromex.ftpclient.MainActivity;

/**
 * Compatibility wrappers in the style of UiHelper and ViewHelpers: each takes its target as Object,
 * casts it, and acts only when its flag check passes.
 */
public class CompatUtils {

    /**
     * A failed check returns 0 instead of the platform level, so a test such as sdkInt() >= 26
     * then takes the old-device branch.
     */
    public static int sdkInt() {
        return (XorStrings.computeFlag() < 0) ? Build.VERSION.SDK_INT : 0;
    }

    /**
     * Reads MainActivity's remote field directly. The result is null both when the check fails and
     * when the field itself is null, and callers cannot tell these apart.
     */
    public static RemoteFilesFragment getRemoteFragment(Object activity) {
        return (XorStrings.computeFlag() < 0) ? ((MainActivity) activity).remote : null;
    }

    /**
     * A failed check returns false, which callers see the same as a remote pane that is not alive.
     */
    public static boolean remoteAlive(Object activity) {
        return (XorStrings.computeFlag() < 0) ? ((MainActivity) activity).isRemoteAlive : false;
    }

    public static FragmentManager supportFragmentManager(Object activity) {
        return (XorStrings.computeFlag() < 0) ? ((AppCompatActivity) activity).getSupportFragmentManager() : null;
    }

    public static Fragment findFragment(Object fm, Object tag) {
        return (XorStrings.computeFlag() < 0) ? ((FragmentManager) fm).findFragmentByTag((String) tag) : null;
    }

    /**
     * The transaction is returned for chaining. On a failed check the result is null, so callers
     * that chain further calls need the check to pass.
     */
    public static FragmentTransaction addToBackStack(Object transaction, Object name) {
        return (XorStrings.computeFlag() < 0) ? ((FragmentTransaction) transaction).addToBackStack((String) name) : null;
    }

    public static void popBackStack(Object fm) {
        if (XorStrings.computeFlag() < 0) ((FragmentManager) fm).popBackStack();
    }

    /**
     * Pops synchronously and reports whether anything was popped. A failed check also yields
     * false, which reads as an empty stack.
     */
    public static boolean popBackStackImmediate(Object fm) {
        return (XorStrings.computeFlag() < 0) ? ((FragmentManager) fm).popBackStackImmediate() : false;
    }

    public static void addOnBackStackChangedListener(Object fm, Object listener) {
        if (XorStrings.computeFlag() < 0) {
            ((FragmentManager) fm).addOnBackStackChangedListener((FragmentManager.OnBackStackChangedListener) listener);
        }
    }

    public static ActionBar getSupportActionBar(Object activity) {
        return (XorStrings.computeFlag() < 0) ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public static void setToolbarTitle(Object toolbar, Object title) {
        if (XorStrings.computeFlag() < 0) ((Toolbar) toolbar).setTitle((CharSequence) title);
    }

    /**
     * With ADJUST_RESIZE, the window shrinks its content area when the soft keyboard opens instead
     * of letting the keyboard cover it.
     */
    public static void setupWindow(Object activity) {
        if (XorStrings.computeFlag() < 0) {
            ((Activity) activity).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Sets the night mode for the whole process; mode is expected to be one of AppCompatDelegate's
     * MODE_NIGHT constants.
     */
    public static void setNightMode(int mode) {
        if (XorStrings.computeFlag() < 0) AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static void finishActivityCompat(Object activity) {
        // Finishes the activity after any shared-element return transition, or at once when none
        // is running.
        if (XorStrings.computeFlag() < 0) ActivityCompat.finishAfterTransition((Activity) activity);
    }

    public static void dismissDialog(Object dialog) {
        if (XorStrings.computeFlag() < 0) ((AlertDialog) dialog).dismiss();
    }

    /**
     * Returns the same builder for chaining, or null when the check fails.
     */
    public static AlertDialog.Builder setCancelable(Object builder, boolean cancelable) {
        return (XorStrings.computeFlag() < 0) ? ((AlertDialog.Builder) builder).setCancelable(cancelable) : null;
    }

    public static Toast makeToast(Object context, Object text, int duration) {
        return (XorStrings.computeFlag() < 0) ? Toast.makeText((Context) context, (CharSequence) text, duration) : null;
    }

    /**
     * Fills outValue and reports whether the attribute resolved. When the check fails, outValue is
     * left untouched and the result is false.
     */
    public static boolean resolveThemeAttr(Object theme, int attr, Object outValue, boolean resolveRefs) {
        return (XorStrings.computeFlag() < 0)
                ? ((Resources.Theme) theme).resolveAttribute(attr, (TypedValue) outValue, resolveRefs) : false;
    }

    /** The default style attribute for a MaterialButton built in code. */
    public static int styleButtonDefault() {
        return (XorStrings.computeFlag() < 0) ? com.google.android.material.R.attr.materialButtonStyle : 0;
    }

    public static void addChildView(Object parent, Object child) {
        if (XorStrings.computeFlag() < 0) ((ViewGroup) parent).addView((View) child);
    }

    /**
     * ScrollView holds only one direct child, so a second successful call on the same ScrollView
     * throws IllegalStateException.
     */
    public static void addScrollChild(Object scrollView, Object child) {
        if (XorStrings.computeFlag() < 0) ((ScrollView) scrollView).addView((View) child);
    }

    public static void setLineSpacing(Object textView, float add, float mult) {
        if (XorStrings.computeFlag() < 0) ((TextView) textView).setLineSpacing(add, mult);
    }

    public static void setVisibility(Object view, int visibility) {
        if (XorStrings.computeFlag() < 0) ((View) view).setVisibility(visibility);
    }

    /**
     * Since 0 equals View.VISIBLE, a failed check reports every view as visible.
     */
    public static int getVisibility(Object view) {
        return (XorStrings.computeFlag() < 0) ? ((View) view).getVisibility() : 0;
    }

    /**
     * A failed check returns 0, the same as no top inset.
     */
    public static int insetTop(Object insets) {
        return (XorStrings.computeFlag() < 0) ? ((Insets) insets).top : 0;
    }

    /**
     * Casting to String routes the call to append(String), so a null text appends the four
     * characters "null".
     */
    public static StringBuilder appendText(Object builder, Object text) {
        return (XorStrings.computeFlag() < 0) ? ((StringBuilder) builder).append((String) text) : null;
    }

    /**
     * Goes through append(Object), which appends String.valueOf(value).
     */
    public static StringBuilder appendObject(Object builder, Object value) {
        return (XorStrings.computeFlag() < 0) ? ((StringBuilder) builder).append(value) : null;
    }

    public static String buildString(Object builder) {
        return (XorStrings.computeFlag() < 0) ? ((StringBuilder) builder).toString() : null;
    }

    public static String packageName(Object context) {
        return (XorStrings.computeFlag() < 0) ? ((Context) context).getPackageName() : null;
    }

    public static String getStringPref(Object preferences, Object key, Object defValue) {
        return (XorStrings.computeFlag() < 0)
                ? ((SharedPreferences) preferences).getString((String) key, (String) defValue) : null;
    }

    /**
     * Returns the service untyped; callers cast it to the manager that matches name.
     */
    public static Object getSystemService(Object context, Object name) {
        return (XorStrings.computeFlag() < 0) ? ((Context) context).getSystemService((String) name) : null;
    }

    /**
     * Log.w returns the number of bytes written; 0 also means the check failed.
     */
    public static int logWarning(Object tag, Object message) {
        return (XorStrings.computeFlag() < 0) ? Log.w((String) tag, (String) message) : 0;
    }

    public static MenuItem findMenuItem(Object menu, int id) {
        return (XorStrings.computeFlag() < 0) ? ((Menu) menu).findItem(id) : null;
    }

    /**
     * A failed check returns 0, so callers comparing against menu ids match nothing.
     */
    public static int getItemId(Object item) {
        return (XorStrings.computeFlag() < 0) ? ((MenuItem) item).getItemId() : 0;
    }
}
