/*
 * Shows a splash screen at most once per process while the app starts, and closes itself once page
 * loading has settled. shouldShowSplash checks the setting and a static flag, which onCreate sets.
 * onCreate then starts a one-second polling loop that asks isReady on each tick.
 */
package net.galdevan.wiki.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.UiUtils;

public class SplashActivity extends AppCompatActivity {
    static boolean splashShown = false;


    public static boolean shouldShowSplash() {
       if(!AppSettings.splashEnabled) return false;
        return !splashShown;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    long startTime = -1;
    long readyTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashShown = true;
        UiUtils.applyTheme(this);
        AppSettings.pendingStartup = null;
        setContentView(R.layout.activity_splash);
        if(AppSettings.isDarkTheme()) {
            findViewById(R.id.background).setBackgroundColor(this.getColor(R.color.brown900));
            ((TextView)findViewById(R.id.text)).setTextColor(Color.WHITE);
        }

        startTime = System.currentTimeMillis();
        scheduleCheck();
    }

    // Polls every second; closes once the app has stayed ready for more than two seconds.
    private void scheduleCheck() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isReady()) {
                    // readyTime is reset on every tick that is not ready, so the two seconds must
                    // pass with no break. With no page loads, ready first holds at the 6 s tick,
                    // and the activity finishes at the 9 s tick, where 3000 > 2000.
                    if(readyTime == -1) readyTime = System.currentTimeMillis();
                    if(System.currentTimeMillis() - readyTime > 2000) {
                        finish();
                        return;
                    }
                } else
                    readyTime = System.currentTimeMillis();

                scheduleCheck();
            }
        }, 1000);
    }

    // Ready after 6 seconds with no active page loads, or unconditionally after 15 seconds.
    private boolean isReady() {
        boolean ready = System.currentTimeMillis() - startTime >= 6000;
        if(PageLoader.activeTaskCount() > 0) ready = false;

        if(System.currentTimeMillis() - startTime > 1000 * 15) ready = true;
        return ready;
    }
}
