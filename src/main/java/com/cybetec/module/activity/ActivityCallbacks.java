/*
 * Lists the Android activity lifecycle callbacks, plus state saving and activity results, that a
 * helper object receives from its host activity.
 */
package com.cybetec.module.activity;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityCallbacks {

    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    void onSaveInstanceState(Bundle outState);
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
