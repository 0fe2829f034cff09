package cn.velbelia;

import android.app.Activity;

/**
 * Target named by ShowResultActivity.newIntent4Result, which builds the intent (extras "keyword"
 * and "color") but starts nothing.
 */
public class MidActivity extends Activity {
}
