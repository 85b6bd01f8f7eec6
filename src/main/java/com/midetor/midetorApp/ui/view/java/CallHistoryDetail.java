/*
 * Shows one call record taken entirely from the launching intent's extras, and turns the duration
 * from seconds into minutes and seconds. The Call button sends the number back as a make_call
 * broadcast limited to this package, and CallHistory's receiver places the call.
 */
package com.midetor.midetorApp.ui.view.java;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.midetor.midetorApp.R;

/**
 * One call record, opened from a call-history row with the extras name, number, calltype,
 * call_date, call_duration (seconds) and disposition. Call sends the number back to CallHistory,
 * which places the call.
 */
public class CallHistoryDetail extends AppCompatActivity {

    Toolbar toolbar;
    TextView mToolbarText, name, number, calltype, call_date, call_duration, disposition;
    Button btnCall;
    String str_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_history_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarText = (TextView) findViewById(R.id.toolbar_text);
        mToolbarText.setText(R.string.call_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Replaces the default up arrow with the app's back drawable; tapping it behaves like the
        // system back key.
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.backarrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        name = (TextView) findViewById(R.id.detail_name);
        number = (TextView) findViewById(R.id.detail_number);
        calltype = (TextView) findViewById(R.id.detail_calltype);
        call_date = (TextView) findViewById(R.id.detail_call_date);
        call_duration = (TextView) findViewById(R.id.detail_call_duration);
        disposition = (TextView) findViewById(R.id.detail_disposition);
        btnCall = (Button) findViewById(R.id.detail_call);

        Intent intent = getIntent();
        str_number = intent.getStringExtra("number");
        name.setText(intent.getStringExtra("name"));
        number.setText(str_number);
        calltype.setText(intent.getStringExtra("calltype"));
        call_date.setText(intent.getStringExtra("call_date"));
        disposition.setText(intent.getStringExtra("disposition"));
        // The duration extra must be a decimal string of whole seconds; for example, "125" becomes
        // 125 / 60 = 2 and 125 % 60 = 5, shown as "2 min 5 sec".
        int secs = Integer.parseInt(intent.getStringExtra("call_duration"));
        call_duration.setText(secs / 60 + " min " + secs % 60 + " sec");

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent call = new Intent("com.midetor.midetorApp.phone.history.make_call");
                call.putExtra("number", str_number);
                // setPackage restricts the broadcast to this app's receivers.
                call.setPackage(getPackageName());
                sendBroadcast(call);
            }
        });
    }
}
