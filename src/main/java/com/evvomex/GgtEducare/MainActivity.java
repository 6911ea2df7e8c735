package com.evvomex.GgtEducare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: shows the attendance and notice screens, or the login while no "nameKey" URL is
 * stored.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or missing "nameKey" means no login yet. The login page opens instead and this
        // activity finishes, so setContentView and its fragments never run.
        if(getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("nameKey","").isEmpty()){
            Intent intent = new Intent(this, SupportActivity.class);
            intent.putExtra("url","https://portal.example/classes/prta.php");
            intent.putExtra("FA","true");
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
