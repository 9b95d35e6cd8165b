// Stand-in for the PROJ.4 Java binding's exception (org.proj4.PJException): thrown by the PJ stand-in.
package org.proj4;

public class PJException extends Exception {
	public PJException(String message) {
		super(message);
	}
}
