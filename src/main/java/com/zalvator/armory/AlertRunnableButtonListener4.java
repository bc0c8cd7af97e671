/*
 * Answers an alert with a fixed choice whatever button was pressed, since whichButton is ignored.
 * It builds one boolean per label, true only at index 2, and sends the list inside the plugin's
 * SUCCESS_ALERT_JSON. For example, four labels give [false,false,true,false]; two or fewer labels
 * give all false.
 */
package com.zalvator.armory;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Dialog listener that reports the button at index 2 as the chosen one.
 */
class AlertRunnableButtonListener4 implements DialogInterface.OnClickListener {
    final AndroidDialogPlugin plugin;
    final String[] buttons;

    AlertRunnableButtonListener4(AndroidDialogPlugin plugin, String[] buttons) {
        this.plugin = plugin;
        this.buttons = buttons;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        ArrayList<Boolean> outputArray = new ArrayList<>();

        for(int i = 0; i != buttons.length; ++i)
        {
            outputArray.add(i == 2);
        }

        plugin.sendResponseMessage(String.format(plugin.SUCCESS_ALERT_JSON,
                plugin.parseBoolean(outputArray)));
    }
}
