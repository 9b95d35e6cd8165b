/*
 * Command that starts AppAboutActivity from the context it was built with; FACTORY is the default
 * way to create one.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

/**
 * Opens the about screen. Editions with their own about screen override executeCommand and
 * register their factory for StartAppAboutActivityCommandFactory.
 */
public class StartAppAboutActivityCommand implements Command {

    /**
     * Only contexts[0] is used, so calling this with no context throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final StartAppAboutActivityCommandFactory FACTORY = new StartAppAboutActivityCommandFactory() {
        @Override
        public StartAppAboutActivityCommand createCommand(Context... contexts) {
            return new StartAppAboutActivityCommand(contexts[0]);
        }
    };

    protected final Context context;

    public StartAppAboutActivityCommand(Context context) {
        this.context = context;
    }

    @Override
    public void executeCommand() {
        context.startActivity(new Intent(context, AppAboutActivity.class));
    }
}
