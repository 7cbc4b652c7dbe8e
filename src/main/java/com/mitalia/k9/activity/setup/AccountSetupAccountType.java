package com.mitalia.k9.activity.setup;

import android.app.Activity;

public class AccountSetupAccountType extends Activity {
}
