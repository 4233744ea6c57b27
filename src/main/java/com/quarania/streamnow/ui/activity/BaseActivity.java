package com.quarania.streamnow.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens' base: an AppCompatActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
