package com.mitalia.k9.activity.setup;

import android.app.Activity;

public class AccountSetupCheckSettings extends Activity {
}
