/*
 * Lists a Dropbox folder's entries for picking. Folders are always shown, and files are shown only
 * when listFiles is set and they pass the extension filter. addAll runs filterFilesByExtension,
 * which groups files by base name so a shapefile's side files are judged together. It then sorts
 * with FileTypeComparator and hands the list to ArrayAdapter. getView binds each row through a
 * cached ViewHolder, picking an icon by extension and showing size and client-modified time for
 * files only.
 */
package pl.com.norveno.android.libs.mlas.dropbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;

public class DropboxFilePickerAdapter extends ArrayAdapter<Metadata> {
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
    /**
     * Pattern for the row date in getView: two-digit day, month, four-digit year, two spaces, then
     * 24-hour hours and minutes.
     */
    private static final String DATE_FORMAT2 = "dd.MM.yyyy  HH:mm";

    private static final int RESOURCE_ID = R.layout.list_item_file_picker;

    private static final int DEFAULT_FILE_ICON = R.drawable.file_icon_default;
    private static final int FOLDER_ICON = R.drawable.file_icon_folder;
    /**
     * Keys are lower-case extensions without the dot; getFileIcon lowercases before lookup, so
     * "ROADS.SHP" also gets the shp icon.
     */
    private static final Map<String, Integer> FILE_ICON_MAP;

    static {
        FILE_ICON_MAP = new HashMap<>(6);
        FILE_ICON_MAP.put("zip", R.drawable.file_icon_zip);
        FILE_ICON_MAP.put("shp", R.drawable.file_icon_shp);
        FILE_ICON_MAP.put("tif", R.drawable.file_icon_tif);
        FILE_ICON_MAP.put("tiff", R.drawable.file_icon_tif);
        FILE_ICON_MAP.put("mlas", R.drawable.file_icon_mlas);
        FILE_ICON_MAP.put("dxf", R.drawable.file_icon_dxf);
        FILE_ICON_MAP.put("gpkg", R.drawable.file_icon_default);
    }

    private final DateFormat dateFormat;
    private final List<String> extensions;

    private final LayoutInflater inflater;

    /**
     * When false, filterFilesByExtension drops every file and only folders reach the list.
     */
    private final boolean listFiles;

    public DropboxFilePickerAdapter(Context context,
                                    String[] extensionFilter, boolean listFiles) {
        super(context, RESOURCE_ID);

        this.listFiles = listFiles;
        inflater = LayoutInflater.from(context);
        // A null filter becomes an empty list, which with listFiles set means every file is kept.
        this.extensions = extensionFilter == null ? new ArrayList<>() :
                Arrays.asList(extensionFilter);
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    }

    /**
     * The collection must be a List, since it is cast to one. Filtering and sorting happen only
     * here, so items added through other ArrayAdapter methods skip both.
     */
    @Override
    public void addAll(Collection<? extends Metadata> files) {
        List<Metadata> filteredFromExtensionsFiles =
                filterFilesByExtension((List<Metadata>) files);
        Collections.sort(filteredFromExtensionsFiles, new FileTypeComparator());

        super.addAll(filteredFromExtensionsFiles);
    }

