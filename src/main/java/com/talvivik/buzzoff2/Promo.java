/*
 * Declares an Activity subclass that adds no members or behavior of its own.
 */
package com.talvivik.buzzoff2;

import android.app.Activity;

public class Promo extends Activity {

}
