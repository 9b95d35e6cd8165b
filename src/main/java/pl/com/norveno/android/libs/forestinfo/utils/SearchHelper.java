/*
 * Turns a search box's text, or a separate operator drop-down, into a SQL comparison operator and
 * a value. The result is either added to an ORMLite Where or returned as the operator followed by
 * the quoted value. The text form reads a leading =, <>, <=, <, >= or >, or a * or ? wildcard.
 * getConditionValue strips that prefix or turns the wildcards into LIKE patterns. The
 * prepareCondition overloads join operator and value, falling back to = when no operator is found.
 */
package pl.com.norveno.android.libs.forestinfo.utils;

import android.widget.EditText;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Klasa pomocnicza do budowy filtrów dla wyszukiwania danych.
 */
public class SearchHelper {
   /** Pobiera operator z tekstu */
   public static String getConditionOperator(EditText txtSearch) {
       // Quotes are removed before parsing, so a leading quote cannot hide an operator.
       String txt = txtSearch.getText().toString().trim().replace("'", "").replace("\"", "");
       String operator = "";

       // Order matters here: = and <> are tested before wildcards, so "=ab*" gives "=". Wildcards
       // are tested before < and >, so "<a*" gives LIKE.
       if (txt.length() > 0 && txt.substring(0, 1).equals("=")) {
           operator = "=";
       } else if (txt.length() > 1 && txt.substring(0, 2).equals("<>")) {
           operator = "<>";
       } else if (txt.contains("*") || txt.contains("?")) {
           operator = "LIKE";
       } else if (txt.length() > 0 && txt.substring(0, 1).equals("<")) {
           if (txt.length() > 1 && txt.substring(1, 2).equals("=")) {
               operator = "<=";
           } else {
               operator = "<";
           }
       } else if (txt.length() > 0 && txt.substring(0, 1).equals(">")) {
           if (txt.length() > 1 && txt.substring(1, 2).equals("=")) {
               operator = ">=";
           } else {
               operator = ">";
           }
       }

       // Empty when nothing matches, e.g. plain "abc".
       return operator;
   }

    /** Pobiera operator z drop-down */
    public static String getConditionOperator(InstantAutoComplete operatorSpinner) {
        String operator = "";

        // Matches the drop-down text exactly: the ≥ and ≤ symbols map to >= and <=, and anything
        // else, including <>, gives an empty string.
        if (operatorSpinner.getText().toString().equals("=")) {
            operator = "=";
        } else if (operatorSpinner.getText().toString().equals(">")) {
            operator = ">";
        } else if (operatorSpinner.getText().toString().equals("\u2265")) {
            operator = ">=";
        } else if (operatorSpinner.getText().toString().equals("<")) {
            operator = "<";
        } else if (operatorSpinner.getText().toString().equals("\u2264")) {
            operator = "<=";
        }

        return operator;
   }

    /** Dodaje do where warunek według operatora z drop-down */
    public static <T> void prepareConditionOperator(InstantAutoComplete operatorSpinner,
                                                   Where<T, ?> where, String fieldName, String value) throws SQLException {

        // When the text matches none of the five symbols, no clause is added and the Where is left
        // unchanged.
        if (operatorSpinner.getText().toString().equals("=")) {
            where.eq(fieldName, value);
        } else if (operatorSpinner.getText().toString().equals(">")) {
            where.gt(fieldName, value);
        } else if (operatorSpinner.getText().toString().equals("\u2265")) {
            where.ge(fieldName, value);
        } else if (operatorSpinner.getText().toString().equals("<")) {
            where.lt(fieldName, value);
        } else if (operatorSpinner.getText().toString().equals("\u2264")) {
            where.le(fieldName, value);
        }
    }

    /** Pobiera wartość warunku z tekstu */
    public static String getConditionValue(EditText txtSearch) {
        String operator = SearchHelper.getConditionOperator(txtSearch);
        String txt = txtSearch.getText().toString();
        String valueString = "";

        if (txt == null) {
            return valueString;
        }

        txt = txt.trim().replace("'", "").replace("\"", "");
        // Removes only as many characters as the operator has, and only when something follows it.
        // Example: ">=5" becomes "5", while a bare ">" stays ">".
        if (operator.equals("=") && txt.length() > 1) {
            txt = txt.substring(1);
        } else if (operator.equals("<>") && txt.length() > 2) {
            txt = txt.substring(2);
        } else if ((operator.equals("<=") || operator.equals(">=")) && txt.length() > 2) {
            txt = txt.substring(2);
        } else if ((operator.equals("<") || operator.equals(">")) && txt.length() > 1) {
            txt = txt.substring(1);
        } else if (operator.equals("LIKE")) {
            // Wildcards become SQL LIKE patterns, e.g. "ab*c?" becomes "ab%c_".
            txt = txt.replace("*", "%").replace("?", "_");
        }

        valueString = txt.trim();
        return valueString;
    }

    /** Buduje warunek z tekstu */
    public static String prepareCondition(EditText txtSearch) {
        String value = getConditionValue(txtSearch);
        String operator = getConditionOperator(txtSearch);

        if (operator.length() == 0) {
            operator = "=";
        }

        // Example: text "<=10" gives <="10". An empty value gives "", meaning no condition.
        return value.length() > 0 ? String.format("%s\"%s\"", operator, value) : "";
    }

    /**
     * Wyszukiwanie Numeric
     */
    public static String prepareCondition(EditText txtSearch, InstantAutoComplete operatorSpinner) {
        // The operator comes from the drop-down, but the value still passes through
        // getConditionValue, so an operator typed into the text is stripped as well.
        String value = getConditionValue(txtSearch);
        String operator = getConditionOperator(operatorSpinner);

        if (operator.length() == 0) {
            operator = "=";
        }

        return value.length() > 0 ? String.format("%s\"%s\"", operator, value) : "";
    }


    /** Wyszukiwanie Numeric [ARHA/AR]*/
    public static String prepareCondition(EditText txtSearch, InstantAutoComplete operatorSpinner,
                                          InstantAutoComplete unitSpinner) {
        String value = getConditionValue(txtSearch);
        String operator = getConditionOperator(operatorSpinner);

        if (operator.length() == 0) {
            operator = "=";
        }

        // Returns "" for empty input or input made only of dots. Any other non-numeric text still
        // makes parseFloat throw NumberFormatException.
        if (value.length() == 0 || value.replace(".", "").length() == 0) {
            return "";
        }

        Float fValue = Float.parseFloat(value);
        // When the unit drop-down shows "a", the value is divided by 100, e.g. 250 becomes 2.5.
        if (unitSpinner.getText().toString().equals("a")) {
            fValue = fValue / 100;
        }

        value = String.valueOf(fValue);
        // String.valueOf always writes a dot as the decimal separator and %s does not localize it,
        // so the value reads e.g. >="2.5".
        return String.format(Locale.US, "%s\"%s\"", operator, value);
    }
}
