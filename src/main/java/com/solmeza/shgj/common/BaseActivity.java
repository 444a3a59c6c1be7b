/*
 * Base for the app's screens: each resume reports to the stats agent and resets the chat notifier,
 * each pause reports to the stats agent, and new intents replace the current one.
 */
package com.solmeza.shgj.common;

import android.content.Intent;

import com.bellebex.ultimatefram.ui.UltimateActivity;
import com.stats.agent.StatsAgent;
import com.solmeza.shgj.hx.HxManager;

public abstract class BaseActivity extends UltimateActivity {
    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(this);
        HxManager.getInstance().getNotifier().reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() would keep returning the intent that first started the
        // activity.
        setIntent(intent);
    }
}
