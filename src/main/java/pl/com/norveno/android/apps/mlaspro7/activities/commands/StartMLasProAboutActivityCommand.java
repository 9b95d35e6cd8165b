/*
 * Lets library code that asks a StartAppAboutActivityCommandFactory for an about command open this
 * app's MLasProAboutActivity instead. The static FACTORY builds a command from the first Context
 * passed in, and executeCommand starts the activity from that stored context.
 */
package pl.com.norveno.android.apps.mlaspro7.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.apps.mlaspro7.activities.MLasProAboutActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;

public class StartMLasProAboutActivityCommand extends StartAppAboutActivityCommand {
    public static final StartAppAboutActivityCommandFactory FACTORY = new Factory();

    private static class Factory implements StartAppAboutActivityCommandFactory {

        @Override
        public StartAppAboutActivityCommand createCommand(Context... contexts) {
            // Only contexts[0] is used and any further contexts are ignored; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            return new StartMLasProAboutActivityCommand(contexts[0]);
        }
    }
    
    public StartMLasProAboutActivityCommand(Context context) {
        super(context);
    }

    @Override
    public void executeCommand() {
        final Intent intent = new Intent(context, MLasProAboutActivity.class);
        context.startActivity(intent);
    }
}
