/*
 * Shows a prompt passed in the starting intent and closes itself when OK is pressed or, if a
 * timeout was given, when that timeout runs out.
 */
package com.ixbeno.dartplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

public class DartAlert extends Activity
{
    String m_prompt;
    int m_timeout;
    Handler m_msgHandler;
    
    public static final int TIMEOUT_MSG = 1000;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dart_alert);
        Intent intent = getIntent();
        m_prompt = intent.getStringExtra("com.ixbeno.dartplayer.alert_prompt");
        m_timeout = intent.getIntExtra("com.ixbeno.dartplayer.alert_timeout", 0);
    }
    
    public void onStart()
    {
        super.onStart();
        TextView promptWindow;
        promptWindow = findViewById(R.id.alert_prompt);
        promptWindow.setText(m_prompt);
        m_msgHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) 
            {
                if (TIMEOUT_MSG == msg.what)
                {
                    finish();
                }
            }
        };
        // Any nonzero timeout below 5000 ms, negatives included, becomes 10000 ms; for example
        // 3000 turns into 10000 while 7000 stays. Zero means no automatic close.
        if (m_timeout != 0 && m_timeout < 5000)
            m_timeout = 10000;
        if (m_timeout != 0)
            m_msgHandler.sendEmptyMessageAtTime(TIMEOUT_MSG, 
                                                SystemClock.uptimeMillis() 
                                                + m_timeout);
    }
    
    public void onOkayButtonClick(View v)
    {
        // The pending timeout is dropped so it cannot fire after the activity is finished.
        m_msgHandler.removeMessages(TIMEOUT_MSG);
        finish();
    }
}
