package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

/**
 * Opens the application update screen of an edition. The base edition has no update screen, so
 * each edition that offers updates supplies executeCommand and registers its factory.
 */
public abstract class StartUpdateActivityCommand implements Command {

    protected final Context context;

    public StartUpdateActivityCommand(Context context) {
        this.context = context;
    }
}
