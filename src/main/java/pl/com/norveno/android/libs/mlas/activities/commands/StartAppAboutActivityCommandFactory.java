package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

/**
 * Creates the command that opens the about screen; the first context is the one it starts from.
 */
public interface StartAppAboutActivityCommandFactory {

    StartAppAboutActivityCommand createCommand(Context... contexts);
}
