/*
 * Serves as the base for activities that need the Quran data. onCreate gives the action bar its
 * background, makes the language from Utils.getLanguage the default locale and resource
 * configuration, and, when QuranHandler reports no handler, opens SplashActivity and finishes.
 * onStart repeats the handler check: QuranHomeActivity goes back to the splash screen, and any
 * other subclass simply finishes.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.Utils;

import java.util.Locale;

public class BaseActivity extends FragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setBackgroundDrawable(getDrawable(R.drawable.action_bg));
        
    	try {
            Locale locale = new Locale(Utils.getLanguage(this));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    	} catch (Exception e) {
    		// ignore
    	}

        if (QuranHandler.isHandlerNull()) {
            Intent intent = new Intent(BaseActivity.this, SplashActivity.class);
            // CLEAR_TOP closes any activities above an existing SplashActivity in this task
            // instead of stacking a second splash screen on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (this instanceof QuranHomeActivity && QuranHandler.isHandlerNull()) {
            Intent intent = new Intent(BaseActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        else if (QuranHandler.isHandlerNull()) {
            finish();
        }
    }
}
