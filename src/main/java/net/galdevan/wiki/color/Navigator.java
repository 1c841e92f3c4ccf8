package net.galdevan.wiki.color;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

public class Navigator {

    /** If newTask is set or the up task must be recreated, toIntent is started with its parent stack as a new task; otherwise navigates up to it in the current task */
    public static void navigate(Activity fromActivity, Intent toIntent, boolean newTask) {
        // shouldUpRecreateTask is true when the activity runs in another app's task. The parent
        // stack is then rebuilt in a fresh task instead of navigating up into the foreign one.
        if (newTask || NavUtils.shouldUpRecreateTask(fromActivity, toIntent)) {
            TaskStackBuilder.create(fromActivity).addNextIntentWithParentStack(toIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(fromActivity, toIntent);
        }
    }


    /** Like navigate, except a new task is used unless fromIntent was started from the same task */
    public static void navigateFromIntent(Activity fromActivity, Intent toIntent, Intent fromIntent) {
        boolean newTask = true;
        // A null fromIntent, or one without a true "fromSameTask" extra, leads to a new task.
        if (fromIntent != null && fromIntent.getBooleanExtra("fromSameTask",false))
            newTask = false;

        navigate(fromActivity, toIntent, newTask);
    }


    public static void navigateUp(Activity fromActivity, boolean newTask) {
        // The parent comes from the activity's declared parent in the manifest.
        Intent upIntent = NavUtils.getParentActivityIntent(fromActivity);
        navigate(fromActivity,upIntent,newTask);
    }


    /** Like navigateUp, except a new task is used unless fromIntent was started from the same task */
    public static void navigateWithCheck(Activity fromActivity, Intent fromIntent) {
        boolean newTask = true;
        if (fromIntent != null && fromIntent.getBooleanExtra("fromSameTask",false))
            newTask = false;

        navigateUp(fromActivity,newTask);
    }
}
