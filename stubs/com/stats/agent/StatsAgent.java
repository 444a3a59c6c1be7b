// Stand-in for the StatsAgent analytics SDK (com.stats.agent). Nothing is collected or sent:
// page visits are not recorded anywhere.
package com.stats.agent;

import android.content.Context;

public class StatsAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
