/*
 * Finishes itself immediately on creation, so launching it shows no screen.
 */
package cn.bratanex.tele;

import android.app.Activity;
import android.os.Bundle;

public class NullActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
