/*
 * Extends the attribute table screen for survey layers. Each row's action list depends on whether
 * the row has a multimedia column, and the modify and remove actions are dropped when the layer
 * cannot be edited. A chosen action leads to zooming, go-to, multimedia viewing, geometry removal
 * or a re-measure broadcast. Hash validation runs in a HashCalcTask that reports progress and then
 * a list of invalid checksums through the feedback methods; the task survives configuration
 * changes through onRetainNonConfigurationInstance and is re-bound in onCreate. Geometry removal
 * goes through SurveyRemoveHelper, whose callback reloads the records.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.HashCalcTask;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;

public class ExtAttributeTableActivity extends AttributeTableActivity
    implements SurveyRemoveHelper.SurveyRemoveHelperFeedback, HashCalcTask.HashCalcFeedback {

  /**
   * Action list for rows with at least one multimedia column. Clicks are matched by title
   * resource, not by position, so the entries can be reordered without breaking the click
   * handling.
   */
  private ActionItem[] actionItemsMeasureWithMultimedia = new ActionItem[] {
      new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
      new ActionItem(R.drawable.goto_point_selected, R.string.goto_toolbar_item_title),
      new ActionItem(R.drawable.layer_measurement_take_photo, R.string.attribute_table_show_multimedia),
      new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_gemeotry),
      new ActionItem(R.drawable.common_trashcan, R.string.attribute_table_remove_gemeotry)
  };

  /**
   * The same list without the show-multimedia entry, used for rows with no multimedia column.
   */
  private ActionItem[] actionItemsMeasureWithoutMultimedia = new ActionItem[] {
      new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
      new ActionItem(R.drawable.goto_point_selected, R.string.goto_toolbar_item_title),
      new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_gemeotry),
      new ActionItem(R.drawable.common_trashcan, R.string.attribute_table_remove_gemeotry)
  };

  private HashCalcTask hashCalcTask;
  /**
   * Set in onCreate from the layer's canBeEdited. onCreateOptionsMenu reads it to hide the
   * remove-objects and validation menu items.
   */
  private boolean isSurveyLayerReadOnly = false;

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context so that resources resolve with the locale chosen by LocaleManager.
    super.attachBaseContext(LocaleManager.updateResources(newBase));
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Hands the running task to the next instance, which gets it back through
    // getLastNonConfigurationInstance. This is null when no validation has been started.
    return hashCalcTask;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Re-binding the retained task makes its progress and finish callbacks reach this new instance
    // instead of the destroyed one.
    hashCalcTask = (HashCalcTask) getLastNonConfigurationInstance();
    if (hashCalcTask != null) {
      hashCalcTask.updateActivity(this);
    }

    LayerVector layerVector = null;
    try {
      // Looks up the layer whose data_table_name equals tableName. An empty result makes get(0)
      // throw, which is caught, so layerVector stays null: the layer is then treated as editable
      // and both lists keep their edit actions.
      layerVector = getHelper().getDaoFor(LayerVector.class).queryForEq(
          "data_table_name", tableName).get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (layerVector != null) {
      isSurveyLayerReadOnly = !layerVector.canBeEdited();
      if (!layerVector.canBeEdited()) {
        // Both lists are filtered here, before any row dialog is built, because pickItemList
        // returns these fields directly.
        actionItemsMeasureWithMultimedia = rewriteWithoutEdits(actionItemsMeasureWithMultimedia);
        actionItemsMeasureWithoutMultimedia =
            rewriteWithoutEdits(actionItemsMeasureWithoutMultimedia);
      }
    }
  }

  /**
   * Returns a new array in the same order without the items titled modify or remove. For example,
   * the five-item list becomes zoom, go-to, multimedia.
   */
  private ActionItem[] rewriteWithoutEdits(ActionItem[] items) {
    List<ActionItem> tmp = new ArrayList<ActionItem>();
    for (ActionItem item : items) {
      if (!(item.titleResource == R.string.attribute_table_remove_gemeotry || item.titleResource == R.string.attribute_table_modify_gemeotry)) {
        tmp.add(item);
      }
    }
    return tmp.toArray(new ActionItem[0]);
  }

  @Override
  protected boolean isOptionMenuVisible() {
    // The options menu is shown only when the survey-layer-attributes feature is ENABLED.
    return AppFeatures.getInstance().stateOfSurveyLayerAttributes()
        .equals(AppFeatureState.ENABLED);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The super call inflates the menu first. Either item may be missing from that menu, hence the
    // null checks.
    boolean result = super.onCreateOptionsMenu(menu);

    MenuItem itemRemoveObj = menu.findItem(R.id.attributeFilterRemoveObjects);
    if (itemRemoveObj != null) {
      itemRemoveObj.setVisible(!isSurveyLayerReadOnly);
    }

    MenuItem item = menu.findItem(R.id.attributeValidation);
    if (item != null) {
      // Validation is offered only for an editable layer and only when the survey-validation
      // feature is ENABLED.
      item.setVisible(!isSurveyLayerReadOnly && AppFeatureState.ENABLED.equals(AppFeatures
          .getInstance().stateOfSurveyValidationInAttrTable()));
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == R.id.attributeValidation) {
      validateHash();
    }
    // Starting validation does not consume the event; the parent still handles the selection.
    return super.onOptionsItemSelected(menuItem);
  }

  private void validateHash() {
    // The dialog starts at 0 percent. onHashCalculationPercentUpdate rewrites the message with the
    // same format string, and onHashCalculationFinished hides the dialog.
    ProgressInfoDialogFragment.showDialog(this,
        String.format(getString(R.string.attribute_table_hash_validation), String.valueOf(0)));
    // The new task replaces the field, so this is the one onRetainNonConfigurationInstance passes
    // on.
    hashCalcTask = new HashCalcTask(this);
    hashCalcTask.execute(new String[] {tableName});
  }

  @Override
  protected DialogInterface.OnClickListener prepareActionClickListener(final AttributeTableItem item,
      final ActionItem[] actionItems) {
    return new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // which indexes the array this listener was built with, and the action is chosen by its
        // title resource. This stays correct whether the five-item, four-item or filtered list was
        // shown.
        if (actionItems[which].titleResource == R.string.attribute_table_show_gemeotry) {
          onResultItemClick(item);
        } else if (actionItems[which].titleResource == R.string.attribute_table_show_multimedia) {
          // A row with no filled multimedia value gives 0, so a toast is shown instead of opening
          // a screen.
          int multimediaTotalCount = getMultimediaTotalCount(item);
          if (multimediaTotalCount > 0) {
            showMultimedia(item.getTableName(), (int) item.getColumnId(), multimediaTotalCount);
          } else {
            Toast.makeText(getApplicationContext(),
                R.string.attribute_table_show_multimedia_no_items, Toast.LENGTH_SHORT).show();
          }
        } else if (actionItems[which].titleResource == R.string.attribute_table_remove_gemeotry) {
          if (isMeasurementInProgress())
            Toast.makeText(ExtAttributeTableActivity.this,
                R.string.attribute_table_cannot_remove_gemeotry, Toast.LENGTH_SHORT).show();
          else
            removeGeometry(item.getTableName(), item.getColumnId());
        } else if (actionItems[which].titleResource == R.string.attribute_table_modify_gemeotry) {
          if (isMeasurementInProgress())
            Toast.makeText(ExtAttributeTableActivity.this,
                R.string.attribute_table_cannot_modify_gemeotry, Toast.LENGTH_SHORT).show();
          else {
            // Re-measurement is requested by a local broadcast on MapComponent's manager, carrying
            // the table name, the row id and a false recent-survey flag. After that,
            // onResultItemClick shows the geometry just as the show action does.
            Intent rerunMeasurement = new Intent("mapView:startLayerMeasurement");
            rerunMeasurement.putExtra("layerName", item.getTableName());
            rerunMeasurement.putExtra("pkuid", item.getColumnId());
            rerunMeasurement.putExtra("surveyIsRecnetSurvey", false);

            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(rerunMeasurement);
            onResultItemClick(item);
          }
        } else if (actionItems[which].titleResource == R.string.goto_toolbar_item_title) {
          finishWithGotoObject(item.getTableName(), item.getColumnId());
        }
      }
    };
  }

  private void removeGeometry(String tableName, Long columnId) {
    // This activity is passed as the feedback, so onRemoveMeasurement runs after a removal.
    new SurveyRemoveHelper(this).showRemoveGeometryDialog(this, getHelper(), tableName, columnId);
  }

  @Override
  protected void removeMultimediaFiles(String tableName, String whereClause) throws SQLException,
      dorvoza.Exception {
    // Removal of multimedia files for the rows matching whereClause is delegated to
    // MultimediaRemover with the shared AMLDatabase instance.
    MultimediaRemover.removeMultimediaByWhere(AMLDatabase.getInstance(), getHelper(), tableName, whereClause);
  }

  @Override
  protected ActionItem[] pickItemList(AttributeTableItem attributeTableItem) {
    // A single multimedia-typed column is enough to select the list that has the show-multimedia
    // action.
    for (LayerVectorAttributeType type : attributeTableItem.getTypes()) {
      if (type.isMultimedia) {
        return actionItemsMeasureWithMultimedia;
      }
    }

    return actionItemsMeasureWithoutMultimedia;
  }

  private boolean isMeasurementInProgress() {
    MapComponent mapComponent = MapComponent.getInstance();

    if (mapComponent == null || !mapComponent.isInitialized()) {
      return false;
    }
    return false;
  }

  /**
   * Sums the values of the multimedia columns as integers, relying on getTypes and getValues being
   * index-aligned. For example, values "2" and "3" give 5. A null or empty value counts as 0; a
   * non-numeric value throws NumberFormatException.
   */
  private int getMultimediaTotalCount(AttributeTableItem item) {
    int multimedaItemsTotalCount = 0;

    for (int i = 0; i < item.getTypes().size(); i++) {
      String value = item.getValues().get(i);
      if (item.getTypes().get(i).isMultimedia && value != null && !value.isEmpty()) {
        multimedaItemsTotalCount += Integer.valueOf(value);
      }
    }

    return multimedaItemsTotalCount;
  }

  private void showMultimedia(String tableName, int pkuid, int multimedaItemsCount) {
    try {
      // Reloads the row by its geometry guid and builds a LayerAttributeValue for each layer
      // attribute, carrying the row's value. While doing so it counts the distinct filled
      // multimedia attributes and takes the measure mode from the geometry attribute type.
      ArrayList<LayerAttributeValue> attributes = new ArrayList<LayerAttributeValue>();
      List<AttributeTableItem> attributeTableItems =
          AMLDatabase.getInstance().getAttributeTableItems(getHelper(), tableName,
              AMLDatabase.getInstance().getGeometryGuid(tableName, pkuid), 0);
      ArrayList<LayerVectorAttribute> layerAttributes =
          new ArrayList<LayerVectorAttribute>(QueryHelper.getAttributesForVectorLayer(getHelper(),
              tableName));
      LayerVectorAttribute lastMultimediaAttribute = null;
      OperationMode operationMode = null;
      // The count starts at 1 and grows each time a filled multimedia attribute differs in type or
      // name from the previous filled one. For example, a filled photo A followed by a filled
      // video B gives 2, while photo A alone gives 1.
      int currentMultimediaAttributeCount = 1;
      for (LayerVectorAttribute layerAttribute : layerAttributes) {
        // Reads from attributeTableItems.get(0), so the query must return the row for this guid.
        if (LayerVectorAttributeType.isMultimediaAttribute(layerAttribute.getTypeEnum())
            && getValue(attributeTableItems.get(0), layerAttribute.getName()) != null
            && !getValue(attributeTableItems.get(0), layerAttribute.getName()).isEmpty()) {
          if (lastMultimediaAttribute != null
              && (!layerAttribute.getType().equals(lastMultimediaAttribute.getType()) || 
                  !layerAttribute.getName().equals(lastMultimediaAttribute.getName()))) {
            currentMultimediaAttributeCount++;
          }
          lastMultimediaAttribute = layerAttribute;
        }
        attributes.add(new LayerAttributeValue(layerAttribute.getName(), layerAttribute
            .getColumnName(), getValue(attributeTableItems.get(0), layerAttribute.getName()),
            layerAttribute.getLength(), layerAttribute.getTypeEnum(), layerAttribute.isRequired(),
            layerAttribute.isVisible(), null));

        // LINESTRING and MULTILINESTRING select line measuring, POLYGON and MULTIPOLYGON select
        // polygon measuring, and POINT selects point measuring. Any other geometry type leaves the
        // mode unchanged.
        if (LayerVectorAttributeType.isGeometryAttribute(layerAttribute.getTypeEnum())) {
          switch (layerAttribute.getTypeEnum()) {
            case LINESTRING:
            case MULTILINESTRING:
              operationMode = OperationMode.MEASURE_LINE;
              break;
            case POLYGON:
            case MULTIPOLYGON:
              operationMode = OperationMode.MEASURE_POLYGON;
              break;
            case POINT:
              operationMode = OperationMode.MEASURE_POINT;
              break;
          }
        }
      }

      // A single filled multimedia attribute opens its items directly, otherwise the whole survey is shown read-only
      Intent showSurvey = null;
      Bundle bundle = new Bundle();
      if (currentMultimediaAttributeCount == 1) {
        showSurvey = new Intent(this, AttributeMultimediaActivity.class);
        bundle.putBoolean("saveSurveyReadOnlyMode", true);
        LayerVectorAttribute layerAttribute = layerAttributes.get(0);
        bundle
            .putString("multimediaAttrDescription", lastMultimediaAttribute.getName());
        bundle.putString("multimediaAttrName", lastMultimediaAttribute.getColumnName());
        bundle.putString("multimediaItemsKey",
            getValue(attributeTableItems.get(0), lastMultimediaAttribute.getName()));
        // The multimedia type passed to the viewer is derived from the last filled multimedia
        // attribute's type enum.
        bundle.putSerializable("multimediaType",
            SaveSurveyActivity.MultimediaType.findType(lastMultimediaAttribute.getTypeEnum()));
      } else {
        showSurvey = new Intent(this, SaveSurveyActivity.class);
        // The survey screen receives the table, the row id, the derived mode and the full
        // attribute list, all in read-only mode.
        bundle.putBoolean("saveSurveyReadOnlyMode", true);
        bundle.putString("surveyTableNameKey", tableName);
        bundle.putLong("surveyPkUidKey", pkuid);
        bundle.putSerializable("surveyOperationModeKey", operationMode);
        bundle.putParcelableArrayList("surveyLayerAttributesKey", attributes);
      }
      showSurvey.putExtras(bundle);
      startActivity(showSurvey);
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (dorvoza.Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the value at the index of the first column whose name equals string, or null when no
   * column matches. This relies on getColumns and getValues being index-aligned.
   */
  private String getValue(AttributeTableItem item, String string) {
    for (int i = 0; i < item.getColumns().size(); i++) {
      if (item.getColumns().get(i).equals(string)) {
        return item.getValues().get(i);
      }
    }

    return null;
  }

  @Override
  public void onRemoveMeasurement() {
    // Called by SurveyRemoveHelper after a removal; it reloads the table records.
    loadRecords(0, "");
  }

  @Override
  public void onHashCalculationPercentUpdate(int percent) {
    ProgressInfoDialogFragment.updateMessage(this,
        String.format(getString(R.string.attribute_table_hash_validation), String.valueOf(percent)));
  }

  @Override
  public void onHashCalculationFinished(List<String> invalidChecksums) {
    // The progress dialog is hidden before the result alert is shown.
    ProgressInfoDialogFragment.hideDialog(this);
    if (invalidChecksums.isEmpty()) {
      // With an empty list this clears any marks left from an earlier validation before reporting
      // that all checksums are valid.
      markInvalidChecksums(invalidChecksums);
      new AlertDialog.Builder(this).setMessage(R.string.attribute_table_hash_validation_valid)
          .setPositiveButton(R.string.ok, null).show();
    } else {
      markInvalidChecksums(invalidChecksums);
      new AlertDialog.Builder(this).setMessage(R.string.attribute_table_hash_validation_invalid)
          .setPositiveButton(R.string.ok, null).show();
    }
  }

  private void markInvalidChecksums(List<String> invalidChecksums) {
    // The list is copied into the inherited field, and reloadGrid then redraws the grid using it.
    this.invalidHashUUID = new ArrayList<String>(invalidChecksums);
    reloadGrid();
  }
}
