package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;

// TODO(phase 2): written by the screen's owner.
public class FifthActivity extends Activity {
}
