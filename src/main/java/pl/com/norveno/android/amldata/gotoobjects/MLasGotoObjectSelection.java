/*
 * Identifies a selected goto object by id and type, comparable by value so it can serve as a set
 * element or map key.
 */
package pl.com.norveno.android.amldata.gotoobjects;

public class MLasGotoObjectSelection {
	public final Integer id;
	public final MLasGotoObjectType type;
	public MLasGotoObjectSelection(Integer id, MLasGotoObjectType type) {
		super();
		this.id = id;
		this.type = type;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof MLasGotoObjectSelection){
			MLasGotoObjectSelection other = (MLasGotoObjectSelection) o;
			// Ids are compared as int values, not Integer references, so equal ids outside the
			// boxed cache still match.
			return other.id.intValue() == id.intValue() && other.type.equals(type);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = id == null ? 0 : id.hashCode();
		// Combines both fields with the usual 31 multiplier, so equal selections hash alike.
		return 31 * result + (type == null ? 0 : type.hashCode());
	}
}
