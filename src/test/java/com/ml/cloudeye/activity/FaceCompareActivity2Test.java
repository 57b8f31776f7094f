/*
 * Drives FaceCompareActivity2 through the search, paging, non-ASCII reply, time-picker and
 * back-key cases, reusing FaceCompareActivityTest's static helpers, device constants and record
 * builders so both screens are checked against the same device setup. Each test seeds the device's
 * records with setFaces, opens the screen for UID4 with start, clicks views, waits with settle,
 * then asserts on the requests the device logged by Type and on the grid, texts and toasts. The
 * controller is closed in a finally block so the loading dialog and the screen's reply thread do
 * not carry over into the next test.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.activity.FaceCompareActivityTest.H4;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.TODAY;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.UID4;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.cells;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.click;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.close;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.face;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.holds;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.last;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.pick;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.pickTime;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.sent;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.setFaces;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.shown;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.start;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.text;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.toast;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.today;
import static com.ml.cloudeye.activity.FaceCompareActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(CloudEyeTestRunner.class)
public class FaceCompareActivity2Test {

    @Before
    public void setUp() {
        // Stores both devices, marks them online and empties their records and request logs, so
        // sent() and last() see only this test's traffic.
        FaceCompareActivityTest.prepare();
    }

    /**
     * Same wait as FaceCompareActivityTest.settle, repeated here because that one takes a
     * FaceCompareActivity; it advances the main looper's clock in 100 ms steps until the progress
     * bar is hidden and canDoOperation reports no request in flight.
     */
    static void settle(FaceCompareActivity2 activity) {
        until(() -> !shown(activity, R.id.face_compare_rl_bar) && activity.canDoOperation());
    }

    @Test
    public void typeSearchPagingAndNoData() {
        // Fifteen list-1 records at ten per page give two pages, the second holding five.
        setFaces(H4, today(15, 1));
        ActivityController<FaceCompareActivity2> controller = start(FaceCompareActivity2.class, UID4);
        FaceCompareActivity2 activity = controller.get();
        try {
            click(activity, R.id.face_compare_rl_typesearch);
            assertTrue(shown(activity, R.id.face_compare_rl_show));
            settle(activity);
            // With no type picked the search sends SearchType 0; picking position 1 later sends 2,
            // and position 0 in the other test sends 1.
            assertEquals(0, last(H4, 3).get("SearchType").getAsInt());
            assertEquals("2", text(activity, R.id.face_compare_tv_totalpage));
            assertEquals("1", text(activity, R.id.face_compare_et_page));
            assertEquals(10, cells(activity).size());

            // The first number typed after a search fetches its page.
            ((EditText) activity.findViewById(R.id.face_compare_et_page)).setText("2");
            // Typing fires its page request only after a pause, so the test waits for the second
            // Type 5 request before settling.
            until(() -> sent(H4, 5).size() == 2);
            settle(activity);
            // Page 2 maps to Offset (2 - 1) × 10 = 10.
            assertEquals(10, last(H4, 5).get("Offset").getAsInt());
            assertEquals(5, cells(activity).size());
            click(activity, R.id.face_compare_iv_pre);
            settle(activity);
            assertEquals(0, last(H4, 5).get("Offset").getAsInt());
            assertEquals("1", text(activity, R.id.face_compare_et_page));
            assertEquals(10, cells(activity).size());

            // The pull handle hides the result panel, and the handle itself goes with it.
            click(activity, R.id.face_compare_imgpull);
            assertFalse(shown(activity, R.id.face_compare_rl_show));
            assertFalse(shown(activity, R.id.face_compare_imgpull));

            click(activity, R.id.face_compare_ly_bytype);
            pick(activity.mTypeChooseWindow, 1);
            click(activity, R.id.face_compare_rl_typesearch);
            settle(activity);
            assertEquals(2, last(H4, 3).get("SearchType").getAsInt());
            // All fifteen records are list 1, so a SearchType 2 search finds nothing.
            assertEquals("No matching records", toast());
            assertTrue(shown(activity, R.id.face_compare_lv_noData));

            click(activity, R.id.face_compare_lv_noDataBack);
            assertFalse(shown(activity, R.id.face_compare_rl_show));
            assertFalse(shown(activity, R.id.face_compare_lv_noData));
        } finally {
            close(controller);
        }
        // After close, the handle released by the Type 8 request is the last one the status
        // request reported, and the device no longer holds it.
        int handle = last(H4, 4).get("ResultHandle").getAsInt();
        assertEquals(handle, last(H4, 8).get("ResultHandle").getAsInt());
        assertFalse(holds(H4, handle));
    }

    @Test
    public void aRecordWithANonAsciiNameIsShown() {
        // The Name field holds non-ASCII characters, which take more than one byte each in UTF-8.
        JsonObject named = face(TODAY + " 10:00:00", 2, 1, 90);
        named.addProperty("Name", "张伟");
        setFaces(H4, named);
        ActivityController<FaceCompareActivity2> controller = start(FaceCompareActivity2.class, UID4);
        FaceCompareActivity2 activity = controller.get();
        try {
            // The reply's DataSize counts the name in UTF-8 bytes.
            click(activity, R.id.face_compare_rl_typesearch);
            settle(activity);
            // Only the cell text is checked; it shows that the record decoded whole despite the
            // multi-byte name.
            assertEquals(Arrays.asList(TODAY + " 10:00:00 CH2"), cells(activity));
        } catch (AssertionError e) {
            activity.mResposeThreadExitFlag = true; // a dead reply thread would hold onPause for ever
            throw e;
        } finally {
            close(controller);
        }
    }

    @Test
    public void pickedTimesAreSentPaddedAndBackCollapsesFirst() {
        // Only the 10:00 record falls inside the 09:05 to 18:00 window picked below.
        setFaces(H4, face("2024-03-07 10:00:00", 3, 1, 90), face("2024-03-07 08:00:00", 3, 1, 90));
        ActivityController<FaceCompareActivity2> controller = start(FaceCompareActivity2.class, UID4);
        FaceCompareActivity2 activity = controller.get();
        try {
            click(activity, R.id.face_compare_ly_stime);
            // DatePicker months count from zero, so 2 here is March, shown as 2024-03-07.
            pickTime(activity.mDateChooseWindow, 2024, 2, 7, 9, 5);
            click(activity, R.id.face_compare_ly_etime);
            pickTime(activity.mDateChooseWindow, 2024, 2, 7, 18, 0);
            assertEquals("2024-03-07 18:00:00", text(activity, R.id.face_compare_tv_etime));
            click(activity, R.id.face_compare_rl_typesearch);
            settle(activity);
            // Hour 9 and minute 5 are sent zero-padded as 09:05:00.
            assertEquals("2024-03-07 09:05:00", last(H4, 3).get("BeginDateTime").getAsString());
            assertEquals(Arrays.asList("2024-03-07 10:00:00 CH3"), cells(activity));

            // The first back press only collapses the result panel; the second opens MainActivity2
            // and finishes the screen.
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertFalse(shown(activity, R.id.face_compare_rl_show));
            assertFalse(activity.isFinishing());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(MainActivity2.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            close(controller);
        }
    }
}
