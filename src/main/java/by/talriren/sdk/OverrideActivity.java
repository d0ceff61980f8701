package by.talriren.sdk;

import android.app.Activity;

public class OverrideActivity extends Activity {
}
