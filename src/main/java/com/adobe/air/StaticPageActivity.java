/*
 * Shows index.html from the app's assets in a JavaScript-enabled WebView, and passes the lifecycle
 * events it overrides, back presses and activity results to the Enhance library. Each hook sits
 * between the InjectionUtils START_INJECTION and END_INJECTION markers. The hook comes before the
 * super call for back press, result, pause and destroy, and after it for start, resume and stop,
 * as each @Inject annotation states. startActivity and sendBroadcast first offer the intent to
 * Enhance and call super only when Enhance does not take it.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.injection.tools.Inject;
import com.sysafen.enhance.injection.tools.InjectionMethod;
import com.sysafen.enhance.injection.tools.InjectionUtils;
import com.sysafen.enhance.injection.tools.InsertionLocation;

public class StaticPageActivity extends Activity {

    @Override
    @Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityResult(this, requestCode, resultCode, data);
            InjectionUtils.END_INJECTION();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void onBackPressed() {
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityBackPressed(this);
            InjectionUtils.END_INJECTION();
        }
        // Enhance handles the back press before super, which by default finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enhance learns of creation after super.onCreate and before the layout is set; unlike the
        // other hooks, this call has no injection markers around it.
        Enhance.onActivityCreate(this, savedInstanceState);

        setContentView(R.layout.activity_static_page);
        WebView adView = findViewById(R.id.adview);
        adView.getSettings().setSupportZoom(true);
        // JavaScript is enabled so the bundled page's scripts can run.
        adView.getSettings().setJavaScriptEnabled(true);
        adView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Wide viewport with overview mode opens a page wider than the screen zoomed out to fit
        // its width, and zoom support lets the user zoom back in.
        adView.getSettings().setLoadWithOverviewMode(true);
        adView.getSettings().setUseWideViewPort(true);
        adView.setVerticalScrollBarEnabled(false);
        // The android_asset path maps to the app's assets folder, so index.html must be packaged
        // there.
        adView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy() {
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityDestroy(this);
            InjectionUtils.END_INJECTION();
        }
        super.onDestroy();
    }

    @Override
    @Inject(insertion=InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onPause() {
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityPause(this);
            InjectionUtils.END_INJECTION();
        }
        super.onPause();
    }

    @Override
    @Inject(insertion=InsertionLocation.END_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onResume() {
        super.onResume();
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityResume(this);
            InjectionUtils.END_INJECTION();
        }
    }

    @Override
    @Inject(insertion=InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStart() {
        super.onStart();
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityStart(this);
            InjectionUtils.END_INJECTION();
        }
    }

    @Override
    @Inject(insertion=InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStop() {
        super.onStop();
        {
            InjectionUtils.START_INJECTION();
            Enhance.onActivityStop(this);
            InjectionUtils.END_INJECTION();
        }
    }

    /**
     * Broadcasts on the "com.sysafen.INVOKE" action are handed to Enhance instead of being sent
     */
    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent) {
        {
            InjectionUtils.START_INJECTION();
            // Only "com.sysafen.INVOKE" is kept in-process; END_INJECTION is reached just on the path
            // that really sends.
            if (!"com.sysafen.INVOKE".equals(intent.getAction())) {
                InjectionUtils.END_INJECTION();
                super.sendBroadcast(intent);
            }
            else {
                Enhance.emulateBroadcastReceive(this, intent);
            }
        }
    }

    /**
     * Lets Enhance intercept the intent before the activity is started
     */
    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void startActivity(Intent intent) {
        {
            InjectionUtils.START_INJECTION();
            // A true result means Enhance handled the intent itself, so the activity is never
            // started and END_INJECTION is not reached on that path.
            boolean intercepted = Enhance.interceptIntent(this, intent);
            if (!intercepted) {
                InjectionUtils.END_INJECTION();
                super.startActivity(intent);
            }
        }
    }
}
