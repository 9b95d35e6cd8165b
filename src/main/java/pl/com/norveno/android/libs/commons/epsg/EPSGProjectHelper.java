package pl.com.norveno.android.libs.commons.epsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The EPSG code of a project, kept as text in the project's "prj" file.
 */
public class EPSGProjectHelper {

	/**
	 * @return the code, or -1 when the file is missing or holds no number
	 */
	public static int readProjectEpsg(File prjFile) {
		if (prjFile == null || !prjFile.isFile()) {
			return -1;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(prjFile));
			String line = reader.readLine();
			return line == null ? -1 : Integer.parseInt(line.trim());
		} catch (IOException e) {
			return -1;
		} catch (NumberFormatException e) {
			return -1;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	public static void writeProjectEpsg(File prjFile, int epsg) throws IOException {
		FileWriter writer = new FileWriter(prjFile, false);
		try {
			writer.write(String.valueOf(epsg));
		} finally {
			writer.close();
		}
	}
}
