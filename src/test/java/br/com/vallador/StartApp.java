/*
 * Builds the launcher activity, then for each step finds the target view, acts on it and settles.
 * settle runs the main looper, builds each activity the app started onto a stack and prints the
 * top screen, any showing dialog and any new toast. That stack is the shared state: find searches
 * its top, and settle drops finished screens and clears it on CLEAR_TASK.
 */
package br.com.vallador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here (not a test: surefire's patterns skip this
 * name). It opens what the manifest's launcher intent names, talks to the API at -Dvallador.api
 * and prints what each screen shows. -Dsteps walks the app, steps separated by ";": "id" clicks
 * the view with that id (the first enabled one: pdf is a released exam's icon; in the open dialog
 * first; button1 is a dialog's positive button), or else the menu item (perfil, home);
 * "recyclerView" scrolls the list to its end; "id=text" types text, or picks that spinner entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * peek() is the screen the next step acts on; push puts each newly built screen on top.
     */
    private final Deque<Activity> activities = new ArrayDeque<>();
    /**
     * The toast count already printed, so each new toast is reported once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("br.com.vallador");
        settle(launch);
        // An unset property gives one blank step, which is skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            System.out.println("> " + step.trim());
            // The limit of 2 keeps any further = in the typed text, so the step key=a=b types a=b.
            String[] parts = step.trim().split("=", 2);
            // App ids are tried before framework ids of the same name.
            View view = find(id(parts[0], "br.com.vallador"));
            if (view == null) view = find(id(parts[0], "android"));
            if (parts.length == 2 && view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    // If no entry's text matches, the selection is left unchanged.
                    if (spinner.getItemAtPosition(i).toString().equals(parts[1])) spinner.setSelection(i);
                }
            } else if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else if (view instanceof RecyclerView) {
                ((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
            } else if (view != null) {
                view.performClick();
            } else {
                // Framework ids are tried first here, so home resolves to android.R.id.home.
                int android = id(parts[0], "android");
                shadowOf(activities.peek()).clickMenuItem(android != 0 ? android : id(parts[0], "br.com.vallador"));
            }
            // Settling with null starts from the app's started-activity queue, so screens opened
            // by this step get built.
            settle(null);
        }
    }

    /** Runs the main looper for a while, opening each activity the app starts, then prints. */
    private void settle(Intent next) throws Exception {
        // The do-while runs the looper at least once even with no intent, and repeats while each
        // pass has started another activity.
        do {
            // An implicit intent, such as the viewer's ACTION_VIEW, names no class here, so it is
            // only printed.
            if (next != null && next.getComponent() == null) {
                System.out.println("handed on: " + next);
            } else if (next != null) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) activities.clear();
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the screen through create, start and resume, so whatever requests it
                // makes on creation begin as soon as it is built.
                activities.push(Robolectric.buildActivity(screen, next).setup().get());
            }
            // 60 rounds give 1.2 s of looper time and at least 0.6 s of real time for Volley's
            // threads to answer.
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            // Finished screens are dropped only after the looper has run, so peek reaches the
            // screen behind one that just finished, such as the exam list after PdfActivity.
            activities.removeIf(Activity::isFinishing);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null);

        Activity current = activities.peek();
        System.out.println("== " + current.getClass().getSimpleName() + ": " + ((AppCompatActivity) current).getSupportActionBar().getTitle());
        print(current.findViewById(android.R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is still returned after it is dismissed, so isShowing decides whether
        // it is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView());
        }
        // Comparing counts rather than texts also reports a message shown again with the same
        // text.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static int id(String name, String pkg) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", pkg);
    }

    private View find(int id) {
        // getIdentifier gives 0 for an unknown name, and that returns null here without searching.
        if (id == 0) return null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its filter button wins over the activity's view
        // with the same id.
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), id) : null;
        return found != null ? found : find(activities.peek().getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        // Depth-first in child order, a parent before its children, returning the first match.
        if (view.getId() == id && view.isShown() && view.isEnabled()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** One line per view with text; a list row's texts on one line. */
    private static void print(View view) {
        // A hidden view and its whole subtree print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof RecyclerView) {
            // Only laid-out rows are children, so the count gives the adapter's size while the
            // lines list just the visible rows.
            System.out.println("  " + ((RecyclerView) view).getAdapter().getItemCount() + " itens, visible:");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(((ViewGroup) view).getChildAt(i), texts);
                System.out.println("  | " + String.join(" | ", texts));
            }
        } else if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else {
            List<String> texts = new ArrayList<>();
            collect(view, texts);
            // Only the first collected text is printed, prefixed by the view's id entry name when
            // it has one.
            if (!texts.isEmpty()) System.out.println("  " + (view.getId() > 0 ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "") + texts.get(0));
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            texts.add("situação: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses instead.
            if (text.length() > 0) texts.add(text.getText().toString());
            else if (text.getHint() != null) texts.add("(" + text.getHint() + ")");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // An ImageView counts only with a content description, and a disabled one gets
            // indisponível appended.
            texts.add(view.getContentDescription() + (view.isEnabled() ? "" : " indisponível"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
