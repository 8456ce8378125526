/*
 * Builds one of two Facebook panels from the node's type: a full-size login button whose click
 * logs in or out through FacebookManager, or the logged-in user's picture. The picture is fetched
 * from the Graph API on a BackgroundThread into a one-slot array, and the completion listener
 * hands it to the ImageView. A picture node with no user id adds no child and stays empty.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeFacebook;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.FacebookManager;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.BackgroundThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The Facebook login button (type 0), which logs in through FacebookManager, or out once logged
 * in; or the logged-in user's picture (type 1), empty while nobody is logged in.
 */
public class ViewFacebook extends FrameLayout {

    public ViewFacebook(Context context, UINodeFacebook node) {
        super(context);
        final FacebookManager facebook = GaiaApp.module().getFacebook();
        if (node.type == UINodeFacebook.LOGIN_BUTTON) {
            AppCompatButton button = new AppCompatButton(context);
            // The label is chosen once here, while the click handler checks the login state again
            // on each tap.
            button.setText(facebook.isLogged() ? R.string.facebook_logout : R.string.facebook_login);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(0xFF3B5998);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (facebook.isLogged()) {
                        facebook.customLogout();
                    } else {
                        facebook.customLogin(NewManager.getInstance().getContext());
                    }
                }
            });
            addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (facebook.getUserId() != null) {
            final ImageView image = new ImageView(context);
            image.setScaleType(node.cropped ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            final String url = "https://graph.facebook.com/" + facebook.getUserId() + "/picture?type=large";
            // A one-slot array lets the background runnable pass the bitmap to the completion
            // listener, since both anonymous classes may capture only final locals.
            final Bitmap[] picture = new Bitmap[1];
            new BackgroundThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(url).openStream();
                        try {
                            // decodeStream returns null for data it cannot decode, which leaves
                            // the slot null.
                            picture[0] = BitmapFactory.decodeStream(in);
                        } finally {
                            // The finally block closes the stream even when decoding throws.
                            in.close();
                        }
                    } catch (IOException e) {
                        // On a failed download picture[0] stays null.
                        LogSystem.e("Facebook picture: " + e.getMessage());
                    }
                }
            }, new CompleteListener() {
                @Override
                public void complete() {
                    // A null picture leaves the image view with no drawable.
                    image.setImageBitmap(picture[0]);
                }
            }).start(true);
        }
    }
}
