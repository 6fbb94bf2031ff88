/*
 * Shows a feedback dialog, checks the typed message and hands it to an email app as a prefilled
 * mailto message, optionally with device diagnostics. The constructor inflates the layout, binds
 * the views and wires the buttons; Send runs sendFeedback. That builds the subject from the app
 * name and chosen type and the body from the message plus getDeviceInfo, then tries Gmail, any
 * mail app and finally the clipboard. After any of those send attempts the dialog is dismissed; a
 * failed validation keeps it open with an error on the field.
 */
package com.pelromex.ftpclient.dialogs;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.pelromex.ftpclient.AppResources;

import java.io.File;

public class FeedbackDialog {
    
    /**
     * The address goes into both the mailto URI and the clipboard text.
     */
    private static final String DEVELOPER_EMAIL = "feedback@mail.example";
    
    /**
     * Kept for the dialog's lifetime and used to inflate views, read strings, reach system
     * services and start the mail activity.
     */
    private Context context;
    private Dialog dialog;
    
    private RadioGroup feedbackTypeGroup;
    private RadioButton radioBugReport;
    private RadioButton radioFeatureRequest;
    private RadioButton radioGeneralFeedback;
    private TextInputEditText editMessage;
    private CheckBox checkboxDeviceInfo;
    private MaterialButton btnCancel;
    private MaterialButton btnSend;
    
    public FeedbackDialog(Context context) {
        this.context = context;
        createDialog();
    }
    
    private void createDialog() {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View dialogView = LayoutInflater.from(context).inflate(AppResources.layout.dialog_feedback, null);
        
        initializeViews(dialogView);
        // Listeners are wired before the dialog exists; this works because clicks can only arrive
        // after show, when the dialog field is set.
        setupEventListeners();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView)
               .setCancelable(true);
        
