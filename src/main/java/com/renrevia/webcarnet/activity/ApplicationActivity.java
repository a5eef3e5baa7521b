package com.renrevia.webcarnet.activity;

import android.app.Activity;

// TODO(phase 2): written by the screen's owner.
public class ApplicationActivity extends Activity {
}
