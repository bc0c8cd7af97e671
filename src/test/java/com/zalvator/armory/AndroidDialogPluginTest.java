/*
 * Shows each kind of dialog through AndroidDialogPlugin, acts on it as a player would, and checks
 * the JSON answers the game receives. The plug-in is created with callback id 42 for the object
 * Dialogs and method OnDialogAnswer; each answer is read back from the log under the tag Unity,
 * and answers() checks the id and returns the response texts in order, from the start of the test.
 * shownDialog fetches the latest dialog, then runs the main looper's pending tasks before the test
 * touches its views.
 */
package com.zalvator.armory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidDialogPluginTest {
    /**
     * A field asked for as a password, as by showInputDialog's last argument true, must get
     * exactly this input type.
     */
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private AndroidDialogPlugin plugin;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new AndroidDialogPlugin("42", "Dialogs", "OnDialogAnswer");
    }

    /** The answers that reached the game object's method for this call's callback id. */
    private static List<String> answers() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Strips "Dialogs.OnDialogAnswer: ", built from the object and method names given in
            // setUp.
            JSONObject message = new JSONObject(item.msg.substring("Dialogs.OnDialogAnswer: ".length()));
            assertEquals("42", message.getString("callback_id"));
            // The response is JSON text sent as a string, so tests compare it as text, key order
            // included.
            answers.add(message.getString("response"));
        }
        return answers;
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static EditText inputOf(LinearLayout row) {
        // In each row of the multiple-input dialog the field is the second child.
        return (EditText) row.getChildAt(1);
    }

    @Test
    public void inputDialogAnswersTheTypedTextAndMask() throws JSONException {
        plugin.showInputDialog("Name", "Your name?", "OK", "Cancel", "[a-z]*", false, true);
        AlertDialog dialog = shownDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(PASSWORD, input.getInputType());
        input.getText().append("bob");
        // The mask [a-z]* rejects the digit, so only bob is answered, with the mask echoed beside
        // it.
        input.getText().append("7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("{\"state\":\"success\",\"inputs\":[\"bob\"],\"masks\":[\"[a-z]*\"]}"), answers());

        // With no mask, masks is an empty array and the answer stays JSON.
        plugin.showInputDialog("Name", "Your name?", "OK", "Cancel", null, false, false);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, new JSONObject(answers().get(1)).getJSONArray("masks").length());
    }

    @Test
    public void maskKeepsOnlyTextThatMatchesOrCanStillGrowIntoAMatch() {
        // Trace for [0-9]{0,3}: appending a after 12, then 34, is rejected whole, as 12a and 1234
        // can never match; inserting 9 at the front gives 912, which matches; 9125 is too long;
        // deleting the 1 leaves 92. For [0-9]{3}-[a-z], 123- is kept because it can still grow
        // into a match, but 123-- cannot.
        plugin.showInputDialog("Code", "Your code?", "OK", null, "[0-9]{0,3}", false, false);
        EditText input = (EditText) shadowOf(shownDialog()).getView();
        input.getText().append("12");
        input.getText().append("a");
        assertEquals("12", input.getText().toString());
        input.getText().append("34");
        assertEquals("12", input.getText().toString());
        input.getText().insert(0, "9");
        assertEquals("912", input.getText().toString());
        input.getText().append("5");
        assertEquals("912", input.getText().toString());
        input.getText().delete(1, 2);
        assertEquals("92", input.getText().toString());

        plugin.showInputDialog("Code", "Your code?", "OK", null, "[0-9]{3}-[a-z]", false, false);
        input = (EditText) shadowOf(shownDialog()).getView();
        input.getText().append("123-");
        input.getText().append("-");
        assertEquals("123-", input.getText().toString());
    }

    @Test
    public void inputDialogCancelledByButtonOrByTheDialogAnswersCancelledOnce() throws JSONException {
        // Cancelling by the negative button or by cancel() each gives exactly one cancelled
        // answer, so two dialogs give two in all.
        plugin.showInputDialog("Name", "Your name?", "OK", "Cancel", "", false, false);
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList("{\"state\":\"cancelled\"}"), answers());

        plugin.showInputDialog("Name", "Your name?", "OK", "Cancel", "", false, false);
        shownDialog().cancel();
        assertEquals(Arrays.asList("{\"state\":\"cancelled\"}", "{\"state\":\"cancelled\"}"), answers());
    }

    @Test
    public void multipleInputDialogAnswersTheInputsInMessageOrder() throws JSONException {
        // The dialog's view holds the fields' layout as its second child, one row per message in
        // the order given; the PIN field is a password and rejects x under [0-9]*.
        plugin.showMultipleInputDialog("Sign up", new String[]{"Name", "PIN"}, "OK", "Cancel",
                new String[]{"[a-z]*", "[0-9]*"}, false, new boolean[]{false, true});
        AlertDialog dialog = shownDialog();
        LinearLayout fields = (LinearLayout) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
        EditText name = inputOf((LinearLayout) fields.getChildAt(0));
        EditText pin = inputOf((LinearLayout) fields.getChildAt(1));
        assertEquals(PASSWORD, pin.getInputType());
        name.getText().append("ann");
        pin.getText().append("12");
        pin.getText().append("x");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("{\"state\":\"success\",\"inputs\":[\"ann\",\"12\"],\"masks\":[\"[a-z]*\",\"[0-9]*\"]}"), answers());

        // With no masks and no password flags, the one field answers empty text and masks is an
        // empty array.
        plugin.showMultipleInputDialog("Sign up", new String[]{"Name"}, "OK", "Cancel", null, false, null);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("{\"state\":\"success\",\"inputs\":[\"\"],\"masks\":[]}", answers().get(1));
    }

    @Test
    public void multipleInputDialogWithoutMessagesFailsAndShowsNothing() throws JSONException {
        // An empty message list gives a failure answer and no dialog at all.
        plugin.showMultipleInputDialog("Sign up", new String[0], "OK", "Cancel", null, false, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("{\"state\":\"failure\"}"), answers());
    }

    @Test
    public void alertDialogAnswersWhichButtonWasPressedAndCloses() throws JSONException {
        // Three buttons lie in a row; pressing the second closes the dialog and answers one flag
        // per button, true only for the one pressed.
        plugin.showAlertDialog("Title", "Message", new String[]{"A", "B", "C"});
        AlertDialog dialog = shownDialog();
        LinearLayout buttons = (LinearLayout) shadowOf(dialog).getView();
        assertEquals(LinearLayout.HORIZONTAL, buttons.getOrientation());
        buttons.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("{\"state\":\"success\",\"inputs\":[false,true,false]}"), answers());
    }

    @Test
    public void alertDialogStacksFourButtonsAnswersCancelAndFailsWithoutButtons() throws JSONException {
        // Four buttons are stacked instead; cancelling answers cancelled, and an empty button list
        // answers failure, listed after the earlier answer since answers() reads the whole log.
        plugin.showAlertDialog("Title", "Message", new String[]{"A", "B", "C", "D"});
        AlertDialog dialog = shownDialog();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) shadowOf(dialog).getView()).getOrientation());
        dialog.cancel();
        assertEquals(Arrays.asList("{\"state\":\"cancelled\"}"), answers());

        plugin.showAlertDialog("Title", "Message", new String[0]);
        assertEquals(Arrays.asList("{\"state\":\"cancelled\"}", "{\"state\":\"failure\"}"), answers());
    }
}
