/*
 * Stateless static helpers that each wrap one Android system service or standard library call.
 * Callers pass in the Context they hold, and nothing is kept between calls.
 */
package me.b0ne.android.orcommon;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for toasts, the soft keyboard, the network state, the browser and strings.
 */
public class Utils {

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the soft keyboard shown for the window that holds view.
     */
    public static void closeKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flags value of 0 hides the keyboard whether or not the user opened it explicitly. The
        // window token is null for a view that is not attached.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * No active network counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // isConnected is checked as well, because a network can be active while still connecting.
        return info != null && info.isConnected();
    }

    /**
     * Opens url in an outside app such as the browser.
     */
    public static void gotoWeb(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Callers also pass the application context, which can only start an activity in a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no installed app handles the url.
        context.startActivity(intent);
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes of text, always 32 characters.
     */
    public static String md5String(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into a value from 0 to 255 before formatting, so
                // byte -1 prints as ff and 10 prints as 0a. Each byte gives exactly two
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms must provide both MD5 and UTF-8, so this branch is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces every occurrence of target, taken literally rather than as a pattern.
     */
    public static String replaceAll(String text, String target, String replacement) {
        // Example: replaceAll("a.b.c", ".", "-") gives "a-b-c", whereas String.replaceAll would
        // treat "." as any character and give "-----".
        return text.replace(target, replacement);
    }
}
