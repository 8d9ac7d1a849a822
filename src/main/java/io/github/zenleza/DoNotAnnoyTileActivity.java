/*
 * Trampoline that opens SettingsActivity on its do_not_annoy page, passing through the
 * request_dna_permissions flag (false when absent), then finishes itself.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class DoNotAnnoyTileActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SettingsActivity.class)
                .putExtra("page", "do_not_annoy")
                .putExtra("request_dna_permissions", getIntent()
                        .getBooleanExtra("request_dna_permissions", false)));
        finish();
    }
}
