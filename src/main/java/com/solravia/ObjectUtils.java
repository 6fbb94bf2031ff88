/*
 * A second set of static wrappers in the same shape as CompatUtils, but gated on UiHelper.uiFlag()
 * returning a positive value. Each method casts its Object arguments and forwards one call for
 * layout, dialogs, fragments, threading or logging. When the check fails, it calls nothing and
 * returns null, 0, 0f or false. Every object passed in stays owned by the caller, and nothing is
 * cached.
 */
package com.solravia;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Object wrappers in the style of UiHelper and ViewHelpers: each takes its target as Object,
 * casts it, and acts only when its flag check passes.
 */
public class ObjectUtils {

    /**
     * Returns null on a failed check, so callers that build a Handler from this need a real
     * Looper.
     */
    public static Looper mainLooper() {
        return (UiHelper.uiFlag() > 0) ? Looper.getMainLooper() : null;
    }

    /**
     * Density scales dp to pixels; for example, 16 dp at density 2.0 is 32 px. A failed check
     * yields 0, which turns every converted size into 0.
     */
    public static float densityOf(Object metrics) {
        return (UiHelper.uiFlag() > 0) ? ((DisplayMetrics) metrics).density : 0f;
    }

    /**
     * Resolves the color resource against the context's theme. The failure value 0 is fully
     * transparent in ARGB.
     */
    public static int colorOf(Object context, int resId) {
        return (UiHelper.uiFlag() > 0) ? ContextCompat.getColor((Context) context, resId) : 0;
    }

    /**
     * The values are pixels. params must be MarginLayoutParams or a subclass, or the cast throws.
     */
    public static void setMargins(Object params, int left, int top, int right, int bottom) {
        if (UiHelper.uiFlag() > 0) ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
    }

    public static void setLayoutParams(Object view, Object params) {
        if (UiHelper.uiFlag() > 0) ((View) view).setLayoutParams((ViewGroup.LayoutParams) params);
    }

    public static void setGravity(Object layout, int gravity) {
        if (UiHelper.uiFlag() > 0) ((LinearLayout) layout).setGravity(gravity);
    }

    public static void setBackgroundColor(Object view, int color) {
        if (UiHelper.uiFlag() > 0) ((View) view).setBackgroundColor(color);
    }

    public static void setOnClickListener(Object view, Object listener) {
        if (UiHelper.uiFlag() > 0) ((View) view).setOnClickListener((View.OnClickListener) listener);
    }

    public static int insetRight(Object insets) {
        return (UiHelper.uiFlag() > 0) ? ((Insets) insets).right : 0;
    }

    public static AlertDialog.Builder setView(Object builder, Object view) {
        return (UiHelper.uiFlag() > 0) ? ((AlertDialog.Builder) builder).setView((View) view) : null;
    }

    /**
     * Builds the dialog without showing it; showDialog does that.
     */
    public static AlertDialog create(Object builder) {
        return (UiHelper.uiFlag() > 0) ? ((AlertDialog.Builder) builder).create() : null;
    }

    public static void showDialog(Object dialog) {
        if (UiHelper.uiFlag() > 0) ((AlertDialog) dialog).show();
    }

    public static void finishActivity(Object activity) {
        if (UiHelper.uiFlag() > 0) ((Activity) activity).finish();
    }

    public static FragmentTransaction beginTransaction(Object fm) {
        return (UiHelper.uiFlag() > 0) ? ((FragmentManager) fm).beginTransaction() : null;
    }

    /**
     * A failed check returns 0, which reads as an empty back stack.
     */
    public static int getBackStackEntryCount(Object fm) {
        return (UiHelper.uiFlag() > 0) ? ((FragmentManager) fm).getBackStackEntryCount() : 0;
    }

    public static boolean isAdded(Object fragment) {
        return (UiHelper.uiFlag() > 0) ? ((Fragment) fragment).isAdded() : false;
    }

    public static View getView(Object fragment) {
        return (UiHelper.uiFlag() > 0) ? ((Fragment) fragment).getView() : null;
    }

    /**
     * Runs the runnable at once when already on the UI thread; otherwise it is posted to that
     * thread's queue.
     */
    public static void runOnUiThread(Object activity, Object runnable) {
        if (UiHelper.uiFlag() > 0) ((Activity) activity).runOnUiThread((Runnable) runnable);
    }

    public static boolean hideSoftInput(Object imm, Object windowToken, int flags) {
        return (UiHelper.uiFlag() > 0)
                ? ((InputMethodManager) imm).hideSoftInputFromWindow((IBinder) windowToken, flags) : false;
    }

    /**
     * a must be a non-null String. b may be any object, and anything that is not an equal String
     * gives false.
     */
    public static boolean sameText(Object a, Object b) {
        return (UiHelper.uiFlag() > 0) ? ((String) a).equals(b) : false;
    }

    /**
     * Log.e returns the number of bytes written; 0 also means the check failed.
     */
    public static int logException(Object tag, Object message, Throwable e) {
        return (UiHelper.uiFlag() > 0) ? Log.e((String) tag, (String) message, e) : 0;
    }
}
