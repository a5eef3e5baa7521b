package com.renrevia.webcarnet.friend;

import android.app.Activity;

// TODO(phase 2): written by the screen's owner.
public class PageScrollActivity extends Activity {
}
