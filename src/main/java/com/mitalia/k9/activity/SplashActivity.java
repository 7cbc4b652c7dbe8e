package com.mitalia.k9.activity;

import android.app.Activity;

public class SplashActivity extends Activity {
}
