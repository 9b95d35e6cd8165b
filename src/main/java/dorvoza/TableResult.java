package dorvoza;

import java.util.Vector;

/**
 * Collects the rows of a query as String arrays.
 */
public class TableResult implements Callback {
	public int ncolumns;
	public int nrows;
	public String[] column;
	public String[] types;
	public Vector rows = new Vector();
	public int maxrows;
	public boolean atmaxrows;

	public TableResult() {
		this(0);
	}

	/**
	 * @param maxrows the most rows kept; 0 keeps all
	 */
	public TableResult(int maxrows) {
		this.maxrows = maxrows;
	}

	@Override
	public void columns(String[] coldata) {
		column = coldata;
		ncolumns = coldata.length;
	}

	@Override
	public void types(String[] types) {
		this.types = types;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean newrow(String[] rowdata) {
		if (rowdata != null) {
			if (maxrows > 0 && nrows >= maxrows) {
				atmaxrows = true;
				return true;
			}
			rows.addElement(rowdata);
			nrows++;
		}
		return false;
	}
}