    /**
     * Returns folders plus passing files in no set order, and addAll sorts afterwards. Only filter
     * entries zip, tmap, dxf, gpkg, tif and shp select files; any other entry adds nothing. An
     * extension listed twice in the filter adds its files twice.
     */
    private List<Metadata> filterFilesByExtension(List<Metadata> files) {

        // Base name, the name without its last extension, maps to all files sharing it; roads.shp,
        // roads.dbf and roads.shx all land under "roads".
        Map<String, ArrayList<Metadata>> multiMap = new HashMap<>();

        List<Metadata> filteredFiles = new ArrayList<>(files.size());
        for (Metadata metadata : files) {
            if (metadata instanceof FolderMetadata) {
                filteredFiles.add(metadata);
            } else {
                // With an empty filter and listFiles set, every file passes as is and multiMap
                // stays empty, so the loop below adds nothing.
                if (extensions.isEmpty() && listFiles) {
                    filteredFiles.add(metadata);
                } else {
                    // With listFiles off, files are never grouped, so no file is added at all.
                    if (listFiles) {
                        ArrayList<Metadata> tmpMetadata = new ArrayList<>();
                        if (!multiMap.containsKey(FilenameUtils.removeExtension(metadata.getName()))) {
                            tmpMetadata.add(metadata);
                            multiMap.put(FilenameUtils.removeExtension(metadata.getName()),
                                    tmpMetadata);
                        } else {
                            ArrayList<Metadata> arrayList = multiMap.
                                    get(FilenameUtils.removeExtension(metadata.getName()));
                            arrayList.add(metadata);
                            multiMap.put(FilenameUtils.removeExtension(metadata.getName()),
                                    arrayList);
                        }
                    }
                }
            }
        }
        // Each group is checked against every filter entry, and comparisons ignore case, so a
        // filter entry "ZIP" matches "a.Zip".
        for (Map.Entry<String, ArrayList<Metadata>> entry : multiMap.entrySet()) {
            ArrayList<Metadata> value = entry.getValue();
            for (String goodExtension : extensions) {
                if (goodExtension.equalsIgnoreCase("zip")) {
                    for (Metadata string : value) {
                        if (FilenameUtils.getExtension(string.getName()).equalsIgnoreCase("zip")) {
                            filteredFiles.add(string);
                        }
                    }
                }

                if (goodExtension.equalsIgnoreCase("tmap")) {
                    for (Metadata string : value) {
                        if (FilenameUtils.getExtension(string.getName()).equalsIgnoreCase("tmap")) {
                            filteredFiles.add(string);
                        }
                    }
                }

                if (goodExtension.equalsIgnoreCase("dxf")) {
                    for (Metadata string : value) {
                        if (FilenameUtils.getExtension(string.getName()).equalsIgnoreCase("dxf")) {
                            filteredFiles.add(string);
                        }
                    }
                }

                if (goodExtension.equalsIgnoreCase("gpkg")) {
                    for (Metadata string : value) {
                        if (FilenameUtils.getExtension(string.getName()).equalsIgnoreCase("gpkg")) {
                            filteredFiles.add(string);
                        }
                    }
                }

                // A tif entry also accepts .tiff files.
                if (goodExtension.equalsIgnoreCase("tif")) {
                    for (Metadata string : value) {
                        if (FilenameUtils.getExtension(string.getName()).equalsIgnoreCase("tif")) {
                            filteredFiles.add(string);
                        }
                        if (FilenameUtils.getExtension(string.getName()).equalsIgnoreCase("tiff")) {
                            filteredFiles.add(string);
                        }
                    }
                }

                // Gathers the group's shp, shx, dbf and prj files into pattern and remembers the
                // last .shp seen; only that .shp is listed, never its side files.
                if (goodExtension.equalsIgnoreCase("shp")) {
                    Metadata shpLast = null;
                    boolean isPrj = false;
                    ArrayList<Metadata> pattern = new ArrayList<>();
                    for (Metadata metadata : value) {
                        if (FilenameUtils.getExtension(metadata.getName()).equalsIgnoreCase("shx")) {
                            pattern.add(metadata);
                        } else if (FilenameUtils.getExtension(metadata.getName()).equalsIgnoreCase("dbf")) {
                            pattern.add(metadata);
                        } else if (FilenameUtils.getExtension(metadata.getName()).equalsIgnoreCase("shp")) {
                            pattern.add(metadata);
                            shpLast = metadata;
                        } else {
                            if (FilenameUtils.getExtension(metadata.getName()).equalsIgnoreCase("prj")) {
                                pattern.add(metadata);
                                isPrj = true;
                            }
                        }
                    }
                    // Three or more parts are needed, and a .prj counts toward the size, so with
                    // one present it takes more than three. Example: roads.shp, roads.shx and
                    // roads.dbf make 3 with no prj, so roads.shp is added. roads.shp, roads.shx
                    // and roads.prj make 3 with a prj, so nothing is added. Adding roads.dbf makes
                    // 4, and roads.shp is added.
                    if (pattern.size() >= 3) {
                        if (!isPrj) {
                            filteredFiles.add(shpLast);
                        } else {
                            if (pattern.size() > 3) {
                                filteredFiles.add(shpLast);
                            }
                        }
                    }
                }
            }
        }
        return filteredFiles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means a fresh row, so it is inflated and its child views are cached
        // in a ViewHolder on its tag. Recycled rows reuse that holder instead of searching the
        // views again.
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
            holder = new ViewHolder();
            holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
            holder.itemSize = (TextView) convertView.findViewById(R.id.item_size);
            holder.itemDate = (TextView) convertView.findViewById(R.id.item_date);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
            holder.fileAttrs = convertView.findViewById(R.id.item_file_attrs);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Metadata metadata = getItem(position);
        holder.itemName.setText(metadata.getName());

        // Folders hide the size and date block, and file rows set it visible again because a
        // recycled row may have been a folder. Entries that are neither keep the recycled row's
        // icon and attributes.
        if (metadata instanceof FolderMetadata) {
            holder.fileAttrs.setVisibility(View.GONE);
            holder.itemIcon.setImageResource(FOLDER_ICON);
        } else if (metadata instanceof FileMetadata) {
            FileMetadata file = (FileMetadata) metadata;
            holder.fileAttrs.setVisibility(View.VISIBLE);
            holder.itemIcon.setImageResource(getFileIcon(file));
            holder.itemSize.setText(StorageHelper.bytesToHumanReadable(file.getSize()));
            Date mDate = file.getClientModified();
            // A new formatter per row, in the default locale, formats the client-modified time
            // with DATE_FORMAT2.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT2);
            holder.itemDate.setText(sdf.format(mDate));
        }

        return convertView;
    }

    /**
     * The extension is the text after the last dot, lowercased with Locale.ROOT. No dot, a
     * trailing dot or an unmapped extension gives DEFAULT_FILE_ICON. Example: "Data.TIFF" gives
     * "tiff" and the tif icon, while "archive.tar.gz" gives "gz" and the default.
     */
    private int getFileIcon(FileMetadata fileMetadata) {
        final String name = fileMetadata.getName();
        int index = name.lastIndexOf(".");
        String extension = null;
        if (index > -1) {
            extension = name.substring(index + 1);
        }

        if (extension != null) {
            Integer icon = FILE_ICON_MAP.get(extension.toLowerCase(Locale.ROOT));
            if (icon != null) {
                return icon;
            }
        }

        return DEFAULT_FILE_ICON;
    }

    private class ViewHolder {
        public TextView itemName;
        public TextView itemSize;
        public TextView itemDate;
        public ImageView itemIcon;
        public View fileAttrs;
    }

    /**
     * Folders sort before files, and within each kind names compare case-insensitively, so "b.zip"
     * comes before "C.zip".
     */
    private class FileTypeComparator implements Comparator<Metadata> {

        @Override
        public int compare(Metadata s1, Metadata s2) {

            boolean isDir_1 = s1 instanceof FolderMetadata;
            boolean isDir_2 = s2 instanceof FolderMetadata;

            if (isDir_1 && !isDir_2) {
                return -1;
            }

            if (!isDir_1 && isDir_2) {
                return 1;
            }

            return String.CASE_INSENSITIVE_ORDER.compare(s1.getName(), s2.getName());
        }

    }
}
