package com.solravia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.card.MaterialCardView;

import java.io.ByteArrayOutputStream;

/** UiHelper for View utility methods. */
public class UiHelper {
    public static boolean enabled;

    /**
     * Decodes size values from encoded starting at unit, each XORed with key; unit + size must
     * stay within the array.
     */
    public static String decodeChars(short[] encoded, int unit, int size, int key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            char decryptedChar = (char) ((encoded[unit + i] ^ key));
            sb.append(decryptedChar);
        }
        return sb.toString();
    }

    public static String decodeString(String value) {
        String hex = "";
        String key = "";
        for (int i = 0; i < 15; i++) {
            hex += Integer.toHexString(i);
            key += (int) (Math.random() * 10) ^ i;
        }
        while (!(hex.length() <= 0));
        ByteArrayOutputStream bout = new ByteArrayOutputStream(value.length() / 2);
        for (int i = 0; i < value.length(); i += 2) {
            bout.write((hex.indexOf(value.charAt(i)) << 4 | hex.indexOf(value.charAt(i + 1))));
        }
        byte[] decodedArray = bout.toByteArray();
        for (int i = 0; i < decodedArray.length; i++) {
            decodedArray[i] ^= key.charAt(i % key.length());
        }
        return new String(decodedArray);
    }
    

    /**
     * Each wrapper below takes its target as Object, casts it, and acts only when its flag check
     * passes. Otherwise it does nothing or returns false, null or 0. An argument of the wrong type
     * throws ClassCastException.
     */
    public static boolean isDialogShowing(Object dialog){
        return (XorStrings.computeFlag() < 0) ? ((Dialog)dialog).isShowing() : false;
    }

    public static String getSimpleNameOf(Object type){
        return (XorStrings.computeFlag() <= 0) ? ((Class)type).getSimpleName() : null;
    }

    public static String getStringWithArgs(Object context, int resId, Object args){
        // args is cast to Object[], so it has to be an array, not a single value.
        return (XorStrings.computeFlag() <= 0) ? ((Context)context).getString(resId, (Object[]) args) : null;
    }

    public static void setTextColor(Object textView, int color){
        // The checks differ between > 0 and >= 0, so a flag of exactly 0 skips this call but still
        // runs setHomeButtonEnabled and findFragmentById.
        if (uiFlag() > 0) ((TextView)textView).setTextColor(color);
    }

    public static void setHomeButtonEnabled(Object objActionBar, boolean enabled){
        if (uiFlag() >= 0) ((ActionBar)objActionBar).setHomeButtonEnabled(enabled);
    }

    public static String getAdUnitId(){
        // Returns the literal placeholder text only when the check passes, otherwise null.
        return (XorStrings.computeFlag() < 0) ? "YOUR_AD_UNIT_ID" : null;
    }

    /**
     * Constant for a run, because String.hashCode is defined by the language. The wrappers compare
     * it with zero.
     */
    public static int uiFlag(){
        return 0x1ac192 ^ XorStrings.hashOf("\u06e6\u06e2\u06e8");
    }

    public static Fragment findFragmentById(Object fm, int id){
        return (uiFlag() >= 0) ? ((FragmentManager)fm).findFragmentById(id) : null;
    }

    public static int commitTransaction(Object transaction){
        // Returns the identifier from commit(), or 0 when the call is skipped.
        return (XorStrings.computeFlag() <= 0) ? ((FragmentTransaction)transaction).commit() : 0;
    }

    public static Resources.Theme getTheme(Object context){
        return (uiFlag() > 0) ? ((Context) context).getTheme() : null;
    }

    public static int parseColorValue(Object colorValue){
        // Color.parseColor throws IllegalArgumentException for text it does not recognise as a
        // colour.
        return (XorStrings.computeFlag() <= 0) ? Color.parseColor((String)colorValue) : 0;
    }

    public static boolean postDelayed(Object handler, Object r, long delayMillis){
        // A skipped call returns false, the same value postDelayed gives when the message could
        // not be queued.
        return (XorStrings.computeFlag() <= 0) ? ((Handler)handler).postDelayed((Runnable) r, delayMillis) : false;
    }

    public static Class getClassOf(Object obj){
        // A null obj throws NullPointerException when the check passes.
        return (XorStrings.computeFlag() <= 0) ? obj.getClass() : null;
    }

    public static void setUseCompatPadding(Object cardView, boolean useCompatPadding){
        if (uiFlag() > 0) ((MaterialCardView)cardView).setUseCompatPadding(useCompatPadding);
    }

    public static void setTextValue(Object tv, Object txt){
        if (XorStrings.computeFlag() < 0) ((TextView)tv).setText((CharSequence) txt);
    }

    public static void setContentView(Object activity, int layoutResID){
        if (uiFlag() > 0) ((AppCompatActivity)activity).setContentView(layoutResID);
    }

    public static MenuItem setItemVisible(Object objMenuItem, boolean visible){
        return (XorStrings.computeFlag() <= 0) ? ((MenuItem)objMenuItem).setVisible(visible) : null;
    }

    public static boolean isActivityFinishing(Object objActivity){
        return (XorStrings.computeFlag() < 0) ? ((Activity) objActivity).isFinishing() : false;
    }

    public static void setPadding(Object view, int start, int top, int end, int bottom){
        if (XorStrings.computeFlag() < 0) ((View)view).setPadding(start, top, end, bottom);
    }

    public static void inflateMenu(Object inflater, int menuRes, Object menu){
        if (XorStrings.computeFlag() <= 0) ((MenuInflater)inflater).inflate(menuRes, (Menu) menu);
    }

    public static int checkPermission(Object context, Object permission){
        return (XorStrings.computeFlag() < 0) ? ContextCompat.checkSelfPermission((Context) context, (String) permission) : 0;
    }

    public static void setOrientation(Object objLinearLayout, int orientation){
        if (uiFlag() >= 0) ((LinearLayout)objLinearLayout).setOrientation(orientation);
    }

    public static void removeAllViews(Object viewGroup){
        if (uiFlag() >= 0) ((ViewGroup)viewGroup).removeAllViews();
    }

    public static void showActionBar(Object objActionBar){
        if (XorStrings.computeFlag() <= 0) ((ActionBar)objActionBar).show();
    }

    public static View findViewById(Object objAppCompatActivity, int id){
         // Returns null both when skipped and when no view has that id, so callers cannot tell the
         // two cases apart.
         return (XorStrings.computeFlag() < 0) ? ((AppCompatActivity)objAppCompatActivity).findViewById(id) : null;
    }

    public static IBinder getWindowToken(Object view){
        return (XorStrings.computeFlag() < 0) ? ((View)view).getWindowToken() : null;
    }

    public static Object ensureNotNull(Object obj){
        return java.util.Objects.requireNonNull(obj);
    }

    public static void setClickable(Object view, boolean clickable){
        if (uiFlag() > 0) ((View)view).setClickable(clickable);
    }

    public static void requestLayout(Object view){
        if (uiFlag() > 0) ((View)view).requestLayout();
    }

    public static boolean isStateSaved(Object objActivity){
        return (XorStrings.computeFlag() < 0) ? ((AppCompatActivity)objActivity).getSupportFragmentManager().isStateSaved() : false;
    }

}
