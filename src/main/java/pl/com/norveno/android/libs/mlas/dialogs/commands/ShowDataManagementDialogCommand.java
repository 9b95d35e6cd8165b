package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;

public class ShowDataManagementDialogCommand implements Command {
    public static final ShowDataManagementDialogCommandFactory FACTORY = new ShowDataManagementDialogCommandFactory() {
        @Override
        public ShowDataManagementDialogCommand createCommand(Object... args) {
            // Arguments are positional: Activity, file name, Boolean. A null third argument throws
            // when it is unboxed to the boolean parameter.
            return new ShowDataManagementDialogCommand((Activity) args[0],
                                                       (String) args[1],
                                                       (Boolean) args[2]);
        }
    };
    protected final boolean isUpdate;
    
    protected final Context activityContext;
    protected final FragmentManager fragmentManager;
    protected final String projectUri;




    /**
     *Creates new instance of {@link ShowDataManagementDialogCommand}.
     *@param activity Activity context
     *@param selectedFileName file passed to the import screen
     *@param isUpdate whether the import screen is opened for an update only
     */
    public ShowDataManagementDialogCommand(Activity activity, String selectedFileName, boolean isUpdate) {

        this.activityContext = activity;
        // The fragment manager is read from the activity at construction, so a null activity fails
        // here rather than on execute.
        this.fragmentManager = activity.getFragmentManager();
        this.projectUri = selectedFileName;
        this.isUpdate = isUpdate;
    }


    @Override
    public void executeCommand() {
        showImportDataDialog();
    }
    
    
    private void showImportDataDialog()
    {
        // The result comes back to the activity's onActivityResult under IMPORT_DATA_TASK_CODE. The
        // receiving screen reads the extras by their key names.
        Intent intent = new Intent(activityContext, ImportDataActivity.class);
        intent.putExtra("onlyUpdate", isUpdate); 
        intent.putExtra("selectedFile", projectUri);
        ((Activity)activityContext).startActivityForResult(intent, DataDialog.IMPORT_DATA_TASK_CODE);
        
    }
   
}
