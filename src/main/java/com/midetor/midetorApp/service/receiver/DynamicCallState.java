/*
 * Receives call-change broadcasts, reads the SipCallSession carried in the "call_info" extra and
 * checks its call state. When that state is 6, it stores "yes" as the profile-update value on the
 * GlobalClass singleton and sends the sip connection broadcast to any listener.
 */
package com.midetor.midetorApp.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.api.SipCallSession;

public class DynamicCallState extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("call state");
        System.out.println("call state intent " + intent);

        if ("com.midetor.midetorApp.service.CALL_CHANGED".equals(intent.getAction())) {
            SipCallSession publicCallInfo = intent.getParcelableExtra("call_info");
            int call_state = publicCallInfo.getCallState();
            System.out.println("call_state :: " + call_state);
            // Only this exact state value triggers the profile flag and rebroadcast; every other
            // state is just printed.
            if (call_state == 6) {
                GlobalClass.getInstance().setProfileUpdate("yes",context);
                Intent intent1 = new Intent();
                intent1.setAction("com.midetor.midetorApp.sipconnectionbroadcast");
                context.sendBroadcast(intent1);

            }
        }
    }
}
