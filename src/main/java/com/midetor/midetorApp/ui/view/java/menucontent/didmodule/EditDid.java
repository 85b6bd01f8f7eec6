/*
 * Loads an owned number's extension text and call type from the launching intent into the form. On
 * Save it posts them, with the number's id, to the did path as action edit. The call type travels
 * as the spinner position both ways: the extra selects a position, and the saved value is the
 * selected position as a string. A successful reply shows its success text and closes the screen.
 * A failed one leaves the screen open, with the error shown by PlanListing_new.post.
 */
package com.midetor.midetorApp.ui.view.java.menucontent.didmodule;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanListing_new;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of an owned number (started by PurchaseDidAdapter with extras extension, DID_ID and
 * calltype): where its calls go (extensions) and its call type, the spinner position, saved with
 * did action edit.
 */
public class EditDid extends AppCompatActivity implements View.OnClickListener {

    Context ctx;
    String did_id;
    EditText extension;
    Spinner call_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_did);
        ctx = this;

        did_id = getIntent().getStringExtra("DID_ID");
        extension = (EditText) findViewById(R.id.etDidExtension);
        call_type = (Spinner) findViewById(R.id.spDidCallType);
        extension.setText(getIntent().getStringExtra("extension"));
        String calltype = getIntent().getStringExtra("calltype");
        // Only an all-digit value below the item count selects a position. For example, "2" with
        // three items selects the third, while "5", "-1" or a missing extra leave the spinner at
        // its default.
        if (calltype != null && calltype.matches("\\d+") && Integer.parseInt(calltype) < call_type.getCount()) {
            call_type.setSelection(Integer.parseInt(calltype));
        }
        ((Button) findViewById(R.id.btnDidSave)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        JSONObject params = PlanListing_new.params(ctx, "edit");
        try {
            params.put("did_id", did_id);
            params.put("extensions", extension.getText().toString());
            params.put("call_type", String.valueOf(call_type.getSelectedItemPosition()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PlanListing_new.post(ctx, "did", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(ctx, response.optString("success"), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
