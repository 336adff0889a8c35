/*
 * Test helper that walks an activity's content view depth-first and collects every TextView in
 * layout order, including Buttons, EditTexts and Switches, which extend TextView. find returns the
 * first view of the given type whose text contains the given string, and fails the test otherwise.
 */
package com.torrolio.woorirang.residentdemo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Finds the views that a person reads and taps on an activity's screen.
final class Screen {
    static List<TextView> texts(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    static <T extends TextView> T find(Activity activity, Class<T> type, String containing) {
        for (TextView view : texts(activity)) {
            // An empty string matches any view of the type.
            if (type.isInstance(view) && view.getText().toString().contains(containing)) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + containing);
    }
}
