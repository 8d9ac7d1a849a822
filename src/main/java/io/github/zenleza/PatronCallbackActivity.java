package io.github.zenleza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.function.Consumer;

/** Handles zenleza://unlock callbacks and opens Settings with the result. */
public final class PatronCallbackActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Uri data = getIntent().getData();
        if (data == null || !"zenleza".equals(data.getScheme())
                || !"unlock".equals(data.getHost())) {
            finish();
            return;
        }
        TextView progress = new TextView(this);
        progress.setText("Confirming Patreon membership…");
        progress.setTextSize(18);
        progress.setGravity(Gravity.CENTER);
        setContentView(progress);
        PatronAccess.accept(this, data, new Consumer<String>() {
            @Override public void accept(String error) {
                Intent next = new Intent(PatronCallbackActivity.this, SettingsActivity.class)
                        .putExtra("page", "google_apps");
                // A null error is not enough for the thanks flag: the membership must also be
                // unlocked. Otherwise the membership message is passed as the error.
                if (error == null && PatronAccess.unlocked()) {
                    next.putExtra("patron_thanks", true);
                } else {
                    next.putExtra("patron_error", error != null ? error
                            : PatronAccess.membershipMessage(PatronCallbackActivity.this));
                }
                startActivity(next);
                // Finishing means Back from Settings does not return to the progress screen.
                finish();
            }
        });
    }
}
