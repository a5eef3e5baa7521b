package com.renrevia.webcarnet.activity;

import android.app.ActivityGroup;

// TODO(phase 2): written by the screen's owner.
public class CarGroupActivity extends ActivityGroup {
	public static CarGroupActivity group;
}