        dialog = builder.create();
    }
    
    private void initializeViews(View view) {
        feedbackTypeGroup = view.findViewById(AppResources.id.feedback_type_group);
        radioBugReport = view.findViewById(AppResources.id.radio_bug_report);
        radioFeatureRequest = view.findViewById(AppResources.id.radio_feature_request);
        radioGeneralFeedback = view.findViewById(AppResources.id.radio_general_feedback);
        editMessage = view.findViewById(AppResources.id.edit_message);
        checkboxDeviceInfo = view.findViewById(AppResources.id.checkbox_device_info);
        btnCancel = view.findViewById(AppResources.id.btn_cancel);
        btnSend = view.findViewById(AppResources.id.btn_send);
    }
    
    private void setupEventListeners() {
        btnCancel.setOnClickListener(v -> dismiss());
        btnSend.setOnClickListener(v -> sendFeedback());
    }
    
    private void sendFeedback() {
        // Null text counts as empty, and trimming makes a whitespace-only entry fail the required
        // check.
        String message = editMessage.getText() != null ? editMessage.getText().toString().trim() : "";
        
        if (TextUtils.isEmpty(message)) {
            editMessage.setError(context.getString(AppResources.string.feedback_message_required));
            editMessage.requestFocus();
            return;
        }
        
        // The 50-character minimum applies after trimming, so a 49-character message shows the
        // too-short error and the dialog stays open.
        if (message.length() < 50) {
            editMessage.setError(context.getString(AppResources.string.feedback_message_too_short));
            editMessage.requestFocus();
            return;
        }
        
        String feedbackType = getFeedbackType();
        String subject = buildEmailSubject(feedbackType);
        String body = buildEmailBody(message);
        
        sendEmailIntent(subject, body);
        // Dismissed after any send route, including the clipboard fallback.
        dismiss();
    }
    
    private String getFeedbackType() {
        // With no radio button checked the id is -1, which falls through to the general feedback
        // label.
        int checkedId = feedbackTypeGroup.getCheckedRadioButtonId();
        if (checkedId == AppResources.id.radio_bug_report) {
            return context.getString(AppResources.string.feedback_bug_report);
        } else if (checkedId == AppResources.id.radio_feature_request) {
            return context.getString(AppResources.string.feedback_feature_request);
        } else {
            return context.getString(AppResources.string.feedback_general);
        }
    }
    
    /**
     * Produces text such as "<app name> - <type label>".
     */
    private String buildEmailSubject(String feedbackType) {
        StringBuilder subject = new StringBuilder();
        subject.append(context.getString(AppResources.string.app_name));
        subject.append(" - ");
        subject.append(feedbackType);
        return subject.toString();
    }
    
    private String buildEmailBody(String message) {
        StringBuilder body = new StringBuilder();
        
        body.append(message);
        // The blank line separates the message from the device block and is added even when the
        // box is unchecked.
        body.append("\n\n");
        
        if (checkboxDeviceInfo.isChecked()) {
            body.append("--- Device Information ---\n");
            body.append(getDeviceInfo());
        }
        
        return body.toString();
    }
    
    /**
     * Any exception in the outer block keeps the lines already appended and adds an error line; a
     * failed package lookup at the start leaves only that error line.
     */
    private String getDeviceInfo() {
        StringBuilder info = new StringBuilder();
        
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            info.append("App Version: ");
            info.append(packageInfo.versionName);
            info.append(" (");
            info.append(packageInfo.versionCode);
            info.append(")\n");
            
            info.append("Device: ");
            info.append(Build.MANUFACTURER);
            info.append(" ");
            info.append(Build.MODEL);
            info.append("\n");
            
            info.append("Android Version: ");
            info.append(Build.VERSION.RELEASE);
            info.append(" (API ");
            info.append(Build.VERSION.SDK_INT);
            info.append(")\n");
            
            info.append("Build: ");
            info.append(Build.DISPLAY);
            info.append("\n");
            
            String[] abis = Build.SUPPORTED_ABIS;
            // Lists at most the first two supported ABIs and skips the line entirely when none are
            // reported.
            if (abis.length > 0) {
                info.append("Architecture: ");
                info.append(abis[0]);
                if (abis.length > 1) {
                    info.append(", ");
                    info.append(abis[1]);
                }
                info.append("\n");
            }
            
            // RAM Information
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // If the service is unavailable, all four system RAM lines are left out.
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                
                long totalRamBytes = memoryInfo.totalMem;
                long availableRamBytes = memoryInfo.availMem;
                
                // Integer division truncates, so 3,900,000,000 bytes gives 3719 MB rather than
                // 3719.3.
                long totalRamMB = totalRamBytes / (1024 * 1024);
                long availableRamMB = availableRamBytes / (1024 * 1024);
                // Derived from values that were already truncated, so it can differ by 1 MB from
                // the exact figure.
                long usedRamMB = totalRamMB - availableRamMB;
                
                info.append("Total RAM: ");
                info.append(totalRamMB);
                info.append(" MB\n");
                
                info.append("Available RAM: ");
                info.append(availableRamMB);
                info.append(" MB\n");
                
                info.append("Used RAM: ");
                info.append(usedRamMB);
                info.append(" MB\n");
                
                info.append("Low Memory: ");
                info.append(memoryInfo.lowMemory ? "Yes" : "No");
                info.append("\n");
            }
            
            // App-specific RAM Information
            Runtime runtime = Runtime.getRuntime();
            // maxMemory is the heap limit the VM may grow to; used heap is the currently allocated
            // heap minus its free part.
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            
            long maxMemoryMB = maxMemory / (1024 * 1024);
            // Each term is truncated separately before subtracting, so the result can be off by 1
            // MB.
            long usedMemoryMB = totalMemory / (1024 * 1024) - freeMemory / (1024 * 1024);
            long freeMemoryMB = freeMemory / (1024 * 1024);
            
            info.append("App Max Heap: ");
            info.append(maxMemoryMB);
            info.append(" MB\n");
            
            info.append("App Used Heap: ");
            info.append(usedMemoryMB);
            info.append(" MB\n");
            
            info.append("App Free Heap: ");
            info.append(freeMemoryMB);
            info.append(" MB\n");
            
            // Internal Storage Information
            try {
                // This nested try means a storage failure replaces only the storage line, and the
                // screen line is still added.
                File dataDir = context.getFilesDir();
                long totalSpace = dataDir.getTotalSpace();
                long freeSpace = dataDir.getFreeSpace();
                
                // The divisor 1,073,741,824 fits in an int; sizes truncate to whole GB, so 1.9 GB
                // free is shown as 1.
                long totalSpaceGB = totalSpace / (1024 * 1024 * 1024);
                long freeSpaceGB = freeSpace / (1024 * 1024 * 1024);
                
                info.append("Internal Storage: ");
                info.append(freeSpaceGB);
                info.append(" GB free / ");
                info.append(totalSpaceGB);
                info.append(" GB total\n");
            } catch (Exception e) {
                info.append("Storage info unavailable\n");
            }
            
            // Reports the size from the resources' display metrics, which may exclude system bars.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.append("Screen: ");
            info.append(metrics.widthPixels);
            info.append("x");
            info.append(metrics.heightPixels);
            info.append(" (");
            info.append(metrics.densityDpi);
            info.append(" dpi)\n");
            
        } catch (Exception e) {
            info.append("Error retrieving device information: ");
            info.append(e.getMessage());
            info.append("\n");
        }
        
        return info.toString();
    }
    
    /**
     * Tries Gmail first, then any app that handles mailto, then the clipboard; each successful
     * start returns at once.
     */
    private void sendEmailIntent(String subject, String body) {
        // Try to open Gmail directly first
        try {
            // Uri.encode escapes spaces, newlines, '&' and '?' so the subject and body cannot
            // break the query string.
            String emailUri = "mailto:" + DEVELOPER_EMAIL + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(emailUri));
            emailIntent.setPackage("com.google.android.gm"); // force Gmail only

            context.startActivity(emailIntent);
            return;
        } catch (ActivityNotFoundException gmailException) {
            // Gmail not installed, fall through to any mail app
        } catch (Exception gmailError) {
            // Any error from the Gmail attempt other than a missing app skips the generic mail
            // attempt and goes straight to the clipboard.
            copyToClipboardAndNotify(subject, body);
            return;
        }

        // Fallback 1: show any available email apps
        try {
            String emailUri = "mailto:" + DEVELOPER_EMAIL + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // With no package set, the system resolves any installed mailto handler.
            emailIntent.setData(Uri.parse(emailUri));

            context.startActivity(emailIntent);
            return;
        } catch (Exception generalError) {
            // Fall through to fallback 2
        }

        // Fallback 2: copy to clipboard when every other option fails
        copyToClipboardAndNotify(subject, body);
    }
    
    private void copyToClipboardAndNotify(String subject, String body) {
        try {
            ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
            
            // Includes the address and subject so the user can paste a complete message into any
            // mail client by hand.
            String fullContent = "To: " + DEVELOPER_EMAIL + "\nSubject: " + subject + "\n\n" + body;
            
            ClipData clip = ClipData.newPlainText("Feedback", fullContent);
            clipboard.setPrimaryClip(clip);
            
            Toast.makeText(context, 
                context.getString(AppResources.string.feedback_copied_to_clipboard), 
                Toast.LENGTH_LONG).show();
                
        } catch (Exception e) {
            // Any failure while copying shows a short error toast instead, and the clipboard may
            // be left unchanged.
            Toast.makeText(context, 
                context.getString(AppResources.string.feedback_send_error), 
                Toast.LENGTH_SHORT).show();
        }
    }
    
    public void show() {
        // Calling show while the dialog is already visible does nothing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
    
    public void dismiss() {
        // Calling this when the dialog is not showing is a no-op, so both Cancel and sendFeedback
        // can call it freely.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
