package com.obtevo.gmrpm;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: a Cordova activity that loads the page named in config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
