package com.cybetec.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cybetec.model.AppMessage;
import com.cybetec.util.LogSystem;

/**
 * Shares text, a link or a screenshot through an intent. Types: 0 email, 1 Facebook, 2 Twitter,
 * 3 WhatsApp, 4 any app the user picks, 5 Instagram, 6 the gallery (the screenshot is only saved).
 * The apps of types 1, 2, 3 and 5 must be installed; getAppMessage names the message shown when
 * one is missing.
 */
public class ShareTask {

    private static final String[] PACKAGES = {
            null, "com.facebook.katana", "com.twitter.android", "com.whatsapp", null, "com.instagram.android", null
    };
    private static final AppMessage[] MESSAGES = {
            AppMessage.SOCIAL_EMAIL, AppMessage.SOCIAL_SHARE, AppMessage.SOCIAL_TWEET, AppMessage.SOCIAL_WHATSAPP,
            null, AppMessage.SOCIAL_INSTAGRAM, null
    };

    private final Context mContext;
    private final int mType;

    private ShareTask(Context context, int type) {
        mContext = context;
        mType = type;
    }

    /**
     * Null for an unknown type.
     */
    public static ShareTask create(Context context, int type) {
        return type >= 0 && type < PACKAGES.length ? new ShareTask(context, type) : null;
    }

    /**
     * True when the target app is installed, or when the share needs no particular app.
     */
    public boolean checkApplication() {
        String pkg = PACKAGES[mType];
        if (pkg == null) {
            return true;
        }
        try {
            mContext.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public AppMessage getAppMessage() {
        return MESSAGES[mType];
    }

    /**
     * Email: subject is the subject and emailAddress the address. Other types: the subject (a link) is
     * put after the message on its own line.
     */
    public void shareMessage(String msg, String subject, String emailAddress) {
        Intent intent;
        if (mType == 0) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (emailAddress != null ? emailAddress : "")));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
        } else {
            String text = msg;
            if (!TextUtils.isEmpty(subject)) {
                text = TextUtils.isEmpty(msg) ? subject : msg + "\n" + subject;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (mType == 4 && !TextUtils.isEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }
        start(intent);
    }

    /**
     * Saves the screenshot in the gallery and, unless the type is 6, shares it with the caption.
     * Returns false when it could not be saved.
     */
    public boolean shareScreenshot(Bitmap bitmap, String caption) {
        String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap,
                "screenshot_" + System.currentTimeMillis(), caption);
        if (url == null) {
            LogSystem.e("ShareTask: screenshot not saved");
            return false;
        }
        if (mType != 6) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            if (caption != null) {
                intent.putExtra(Intent.EXTRA_TEXT, caption);
            }
            start(intent);
        }
        return true;
    }

    private void start(Intent intent) {
        String pkg = PACKAGES[mType];
        if (pkg != null) {
            intent.setPackage(pkg);
        }
        Intent target = mType == 4 ? Intent.createChooser(intent, null) : intent;
        if (!(mContext instanceof android.app.Activity)) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(target);
        } catch (ActivityNotFoundException e) {
            LogSystem.e("ShareTask: no app for " + intent);
        }
    }
}
