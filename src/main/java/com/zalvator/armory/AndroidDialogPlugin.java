/*
 * Shows Android dialogs and reports the user's answer as a JSON string through sendResponseMessage
 * from AndroidPluginBase. Each of the three entry points posts a Runnable to the UI thread and
 * returns at once, so the caller gets the answer only through that message. The three dialogs are
 * one text field, several labelled text fields, and a list of buttons. Confirm listeners fill
 * SUCCESS_INPUT_JSON or SUCCESS_ALERT_JSON with arrays built by parseStrings or parseBoolean,
 * while cancel paths send a cancelled state and invalid input sends a failure state. The flags
 * inputProcessed and outputProcessed are shared by all dialogs of their kind. They are reset when
 * each dialog is built and keep the confirm and cancel paths from sending two answers for one
 * dialog.
 */
package com.zalvator.armory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class AndroidDialogPlugin extends AndroidPluginBase
{
    /**
     * Tag passed with every message that log forwards to ArmoryLogger.info.
     */
    private static final String TAG = "AndroidDialogPlugin";

    /**
     * The two %s are filled, in order, with the inputs array and the masks array from
     * parseStrings, e.g. {"state":"success","inputs":["abc"],"masks":[]} when one field holds abc
     * and no mask was given.
     */
    private String SUCCESS_INPUT_JSON = "{" +
            "\"state\":\"success\"," +
            "\"inputs\":%s," +
            "\"masks\":%s" +
            "}";

    /**
     * Package-private so listener classes in this package can format it; its single %s takes the
     * boolean array from parseBoolean.
     */
    String SUCCESS_ALERT_JSON = "{" +
            "\"state\":\"success\"," +
            "\"inputs\":%s" +
            "}";

    /**
     * Set false when an input dialog is built and set true by whichever of confirm or cancel runs
     * first, so only that one sends a response. Both input dialog methods share it, so showing a
     * new input dialog resets it.
     */
    private boolean inputProcessed = false;
    /**
     * Plays the same role for showAlertDialog; it is package-private and reset each time an alert
     * dialog is built.
     */
    boolean outputProcessed = false;

    /**
     * Hands the callback id, game object name and method name to the base class, which uses them
     * for sendResponseMessage.
     */
    public AndroidDialogPlugin(String callback_id, String gameObjectName, String methodName)
    {
        super(callback_id, gameObjectName, methodName);
        this.log("Constructor");
    }

    /**
     * Returns an empty JSON array for a null or empty list, so that the answer stays valid JSON; an
     * exception from JSONArray also ends in the empty array.
     */
    private String parseStrings(ArrayList<String> array)
    {
        if(array != null && array.size() > 0)
        {
            try
            {
                return new JSONArray(array).toString();
            }
            catch(Exception e) {

            }
        }

        return "[]";
    }

    /**
     * Same conversion as parseStrings but for booleans, e.g. [false,true] becomes "[false,true]";
     * null, empty or a JSONArray exception gives "[]". Package-private and final so the listener
     * classes can call it.
     */
    final String parseBoolean(ArrayList<Boolean> array)
    {
        if(array != null && array.size() > 0)
        {
            try
            {
                return new JSONArray(array).toString();
            }
            catch(Exception e) {

            }
        }

        return "[]";
    }

    /**
     * Builds a text field on the current activity. A secret field gets a password input type, and
     * a non-empty mask gets a PartialRegexInputFilter. The text watcher's callbacks are empty, so
     * any restriction on typed text comes from the filter alone.
     */
    private EditText GetInput(final String mask, boolean secret)
    {
        final EditText input = new EditText(AndroidPluginBase.getActivity());

        if(secret)
        {
            // A password variation must be OR-ed with TYPE_CLASS_TEXT, because the variation flag
            // alone does not select a text class.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // A null or empty mask leaves the field unfiltered; showMultipleInputDialog passes an
        // empty string when no mask exists for a row.
        if(mask != null && !mask.equals(""))
        {
            input.setFilters(new InputFilter[]{ new PartialRegexInputFilter(mask) });

            input.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

                @Override
                public void afterTextChanged(Editable editable) { }
            });
        }

        return input;
    }

    /**
     * Shows one text field. On confirm, inputs holds its text and masks holds the mask, or is
     * an empty array when mask is null.
     */
    public void showInputDialog(final String title, final String message, final String confirmLabel, final String cancelLabel, final String mask, final boolean maskNumber, final boolean secret)
    {
        this.log("showInputDialog");
        // Views and dialogs must be built on the UI thread, so all work happens in this Runnable
        // and the method returns before the user answers.
        AndroidPluginBase.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reset before the dialog exists, so a true flag left by an earlier input dialog
                // does not silence this one.
                AndroidDialogPlugin.this.inputProcessed = false;
                final EditText input = AndroidDialogPlugin.this.GetInput(mask, secret);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AndroidPluginBase.getActivity());
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                alertBuilder.setView(input);
                alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                alertBuilder.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Only the first of confirm or cancel responds; setting the flag here
                        // makes a later onCancel do nothing.
                        if(!AndroidDialogPlugin.this.inputProcessed)
                        {
                            AndroidDialogPlugin.this.inputProcessed = true;
                            ArrayList<String> inputArray = new ArrayList<>();
                            // The text is read when confirm is clicked, not when the dialog was
                            // built.
                            inputArray.add(input.getText().toString());

                            ArrayList<String> masks = new ArrayList<>();
                            // A null mask sends masks as []. An empty-string mask is still sent as
                            // [""] even though GetInput applied no filter for it.
                            if (mask != null)
                            {
                                masks.add(mask);
                            }

                            AndroidDialogPlugin.this.sendResponseMessage(String.format(SUCCESS_INPUT_JSON,
                                    AndroidDialogPlugin.this.parseStrings(inputArray),
                                    AndroidDialogPlugin.this.parseStrings(masks)));
                        }
                    }
                });

                // With a null cancelLabel there is no negative button; the dialog stays
                // cancellable by back press, which reaches the onCancel listener below.
                if(cancelLabel != null)
                {
                    AndroidDialogPlugin.this.log("cancelButton != null");
                    alertBuilder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sends cancelled directly. A button click dismisses the dialog rather
                            // than cancelling it, so the onCancel listener does not also fire.
                            AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"cancelled\"}");
                        }
                    });
                }

                // Runs when the dialog is cancelled without a button, e.g. by back press or by a
                // touch outside it.
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (!AndroidDialogPlugin.this.inputProcessed)
                        {
                            AndroidDialogPlugin.this.inputProcessed = true;
                            AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"cancelled\"}");
                        }
                    }
                });

                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        });
    }

    /**
     * Builds one row per message, holding a label and a field. masks[i] and secret[i] apply to row
     * i, and a missing entry means no mask and no password input. On confirm, the inputs array
     * follows message order.
     */
    public void showMultipleInputDialog(final String title, final String[] messages, final String confirmLabel, final String cancelLabel, final String[] masks, final boolean maskDecimal, final boolean[] secret)
    {
        this.log("showMultipleInputDialog");
        AndroidPluginBase.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Null or empty messages send a failure state at once; no dialog is built and
                // inputProcessed is left as it was.
                if(messages == null || messages.length == 0)
                {
                    AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"failure\"}");
                    return;
                }

                // Reset before the dialog exists, so a true flag left by an earlier input dialog
                // does not silence this one.
                AndroidDialogPlugin.this.inputProcessed = false;
                LinearLayout mainLayout = new LinearLayout(AndroidPluginBase.getActivity());
                mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layoutLeft = new LinearLayout(AndroidPluginBase.getActivity());
                layoutLeft.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layoutMiddle = new LinearLayout(AndroidPluginBase.getActivity());
                layoutMiddle.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layoutRight = new LinearLayout(AndroidPluginBase.getActivity());
                layoutRight.setOrientation(LinearLayout.VERTICAL);
                // Zero widths with weights 0.1, 1 and 0.1 split the width by weight: the middle
                // column gets 1/1.2, about 83 percent, and each side about 8 percent, leaving
                // margins around the rows.
                mainLayout.addView(layoutLeft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f));
                mainLayout.addView(layoutMiddle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                mainLayout.addView(layoutRight, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f));

                // Final so the confirm listener can read it later; its order matches messages,
                // which sets the order of the inputs array.
                final ArrayList<EditText> inputViews = new ArrayList<>();
                for(int i = 0; i != messages.length; ++i)
                {
                    final String message = messages[i];

                    // Defaults to "", which GetInput treats as no mask; e.g. three messages with
                    // one mask filter only the first field.
                    String mask = "";
                    if(masks != null && i < masks.length)
                    {
                        mask = masks[i];
                    }

                    // Defaults to plain text when secret is null or shorter than messages.
                    boolean secretInput = false;
                    if(secret != null && i < secret.length)
                    {
                        secretInput = secret[i];
                    }

                    TextView messageView = new TextView(AndroidPluginBase.getActivity());
                    messageView.setText(message);
                    final EditText inputView = AndroidDialogPlugin.this.GetInput(mask, secretInput);
                    inputView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if(secretInput)
                    {
                        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    LinearLayout rowLayout = new LinearLayout(AndroidPluginBase.getActivity());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.addView(messageView);
                    rowLayout.addView(inputView);
                    inputViews.add(inputView);
                    layoutMiddle.addView(rowLayout);
                }

                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AndroidPluginBase.getActivity());
                alertBuilder.setTitle(title);
                alertBuilder.setView(mainLayout);
                alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                // Runs on back press or an outside touch; the flag keeps it from answering after
                // confirm already did.
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (!AndroidDialogPlugin.this.inputProcessed)
                        {
                            AndroidDialogPlugin.this.inputProcessed = true;
                            AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"cancelled\"}");
                        }
                    }
                });

                alertBuilder.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Only the first of confirm or cancel responds; setting the flag here
                        // makes a later onCancel do nothing.
                        if(!AndroidDialogPlugin.this.inputProcessed)
                        {
                            AndroidDialogPlugin.this.inputProcessed = true;
                            ArrayList<String> inputArray = new ArrayList<>();
                            for(EditText inputView: inputViews)
                            {
                                inputArray.add(inputView.getText().toString());
                            }

                            ArrayList<String> maskArray = new ArrayList<>();
                            // masks is sent exactly as passed, so its length may differ from
                            // inputs; null sends an empty array.
                            if (masks != null)
                            {
                                maskArray.addAll(Arrays.asList(masks));
                            }

                            AndroidDialogPlugin.this.sendResponseMessage(String.format(SUCCESS_INPUT_JSON,
                                    AndroidDialogPlugin.this.parseStrings(inputArray),
                                    AndroidDialogPlugin.this.parseStrings(maskArray)));
                        }
                    }
                });

                // With a null cancelLabel there is no negative button, but the dialog can still be
                // cancelled through onCancel.
                if(cancelLabel != null)
                {
                    AndroidDialogPlugin.this.log("cancelButton != null");
                    alertBuilder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sends cancelled directly; a button click dismisses the dialog rather
                            // than cancelling it, so onCancel does not also fire.
                            AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"cancelled\"}");
                        }
                    });
                }

                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        });
    }

    /**
     * Shows a message with one custom Button per label, placed inside a LinearLayout set as the
     * dialog's view, so any number of labels can be offered. On a click it sends one boolean per
     * label, true only for the clicked one.
     */
    public void showAlertDialog(final String title, final String message, final String[] buttons)
    {
        AndroidPluginBase.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Zero labels send a failure state at once without building a dialog.
                if(buttons.length == 0)
                {
                    AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"failure\"}");
                    return;
                }

                // Reset before the dialog exists, so a true flag left by an earlier alert does not
                // silence this one.
                AndroidDialogPlugin.this.outputProcessed = false;
                LinearLayout layout = new LinearLayout(AndroidPluginBase.getActivity());
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AndroidPluginBase.getActivity());
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                // Cancellable, so back press or an outside touch reaches onCancel and is reported
                // as cancelled, once.
                alertBuilder.setCancelable(true);
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (!AndroidDialogPlugin.this.outputProcessed)
                        {
                            AndroidDialogPlugin.this.outputProcessed = true;
                            AndroidDialogPlugin.this.sendResponseMessage("{\"state\":\"cancelled\"}");
                        }
                    }
                });

                // If less than 4 buttons we pack them horizontally, else we pack them vertically
                if(buttons.length < 4)
                {
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                }
                else
                {
                    layout.setOrientation(LinearLayout.VERTICAL);
                }

                alertBuilder.setView(layout);

                // Created before the buttons so each click listener can capture it and dismiss it;
                // buttons placed in a custom view do not close the dialog by themselves.
                final AlertDialog alert = alertBuilder.create();

                final ArrayList<Button> buttonViews = new ArrayList<>();
                for(int i = 0; i != buttons.length; ++i)
                {
                    final Button button = new Button(AndroidPluginBase.getActivity());
                    buttonViews.add(button);
                    // The index is stored as a tag, but the click handler below finds the chosen
                    // button by comparing Button references, not by this tag.
                    button.setTag(i);
                    button.setText(buttons[i]);
                    // Shrinks the label to 80 percent of its default pixel size, e.g. 40 px
                    // becomes 32 px.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * 0.8f);

                    // On API 21 and above the button loses its background and gets a colored text,
                    // giving a flat look.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        button.setBackgroundResource(0);
                        button.setTextColor(Color.rgb(0, 150, 136));
                    }

                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Only the first click or cancel responds; later clicks do nothing
                            // until the next showAlertDialog resets the flag.
                            if(!AndroidDialogPlugin.this.outputProcessed)
                            {
                                AndroidDialogPlugin.this.outputProcessed = true;
                                ArrayList<Boolean> outputArray = new ArrayList<>();

                                // Marks only the clicked button as true, e.g. labels Yes, No and
                                // Later with No clicked give [false,true,false].
                                for(Button currentButton: buttonViews)
                                {
                                    outputArray.add(currentButton == button);
                                }

                                AndroidDialogPlugin.this.sendResponseMessage(String.format(AndroidDialogPlugin.this.SUCCESS_ALERT_JSON,
                                        AndroidDialogPlugin.this.parseBoolean(outputArray)));
                                // Dismissing does not fire onCancel, and the flag is already true,
                                // so no cancelled message follows the answer.
                                alert.dismiss();
                            }
                        }
                    });

                    // If less than 4 buttons we pack them horizontally, else we pack them vertically
                    if(buttons.length < 4)
                    {
                        // Each button's weight is 1 divided by the label count, e.g. three labels
                        // give about 0.333 each.
                        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f / buttons.length));
                    }
                    else
                    {
                        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f / buttons.length));
                    }

                    layout.addView(button);
                }

                // Shown only after every button has been added to the layout.
                alert.show();
            }
        });
    }

    /**
     * Forwards the message to ArmoryLogger.info under TAG.
     */
    private void log(String message)
    {
        ArmoryLogger.info(TAG, message);
    }
}
