/*
 * Tests FaceCompareActivity, a screen that searches a device's face records by list type or by
 * photo over a time range and pages through the matches ten at a time. CloudEyeAPI.device(handle)
 * gives a JsonObject per device holding its records under "faces", every request it received under
 * "faceRequests" (each with a Type and Data) and the results it keeps under "faceResults". The
 * static helpers seed that object, open the screen with a device uid, click views, advance the
 * main looper until the screen settles, and read back the logged requests and the grid cells.
 * FaceCompareActivity2Test imports the same helpers and constants. Each test closes its controller
 * in a finally block so the loading dialog and the reply thread end before the next test.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.CloudEyeTestRunner.addDevice;
import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.ShowLoadWindowUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(CloudEyeTestRunner.class)
public class FaceCompareActivityTest {
    /**
     * The last digit of UID4 and UID1 matches the channel counts passed to addDevice in prepare, 4
     * and 1, which the screen sends as Channels [1,2,3,4] and [1].
     */
    static final String UID4 = "CE1000001ABCD", UID1 = "CE1000002EFGH";
    /**
     * Login handles that online() stores for each uid; the same numbers key the device objects
     * through CloudEyeAPI.device.
     */
    static final long H4 = 1001, H1 = 1002;
    /**
     * Formatted once, at class load, as yyyy-MM-dd, the same layout as the date part of record
     * times and of the screen's default search range.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void setUp() {
        prepare();
    }

    /** Both stand-in devices stored, online and with no records. */
    static void prepare() {
        // Inserting the device rows lets the screen look up a uid's name and channel count.
        addDevice(UID4, 4);
        addDevice(UID1, 1);
        // Only devices with an entry in mLoginMap count as online; the offline test removes UID4's
        // entry to make a search fail before any request is sent.
        online(UID4, H4);
        online(UID1, H1);
        setFaces(H4);
        setFaces(H1);
    }

    /**
     * The screen reads the device handle from this map entry, so the handle stored here decides
     * which device object answers its requests.
     */
    static void online(String uid, long handle) {
        DeviceLoginInfo info = new DeviceLoginInfo();
        info.setHandle(handle);
        CloudEyeAPP.mLoginMap.put(uid, info);
    }

    /**
     * One record in the shape the device matches against: the search's time range checks Time, its
     * channel list checks Channel, a type search checks ListType and a picture search checks
     * Similarity.
     */
    static JsonObject face(String time, int channel, int listType, int similarity) {
        JsonObject face = new JsonObject();
        face.addProperty("Time", time);
        face.addProperty("Channel", channel);
        face.addProperty("ListType", listType);
        face.addProperty("Similarity", similarity);
        return face;
    }

    /** n records today from 08:00:00 a minute apart, channels 1..4 in turn, of one list. */
    static JsonObject[] today(int n, int listType) {
        JsonObject[] faces = new JsonObject[n];
        for (int i = 0; i < n; i++) {
            // For i = 9 this gives 08:09:00 on channel 9 % 4 + 1 = 2, and for i = 10, 08:10:00 on
            // channel 3; n must stay at 60 or below for the minutes to remain valid.
            faces[i] = face(String.format("%s 08:%02d:00", TODAY, i), i % 4 + 1, listType, 90);
        }
        return faces;
    }

    /** Gives the device these records and forgets its results and requests. */
    static void setFaces(long handle, JsonObject... faces) {
        // Changes are made on the object that device(handle) returns; the device answers later
        // requests from it.
        JsonObject device = CloudEyeAPI.device(handle);
        JsonArray array = new JsonArray();
        for (JsonObject face : faces) {
            array.add(face);
        }
        device.add("faces", array);
        // Dropping both keys restarts the request log and forgets kept results, so counts made
        // with sent() start from zero even when a test reseeds mid-way.
        device.remove("faceRequests");
        device.remove("faceResults");
    }

    /** The Data of each request of this Type the device received. */
    static List<JsonObject> sent(long handle, int type) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray log = CloudEyeAPI.device(handle).getAsJsonArray("faceRequests");
        // Before the first request the log key is absent, and an empty array is iterated instead.
        for (JsonElement element : log == null ? new JsonArray() : log) {
            if (element.getAsJsonObject().get("Type").getAsInt() == type) {
                list.add(element.getAsJsonObject().getAsJsonObject("Data"));
            }
        }
        return list;
    }

    static JsonObject last(long handle, int type) {
        List<JsonObject> list = sent(handle, type);
        // The list is never empty in use; with no request of that Type, get(-1) throws
        // IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    static boolean holds(long handle, int resultHandle) {
        JsonObject results = CloudEyeAPI.device(handle).getAsJsonObject("faceResults");
        // Result handles are stored as string keys, so the int is converted before the lookup.
        return results != null && results.has(String.valueOf(resultHandle));
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, String uid) {
        // The "uid" extra chooses the device; setup() runs the screen through create, start and
        // resume and makes it visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("uid", uid);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits while the clock of the main looper runs on (status polls and typing pauses). */
    static void until(BooleanSupplier condition) {
        // Each poll advances the main looper's clock 100 ms, so delayed posts such as status polls
        // and the pause after typing a page number fire; waitFor caps the loop at 1500 polls of 10
        // ms real time.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Leaves the screen; the loading dialog a back press shows must not outlive the test. */
    static void close(ActivityController<?> controller) {
        // Dismissed first because the back handling can open this dialog, and it must not stay
        // open after the test.
        ShowLoadWindowUtil.dismiss();
        // Lifecycle order is kept: pause, then stop, then destroy.
        controller.pause().stop().destroy();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The grid cells as shown: "time channel". */
    static List<String> cells(Activity activity) {
        GridView grid = activity.findViewById(R.id.face_compare_lv);
        List<String> cells = new ArrayList<>();
        // Before any search the grid has no adapter, and the result is an empty list.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh cell, so cells off screen are
            // read as well.
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(((TextView) cell.findViewById(R.id.item_face_time)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.item_face_channel)).getText());
        }
        return cells;
    }

    static void pick(PopupWindow window, int position) {
        ((ListView) window.getContentView().findViewById(R.id.pup_sqltype_lv)).performItemClick(null, position, position);
        assertFalse(window.isShowing());
    }

    static void pickTime(PopupWindow window, int year, int month, int day, int hour, int minute) {
        // The popup must already be open, from the click on the start or end time row.
        assertTrue(window.isShowing());
        ((DatePicker) window.getContentView().findViewById(R.id.pup_datatime_data)).updateDate(year, month, day);
        TimePicker time = window.getContentView().findViewById(R.id.pup_datatime_time);
        time.setHour(hour);
        time.setMinute(minute);
        // Confirm writes the picked date and time into the form and closes the popup.
        window.getContentView().findViewById(R.id.pup_datatime_confirm).performClick();
        assertFalse(window.isShowing());
    }

    /** Searches by the type form and waits for the first page. */
    static void search(FaceCompareActivity activity) {
        // Clicks the type search button and waits; callers set the list type and times beforehand,
        // or the defaults are used.
        click(activity, R.id.face_compare_rl_typesearch);
        settle(activity);
    }

    /** Waits until the bar is gone and no request is pending. */
    static void settle(FaceCompareActivity activity) {
        until(() -> !shown(activity, R.id.face_compare_rl_bar) && activity.canDoOperation());
    }

    @Test
    public void typeSearchShowsFirstPageAndPageCount() {
        // Twelve white-list records from today match; the list-2 record and the 2020 record do
        // not, giving 12 matches and two pages.
        JsonObject[] white = today(12, 1);
        setFaces(H4, white[0], white[1], white[2], white[3], white[4], white[5], white[6], white[7], white[8],
                white[9], white[10], white[11], face(TODAY + " 09:00:00", 1, 2, 90),
                face("2020-01-01 08:00:00", 1, 1, 90));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            click(activity, R.id.face_compare_ly_bytype);
            // Position 0 in the type list is the white list, sent as SearchType 1.
            pick(activity.mTypeChooseWindow, 0);
            assertEquals("White list", text(activity, R.id.face_compare_tv_bytype));
            search(activity);

            JsonObject request = last(H4, 3);
            assertEquals(1, request.get("SearchType").getAsInt());
            assertEquals("[1,2,3,4]", request.get("Channels").toString());
            // With no times picked, the range is the whole current day, 00:00:00 to 23:59:59.
            assertEquals(TODAY + " 00:00:00", request.get("BeginDateTime").getAsString());
            assertEquals(TODAY + " 23:59:59", request.get("EndDateTime").getAsString());
            // The status request's count shows the screen polled while the device was still
            // searching and stopped once it was done.
            assertEquals(2, sent(H4, 4).size()); // "searching" once, then done
            assertEquals(0, last(H4, 5).get("Offset").getAsInt());
            // The first page fetch asks for ten records from offset 0.
            assertEquals(10, last(H4, 5).get("Num").getAsInt());

            assertEquals("By list  White list", text(activity, R.id.face_compare_tv_push));
            assertEquals("1", text(activity, R.id.face_compare_et_page));
            assertEquals("2", text(activity, R.id.face_compare_tv_totalpage));
            List<String> cells = cells(activity);
            assertEquals(10, cells.size());
            assertEquals(TODAY + " 08:00:00 CH1", cells.get(0));
            // The tenth cell is record i = 9: 08:09:00 on channel 2.
            assertEquals(TODAY + " 08:09:00 CH2", cells.get(9));
            assertTrue(shown(activity, R.id.face_compare_rl_show));
            assertFalse(shown(activity, R.id.face_compare_ly_type));
        } finally {
            close(controller);
        }
    }

    @Test
    public void pictureSearchSendsThePhotoAndSimilarity() throws Exception {
        // At a similarity threshold of 80 the 70 record is dropped and 95, 85 and 80 are kept, 80
        // being equal to the threshold.
        setFaces(H4, face(TODAY + " 10:00:00", 1, 1, 95), face(TODAY + " 10:01:00", 2, 2, 70),
                face(TODAY + " 10:02:00", 3, 1, 85), face(TODAY + " 10:03:00", 4, 2, 80));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 16×16 PNG written to the cache directory, to be returned as the gallery pick.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            click(activity, R.id.face_compare_rl_pic);
            assertTrue(shown(activity, R.id.face_compare_ly_pic));
            assertFalse(shown(activity, R.id.face_compare_ly1));
            click(activity, R.id.face_compare_rl_picsearch);
            assertEquals("Please add a face picture first", toast());

            click(activity, R.id.face_compare_rl_addpic);
            // Position 1 of the image chooser opens the gallery through ACTION_PICK on external
            // images.
            pick(activity.mImageChooseWindow, 1);
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, request.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
            // Delivers the file URI as the picked image, which the screen then shows in
            // face_compare_image.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.face_compare_image))
                    .getDrawable()).getBitmap();

            ((EditText) activity.findViewById(R.id.face_compare_et_simi)).setText("80");
            click(activity, R.id.face_compare_rl_picsearch);
            settle(activity);

            JsonObject sent = last(H4, 2);
            assertEquals(80, sent.get("Similarity").getAsInt());
            assertEquals("[1,2,3,4]", sent.get("Channels").toString());
            // The expected FaceData comes from the bitmap the screen shows, compressed at quality
            // 32 and Base64-encoded with no line breaks.
            assertEquals(Base64.encodeToString(AppUtil.compressByQuality(shown, 32), Base64.NO_WRAP),
                    sent.get("FaceData").getAsString());
            assertEquals(Arrays.asList(TODAY + " 10:00:00 CH1", TODAY + " 10:02:00 CH3", TODAY + " 10:03:00 CH4"),
                    cells(activity));
            assertEquals("By picture  Similarity  80", text(activity, R.id.face_compare_tv_push));

            // The handle shown is the one that brings the hidden form back, as after a type search.
            assertTrue(shown(activity, R.id.face_compare_imgpull));
            assertFalse(shown(activity, R.id.face_compare_imgpush));
            click(activity, R.id.face_compare_imgpull);
            assertTrue(shown(activity, R.id.face_compare_ly_type));
            assertFalse(shown(activity, R.id.face_compare_rl_show));
        } finally {
            close(controller);
        }
    }

    @Test
    public void pagingButtonsAndTypedPage() {
        // Twenty-three records at ten per page give ⌈23 / 10⌉ = 3 pages, the last holding three.
        JsonObject[] faces = today(23, 1);
        setFaces(H4, faces);
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            search(activity);
            assertEquals("3", text(activity, R.id.face_compare_tv_totalpage));
            // The first number typed after a search fetches its page.
            EditText page = activity.findViewById(R.id.face_compare_et_page);
            page.setText("2");
            until(() -> sent(H4, 5).size() == 2);
            settle(activity);
            // Page 2 starts with record i = 10: 08:10:00 on channel 3.
            assertEquals(TODAY + " 08:10:00 CH3", cells(activity).get(0));

            click(activity, R.id.face_compare_iv_next);
            settle(activity);
            assertEquals("3", text(activity, R.id.face_compare_et_page));
            assertEquals(3, cells(activity).size());
            click(activity, R.id.face_compare_iv_next);
            // On the last page, next shows a toast and sends no request; prev on the first page
            // does the same.
            assertEquals("This is the last page", toast());

            click(activity, R.id.face_compare_iv_head);
            settle(activity);
            assertEquals("1", text(activity, R.id.face_compare_et_page));
            assertEquals(TODAY + " 08:00:00 CH1", cells(activity).get(0));
            click(activity, R.id.face_compare_iv_pre);
            assertEquals("This is the first page", toast());

            click(activity, R.id.face_compare_iv_end);
            settle(activity);
            assertEquals("3", text(activity, R.id.face_compare_et_page));
            // And so does the first number typed after a paging button.
            page.setText("2");
            // Six Type 5 requests by now: first page, typed 2, next, head, end, then this typed 2.
            until(() -> sent(H4, 5).size() == 6);
            settle(activity);
            assertEquals(TODAY + " 08:10:00 CH3", cells(activity).get(0));

            List<Integer> offsets = new ArrayList<>();
            for (JsonObject request : sent(H4, 5)) {
                offsets.add(request.get("Offset").getAsInt());
                assertEquals(10, request.get("Num").getAsInt());
            }
            // The offsets in order: 0 for the search, 10 for the typed page 2, 20 for next, 0 for
            // head, 20 for end, 10 for the second typed page 2; the refused prev and next add
            // none.
            assertEquals(Arrays.asList(0, 10, 20, 0, 20, 10), offsets);
        } finally {
            close(controller);
        }
    }

    @Test
    public void tappingAMatchOpensReplayBeforeIt() {
        // The first record, at 08:00:05 on channel 2, is the one tapped; its replay start is ten
        // seconds earlier, 07:59:55.
        setFaces(H4, face(TODAY + " 08:00:05", 2, 1, 90), face(TODAY + " 12:30:00", 3, 2, 90));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            search(activity);
            GridView grid = activity.findViewById(R.id.face_compare_lv);
            // The position is passed as the row id too; the screen opens replay for the record at
            // that position.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

            Intent replay = shadowOf(activity).getNextStartedActivity();
            assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
            assertTrue(replay.getBooleanExtra("fromFaceCompare", false));
            assertEquals(UID4, replay.getStringExtra("DevUid"));
            assertEquals(2, replay.getIntExtra("ChanNo", 0));
            assertEquals(TODAY + " 07:59:55", replay.getStringExtra("StartTime")); // 10 s before
        } finally {
            close(controller);
        }
    }

    @Test
    public void closingAndLeavingReleaseTheResult() {
        // Three list-2 records; the default search matches them.
        setFaces(H4, today(3, 2));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            search(activity);
            // The status request carries the handle of the result kept on the device.
            int first = last(H4, 4).get("ResultHandle").getAsInt();
            assertTrue(holds(H4, first));

            // Closing the result panel sends a Type 8 request that releases the result and brings
            // the search form back.
            click(activity, R.id.face_compare_rl_push);
            assertEquals(first, last(H4, 8).get("ResultHandle").getAsInt());
            assertFalse(holds(H4, first));
            assertTrue(shown(activity, R.id.face_compare_ly_type));
            assertFalse(shown(activity, R.id.face_compare_rl_show));
            assertFalse(shown(activity, R.id.face_compare_rl_push));
            settle(activity);

            search(activity);
            int second = last(H4, 4).get("ResultHandle").getAsInt();
            assertTrue(holds(H4, second));
        } finally {
            close(controller);
        }
        // Two releases in all: one from the close button, one when the screen leaves with the
        // second result still held.
        assertEquals(2, sent(H4, 8).size());
        assertFalse(holds(H4, last(H4, 4).get("ResultHandle").getAsInt()));
    }

    @Test
    public void pickersFillTheFormAndHandlesSwapIt() {
        // Position 1 sends SearchType 2, so the 10:00 list-2 record matches and the 11:00 list-1
        // record does not.
        setFaces(H4, face("2024-03-07 10:00:00", 4, 2, 90), face("2024-03-07 11:00:00", 4, 1, 90));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            click(activity, R.id.face_compare_ly_stime);
            // DatePicker months count from zero: 2 is March, shown as 2024-03-07 09:05:00.
            pickTime(activity.mDateChooseWindow, 2024, 2, 7, 9, 5);
            assertEquals("2024-03-07 09:05:00", text(activity, R.id.face_compare_tv_stime));
            click(activity, R.id.face_compare_ly_etime);
            pickTime(activity.mDateChooseWindow, 2024, 2, 7, 18, 30);
            click(activity, R.id.face_compare_ly_bytype);
            pick(activity.mTypeChooseWindow, 1);
            search(activity);

            JsonObject request = last(H4, 3);
            assertEquals("2024-03-07 09:05:00", request.get("BeginDateTime").getAsString());
            assertEquals("2024-03-07 18:30:00", request.get("EndDateTime").getAsString());
            assertEquals(2, request.get("SearchType").getAsInt());
            assertEquals(Arrays.asList("2024-03-07 10:00:00 CH4"), cells(activity));

            assertTrue(shown(activity, R.id.face_compare_imgpull));
            // The pull and push handles swap the form and the result panel either way, with no new
            // request.
            click(activity, R.id.face_compare_imgpull);
            assertTrue(shown(activity, R.id.face_compare_ly_type));
            assertFalse(shown(activity, R.id.face_compare_rl_show));
            assertTrue(shown(activity, R.id.face_compare_imgpush));
            click(activity, R.id.face_compare_imgpush);
            assertFalse(shown(activity, R.id.face_compare_ly_type));
            assertTrue(shown(activity, R.id.face_compare_rl_show));

            // The back view opens MainActivity2 and finishes the screen.
            click(activity, R.id.face_compare_back);
            assertEquals(MainActivity2.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            close(controller);
        }
    }

    @Test
    public void offlineDeviceAndDeviceErrors() {
        setFaces(H4, today(15, 1));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            // With no login entry the search stops at the offline toast, and no Type 3 request is
            // sent.
            CloudEyeAPP.mLoginMap.remove(UID4);
            click(activity, R.id.face_compare_rl_typesearch);
            assertEquals("The device is offline, please try again later", toast());
            assertTrue(sent(H4, 3).isEmpty());
            assertTrue(shown(activity, R.id.face_compare_ly_type));

            online(UID4, H4);
            ((TextView) activity.findViewById(R.id.face_compare_tv_stime)).setText(TODAY + " 23:59:59");
            ((TextView) activity.findViewById(R.id.face_compare_tv_etime)).setText(TODAY + " 9:5:00");
            click(activity, R.id.face_compare_rl_typesearch);
            assertEquals("The end time cannot be before the start time", toast());
            assertTrue(sent(H4, 3).isEmpty());

            ((TextView) activity.findViewById(R.id.face_compare_tv_stime)).setText(TODAY + " 00:00:00");
            ((TextView) activity.findViewById(R.id.face_compare_tv_etime)).setText(TODAY + " 23:59:59");
            search(activity);
            assertEquals(10, cells(activity).size());

            // The device has dropped the result (it restarted): the page request is a device error
            // with no payload.
            CloudEyeAPI.device(H4).remove("faceResults");
            // Next asks for page 2 of a result the device no longer holds.
            click(activity, R.id.face_compare_iv_next);
            settle(activity);
            assertEquals("The device returned no data", toast());

            // The screen still takes replies.
            search(activity);
            assertEquals("1", text(activity, R.id.face_compare_et_page));
            // Only two Type 3 requests reached the device, because the offline and bad-range
            // attempts were refused before sending.
            assertEquals(2, sent(H4, 3).size());
        } catch (AssertionError e) {
            activity.mResposeThreadExitFlag = true; // a dead reply thread would hold onPause for ever
            throw e;
        } finally {
            close(controller);
        }
    }

    @Test
    public void pageCountsAndTypedPageBounds() {
        setFaces(H4, today(20, 1));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID4);
        FaceCompareActivity activity = controller.get();
        try {
            search(activity);
            // Twenty records give exactly two pages.
            assertEquals("2", text(activity, R.id.face_compare_tv_totalpage));

            EditText page = activity.findViewById(R.id.face_compare_et_page);
            // Page 3 is past the last of two pages: a toast, and no request.
            page.setText("3");
            assertEquals("There is no such page", toast());
            ShadowToast.reset();
            // Zero is ignored without a toast.
            page.setText("0");
            assertEquals(null, toast());
            // The field keeps only five characters; 12345 is still out of range and is refused.
            page.setText("123456789012");
            assertEquals("12345", page.getText().toString());
            assertEquals("There is no such page", toast());
            // Three seconds is well past the typing pause, and still only the search's own page
            // request was sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(1, sent(H4, 5).size());

            // One page: the paging buttons have nowhere to go.
            setFaces(H4, today(7, 1));
            search(activity);
            assertEquals("1", text(activity, R.id.face_compare_tv_totalpage));
            assertEquals(7, cells(activity).size());
            ShadowToast.reset();
            click(activity, R.id.face_compare_iv_next);
            click(activity, R.id.face_compare_iv_end);
            // The single Type 5 request is the new search's first page; next and end send nothing
            // and show no toast.
            assertEquals(1, sent(H4, 5).size());
            assertEquals(null, toast());
        } finally {
            close(controller);
        }
    }

    @Test
    public void oneChannelDeviceAnswersBare() {
        // All twelve records are moved to channel 1; the added channel-2 record at 07:00 is
        // outside the Channels [1] sent for this one-channel device, leaving twelve matches and
        // two pages.
        JsonObject[] faces = today(12, 1);
        for (JsonObject face : faces) {
            face.addProperty("Channel", 1);
        }
        setFaces(H1, faces);
        CloudEyeAPI.device(H1).getAsJsonArray("faces").add(face(TODAY + " 07:00:00", 2, 1, 90));
        ActivityController<FaceCompareActivity> controller = start(FaceCompareActivity.class, UID1);
        FaceCompareActivity activity = controller.get();
        try {
            search(activity);
            assertEquals("[1]", last(H1, 3).get("Channels").toString());
            assertEquals("2", text(activity, R.id.face_compare_tv_totalpage));
            assertEquals(TODAY + " 08:00:00 CH1", cells(activity).get(0));

            GridView grid = activity.findViewById(R.id.face_compare_lv);
            // The fourth record is also on channel 1, and replay opens on channel 1.
            grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
            assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("ChanNo", 0));

            // The device has dropped the result: the screen searches again and shows page 1.
            CloudEyeAPI.device(H1).remove("faceResults");
            click(activity, R.id.face_compare_iv_next);
            // Waits for the second Type 3 request, the search sent after the page request fails.
            until(() -> sent(H1, 3).size() == 2);
            settle(activity);
            assertEquals("1", text(activity, R.id.face_compare_et_page));
            assertEquals(10, cells(activity).size());
        } catch (AssertionError e) {
            activity.mResposeThreadExitFlag = true; // a dead reply thread would hold onPause for ever
            throw e;
        } finally {
            close(controller);
        }
    }

    @Test
    public void aPauseWhileTheDeviceAnswersLeavesBothScreensWorking() {
        // The same pause check runs against both screen classes, reseeding the device each time.
        for (Class<? extends Activity> type : Arrays.asList(FaceCompareActivity.class, FaceCompareActivity2.class)) {
            setFaces(H4, today(3, 1));
            ActivityController<? extends Activity> controller = start(type, UID4);
            Activity activity = controller.get();
            try {
                click(activity, R.id.face_compare_rl_typesearch);
                // Pausing and resuming while the first search is still being answered must leave
                // the reply handling working.
                controller.pause().resume();
                ShadowToast.reset();
                click(activity, R.id.face_compare_rl_typesearch);
                // No toast means the second click was accepted; the device then logs its Type 3
                // request.
                assertEquals(null, toast());
                until(() -> sent(H4, 3).size() == 2);
            } finally {
                close(controller);
            }
        }
    }
}
