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
        if(getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("nameKey","").isEmpty()){
            Intent ni = new Intent(this, SupportActivity.class);
            ni.putExtra("url","https://portal.example/classes/prta.php");
            ni.putExtra("FA","true");
            startActivity(ni);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
