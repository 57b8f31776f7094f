/*
 * Hosts FeedbackFragment in a plain FragmentActivity and exercises its character counter, the
 * order of its input checks, posting to StandInServers.NOTES and closing. The fragment is added
 * under its TAG on the back stack. A test treats the form as closed once a lookup by that TAG
 * returns null.
 */
package com.ml.cloudeye.fragment;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(CloudEyeTestRunner.class)
public class FeedbackFragmentTest {
    private FragmentActivity activity;
    private FeedbackFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new FeedbackFragment();
        // The fragment is put on the back stack so that closing the form can pop it off.
        // executePendingTransactions makes its views available immediately.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, FeedbackFragment.TAG).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private void fill(String contact, String notes) {
        ((EditText) activity.findViewById(R.id.feedback_layout_contact_et)).setText(contact);
        ((EditText) activity.findViewById(R.id.feedback_layout_info_et)).setText(notes);
    }

    /**
     * new char[n] holds n '\0' characters, each of which is replaced by c; for example, 'x' and 3
     * give "xxx".
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void validFeedbackIsPostedThenTheFormCloses() {
        // The note this test posts will sit at index before, since NOTES may already hold notes
        // from earlier tests.
        int before = StandInServers.NOTES.size();
        fill("ann@example.com", "The live view freezes after a minute.");
        activity.findViewById(R.id.sure).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(FeedbackFragment.TAG) == null);
        assertEquals("Feedback succeeded", ShadowToast.getTextOfLatestToast());
        // Each note is kept as JSON text, so it is parsed before its fields are read.
        JsonObject note = JsonParser.parseString(StandInServers.NOTES.get(before)).getAsJsonObject();
        assertEquals("ann@example.com", note.get("contactWay").getAsString());
        assertEquals("The live view freezes after a minute.", note.get("notes").getAsString());
        // Besides the two form fields, the post carries an appVersion of "1.0" and a vendor of 1.
        assertEquals("1.0", note.get("appVersion").getAsString());
        assertEquals(1, note.get("vendor").getAsInt());
    }

    @Test
    public void counterAndChecksInOrder() {
        TextView count = activity.findViewById(R.id.feedback_layout_info_count);
        int normal = activity.getResources().getColor(R.color.font_base_color_new);
        int red = activity.getResources().getColor(R.color.red);
        // The counter shows length/128 as the notes change. At exactly 128 characters it keeps the
        // normal colour; at 129 it turns red.
        fill("", repeat('x', 128));
        assertEquals("128/128", count.getText().toString());
        assertEquals(normal, count.getCurrentTextColor());
        fill("", repeat('x', 129));
        assertEquals("129/128", count.getText().toString());
        assertEquals(red, count.getCurrentTextColor());

        // Each click shows one toast for the first failed check, in this order: empty contact,
        // contact over 50 characters (51 fails), empty notes, notes over 128.
        activity.findViewById(R.id.sure).performClick();
        assertEquals("Please leave your contact information", ShadowToast.getTextOfLatestToast());
        fill(repeat('1', 51), "");
        activity.findViewById(R.id.sure).performClick();
        assertEquals("The contact information can be at most 50 characters", ShadowToast.getTextOfLatestToast());
        fill("123", "");
        activity.findViewById(R.id.sure).performClick();
        assertEquals("Please describe your feedback", ShadowToast.getTextOfLatestToast());
        fill("123", repeat('x', 129));
        activity.findViewById(R.id.sure).performClick();
        assertEquals("The feedback can be at most 128 characters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPostToastsAndStays() throws Exception {
        // NOTES is emptied so that the count of zero below shows nothing was stored.
        StandInServers.NOTES.clear();
        // Notes made only of spaces pass the local empty check, since the toast is "Feedback
        // failed" and not the describe prompt. The post itself fails and the form stays open.
        fill("ann@example.com", "   ");
        activity.findViewById(R.id.sure).performClick();
        waitFor(() -> "Feedback failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FeedbackFragment.TAG));
        assertEquals(0, StandInServers.NOTES.size());
    }

    @Test
    public void backClosesTheForm() {
        // The back button pops the fragment. The pending transaction is executed so the lookup
        // sees the result.
        activity.findViewById(R.id.about_back).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FeedbackFragment.TAG));
    }
}
