package com.soltalio.mp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soltalio.mp.AppDriver;
import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.activity.ReviewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

// J9: the editor's files: Done -> save dialog -> export -> saved -> Review; File>Save, Load, Setup, Next, Shrink.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EditorFilesTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Editor.tour_given(true);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void done_saves_exports_and_opens_review() throws Exception {
        controller = Editor.start("filename", "score/twinkle", "template", "twinkle");   // a bundled puzzle
        MainActivity a = controller.get();
        CanvasView v = a.canvasView;
        File app = new File(a.file_manager.app_path);
        int gy = 0;
        while (!v.score.is_grid_masked(0, gy)) gy++;
        Editor.tap_cell(v, 0, gy);
        Editor.tap_done(v);

        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = save.findViewById(R.id.save_dialog_name), title = save.findViewById(R.id.save_dialog_title);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // no nickname
        AppDriver.idle(100);
        assertTrue(save.isShowing());
        assertEquals("Please tell me your nickname", name.getError());
        assertEquals(1, app.list().length);   // game_record.json only

        name.setText("alice");
        title.setText("My Star");
        assertFalse(((CheckBox) save.findViewById(R.id.save_as_check_box)).isChecked());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        String saved = v.score.filename.replace(".mp", "");
        assertTrue(saved.startsWith("TwinkleTwinkleLittleStar_"));
        JSONObject mp = new JSONObject(new String(Files.readAllBytes(new File(app, saved + ".mp").toPath()), "UTF-8"));
        assertEquals("alice", mp.getString("creator"));
        assertEquals("My Star", mp.getString("cover_title"));
        assertEquals("twinkle", mp.getString("template_id"));
        assertEquals(7, mp.getString("note_list").length());
        assertTrue(new File(app, "image/" + saved + ".jpg").length() > 0);
        assertTrue(new File(app, "image/" + saved + ".thumb.jpg").length() > 0);

        File m4a = new File(app, "music/" + saved + ".m4a");
        assertTrue(AppDriver.idle_until(() -> !a.file_manager.task.running
                && ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        assertTrue(m4a.length() > 0);
        assertFalse(new File(app, "music/" + saved + ".wav").exists());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.saved_dialog_title), shadowOf(done).getTitle().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);

        ShadowActivity.IntentForResult review = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        assertEquals(2, review.requestCode);
        assertEquals("alice", review.intent.getStringExtra("creator"));
        assertEquals("My Star", review.intent.getStringExtra("title"));
        assertEquals("Twinkle Twinkle Little Star", review.intent.getStringExtra("tag"));
        assertEquals(saved + ".mp", review.intent.getStringExtra("filename"));
        assertEquals("twinkle", review.intent.getStringExtra("template"));
        assertFalse(review.intent.getBooleanExtra("portrait", true));

        shadowOf(a).receiveResult(review.intent, Activity.RESULT_OK, new Intent().putExtra("tab", "gallery"));
        assertTrue(a.isFinishing());
        assertEquals("gallery", shadowOf(a).getResultIntent().getStringExtra("tab"));
    }
}
