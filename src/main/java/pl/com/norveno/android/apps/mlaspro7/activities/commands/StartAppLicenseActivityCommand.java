/*
 * Wraps the launch of AppLicenseActivity as a Command: the Context kept at construction is used on
 * each executeCommand call to start that activity.
 */
package pl.com.norveno.android.apps.mlaspro7.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.commons.commands.Command;

public class StartAppLicenseActivityCommand implements Command {
    private final Context context;

    public StartAppLicenseActivityCommand(final Context context) {
        this.context = context;
    }

    @Override
    public void executeCommand() {
        final Intent intent = new Intent(context, AppLicenseActivity.class);
        context.startActivity(intent);
    }
}
