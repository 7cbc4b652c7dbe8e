package com.mitalia.k9.activity.setup;

import android.app.Activity;

public class AccountSetupOutgoing extends Activity {
}
