/*
 * Start screen: it goes full screen, shows its layout and opens PickPictureActivity when the start
 * button is pressed, which begins the picture flow.
 */
package com.ps.fattybooth4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The start screen; ViewMorphActivity's Back returns here.
 */
public class MainScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before setContentView, which makeFullScreen requires.
        Utils.makeFullScreen(this);
        setContentView(R.layout.main_screen);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainScreenActivity.this, PickPictureActivity.class));
            }
        });
    }
}
