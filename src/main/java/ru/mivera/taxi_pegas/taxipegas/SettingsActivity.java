/*
 * Declares no members; the screen has only AppCompatActivity's default behaviour.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
}
