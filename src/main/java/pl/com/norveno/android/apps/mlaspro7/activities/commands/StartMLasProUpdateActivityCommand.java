/*
 * Lets library code that asks a StartUpdateActivityCommandFactory for an update command open this
 * app's UpdateActivity. FACTORY wraps the first Context given, and executeCommand starts the
 * activity from the context kept by the base class.
 */
package pl.com.norveno.android.apps.mlaspro7.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.apps.mlaspro7.activities.UpdateActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;

public class StartMLasProUpdateActivityCommand extends StartUpdateActivityCommand {

    public static final StartUpdateActivityCommandFactory FACTORY = new Factory();

    private static class Factory implements StartUpdateActivityCommandFactory {

        @Override
        public StartUpdateActivityCommand createCommand(Context... contexts) {
            // Only contexts[0] is read, so an empty array throws ArrayIndexOutOfBoundsException.
            return new StartMLasProUpdateActivityCommand(contexts[0]);
        }
    }

    public StartMLasProUpdateActivityCommand(Context context) {
        super(context);
    }

    @Override
    public void executeCommand() {
        final Intent intent = new Intent(context, UpdateActivity.class);
        context.startActivity(intent);
    }
}
