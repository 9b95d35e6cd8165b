/*
 * Holds the connection settings for a database server (address, port, login, password) and the
 * values used to choose a database name, and passes them between Android components as a
 * Parcelable. The first constructor takes a ready database name. The second takes dbNrRdlp and
 * dbNrInspectorate, from which getDbName builds the name. The Parcel constructor must read the
 * fields in exactly the order writeToParcel writes them.
 */
package pl.com.norveno.android.amldata.silp;

import android.os.Parcel;
import android.os.Parcelable;

public class SilpConfiguration implements Parcelable {

	/**
	 * Used by the Android framework to rebuild instances from a Parcel and to allocate typed
	 * arrays of them.
	 */
	public static final Parcelable.Creator<SilpConfiguration> CREATOR =
			new Parcelable.Creator<SilpConfiguration>() {

				@Override
				public SilpConfiguration createFromParcel(Parcel in) {
					return new SilpConfiguration(in);
				}

				@Override
				public SilpConfiguration[] newArray(int size) {
					return new SilpConfiguration[size];
				}
			};
	private static final String DB_SUFFIX = "prod";
	private static final String DB_PREFIX = "n";
	private String address;
	private int port;
	private String login;
	private String pass;
	private String dbOther;
	private String dbNrRdlp;

	/**
	 * Null means no inspectorate number is set; getDbName then returns dbOther, or dbNrRdlp
	 * unchanged when no dbOther is given.
	 */
	private Integer dbNrInspectorate = null;

	/**
	 * Leaves dbNrInspectorate null, so getDbName returns this name unchanged; pass stays null
	 * until setPass is called.
	 */
	public SilpConfiguration(String address, int port, String login, String

			dbNameOther) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbOther = dbNameOther;
	}

	/**
	 * With a non-null dbNrInspectorate, getDbName composes the name, so dbNrRdlp must then parse
	 * as an integer.
	 */
	public SilpConfiguration(String address, int port, String login, String dbNrRdlp, Integer dbNrInspectorate) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbNrRdlp = dbNrRdlp;
		this.dbNrInspectorate = dbNrInspectorate;
	}

	public SilpConfiguration(Parcel source) {
		// The array sizes must match the five strings and two ints that writeToParcel writes.
		String[] stringArgs = new String[5];
		int[] intArgs = new int[2];
		source.readStringArray(stringArgs);
		source.readIntArray(intArgs);
		this.address = stringArgs[0];
		this.login = stringArgs[1];
		this.dbOther = stringArgs[2];
		this.pass = stringArgs[3];
		this.dbNrRdlp = stringArgs[4];

		this.port = intArgs[0];
		// -1 is the marker writeToParcel uses for a null inspectorate, so a stored value of -1
		// also reads back as null.
		this.dbNrInspectorate = (intArgs[1] == -1) ? null : Integer.valueOf(intArgs[1]);
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setDbNrRdlp(String dbNrRdlp) {
		this.dbNrRdlp = dbNrRdlp;
	}

	public void setDbNrInspectorate(Integer dbNrInspectorate) {
		this.dbNrInspectorate = dbNrInspectorate;
	}

	public void setDbOther(String dbOther) {
		this.dbOther = dbOther;
	}

	public String getAddress() {
		return this.address;
	}

	public int getPort() {
		return this.port;
	}

	public String getLogin() {
		return this.login;
	}

	/*
	 *  n -- prefiks db mlas
	 *  XX -- id rdlp
	 *  XX -- id inspektoratu
	 *  prod -- sufiks
	 * 
	 * */
	public String getDbNrRdlp() {
		return dbNrRdlp;
	}

	public Integer getDbNrInspectorate() {
		return dbNrInspectorate;
	}

	/**
	 * Example: dbNrRdlp "7" and dbNrInspectorate 3 give "n" + "07" + "03" + "prod" = "n0703prod";
	 * a dbNrRdlp that isn't numeric makes Integer.valueOf throw NumberFormatException.
	 */
	public String getDbName() {
		if (dbNrInspectorate == null) {
			return dbOther != null ? dbOther : dbNrRdlp + "";
		}
		return SilpConfiguration.DB_PREFIX + String.format("%02d", Integer.valueOf(dbNrRdlp)) + String.format("%02d", dbNrInspectorate) + SilpConfiguration.DB_SUFFIX;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The string order here (address, login, dbOther, pass, dbNrRdlp) is the order the Parcel
		// constructor relies on.
		dest.writeStringArray(new String[]{this.address, this.login, this.dbOther,
				this.pass, this.dbNrRdlp});
		dest.writeIntArray(new int[]{this.port, this.dbNrInspectorate == null ? -1 : this.dbNrInspectorate.intValue()});
	}

}
