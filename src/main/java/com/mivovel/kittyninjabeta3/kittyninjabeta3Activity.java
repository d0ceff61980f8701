/*
 * Runs the CaldeRix activity lifecycle and calls startGame right after the base onCreate finishes.
 */
package com.mivovel.kittyninjabeta3;

import android.os.Bundle;

import com.calderix.CaldeRix;

public class kittyninjabeta3Activity extends CaldeRix {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		startGame();
    }
}
