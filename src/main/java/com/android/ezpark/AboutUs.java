/*
 * Shows the about screen and wires its one button to open the messaging app with a recommendation
 * text prefilled.
 */
package com.android.ezpark;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutUs extends MainActivity {
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);
        
        Button sendmsg = (Button) findViewById(R.id.sendmsg);
        
        setTitle("易趴网 - 关于 我们");
        
        sendmsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.putExtra("sms_body", "推荐一款最好的停车网软件,现在就去http://www.parking-app.example/下载吧！");
                // The sms_body extra with this MIME type asks the messaging app for a compose
                // screen with that text filled in; no recipient is set, so the user chooses one.
                it.setType("vnd.android-dir/mms-sms");
                startActivity(it);
            }
        });
    }
}
