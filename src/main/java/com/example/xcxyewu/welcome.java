/*
 * On start, an existing loginfirst.txt in the files folder skips straight to the main screen;
 * otherwise the consent layout waits for a choice. Agreeing writes that file and opens the main
 * screen, while declining just closes this screen.
 */
package com.example.xcxyewu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start screen: asks for the privacy consent once, recorded in loginfirst.txt, then opens the
 * main screen.
 */
public class welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new Class_tools().existsFile(this, "loginfirst.txt")) {
            openmain();
            // Returning here skips setContentView, so someone who already agreed never sees the
            // consent layout.
            return;
        }
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcome_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FileOutputStream out = openFileOutput("loginfirst.txt", MODE_PRIVATE);
                    out.write("1".getBytes());
                    out.close();
                } catch (IOException e) {
                    // If the write fails, the main screen still opens, but consent will be asked
                    // again on the next start.
                    e.printStackTrace();
                }
                openmain();
            }
        });
        findViewById(R.id.welcome_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void openmain() {
        startActivity(new Intent(this, activity_main.class));
        finish();
    }
}
