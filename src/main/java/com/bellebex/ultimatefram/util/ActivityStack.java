/*
 * Keeps one process-wide list of open activities so code can look them up or finish groups of
 * them. Activities enter through push and leave through finishActivity, removeActivity or
 * finishAll. The instance and the list are both static and created lazily in getInstance, so
 * getInstance must run before any method touches the list.
 */
package com.bellebex.ultimatefram.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static ActivityStack instance;
    private static Stack<Activity> activities;

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        if (activities == null) {
            activities = new Stack<>();
        }
        return instance;
    }

    /**
     * An activity already in the list is skipped, so pushing it twice leaves one entry.
     */
    public void push(Activity activity) {
        if (!activities.contains(activity))
            activities.add(activity);
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activity.finish();
        }
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * Scans from the oldest entry and returns the first whose class is exactly cls, so subclasses
     * do not match; returns null if none does.
     */
    public Activity getActivity(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    public void finishOtherActivities(Class<?> cls) {
        if (!ValueUtils.isListEmpty(activities)) {
            // Walks from the top down because finishActivity removes the entry, which in a forward
            // loop would shift the indexes still to be visited.
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (!activities.get(i).getClass().equals(cls)) {
                    finishActivity(activities.get(i));
                }
            }
        }
    }

    public void finishAll() {
        if (!ValueUtils.isListEmpty(activities)) {
            for (int i = 0; i < activities.size(); i++) {
                if (activities.get(i) != null) {
                    activities.get(i).finish();
                }
            }
            // Entries are finished first and dropped only afterwards, so the loop's indexes stay
            // valid while it runs.
            activities.clear();
        }
    }

}
