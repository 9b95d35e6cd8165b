package pl.com.norveno.android.amldata;

import java.util.Date;

/**
 * Podstawowa informacja o danej selekcji.
 */
public class RecordSelectionInfo {
	
	/**
	 * Id selekcji w bazie danych.
	 */
	public final Long[] selectionId;
	
	/**
	 * Tabela bazy danych której dotyczy selekcja
	 * (np. 'survey_points').
	 */
	public final String referencedTable;
	
	/**
	 * Nazwa kolumny zawierającej klucze odnoszące do danej tabeli.
	 * (np. 'PK_UID', 'guid')
	 */
	public final String referencedColumn;
	
	/**
	 * Identyfikator CRS w którym rekordy były przechowywane w czasie wykonywania wyszukiwania.
	 * <p>
	 * <b>UWAGA:</b> Aby operacja selecji była wykonywana na poprawnych danych to znaczy
	 * wyszukiwanie i selekcja muszą uwzględniać ten sam system odniesienia.
	 * </p>
	 */
	public final int referencedCrs;
	
	/**
	 * Data utowrzenia selekcji
	 */
	public final Date selectionTimestamp;
	
	/**
	 * Opis selekcji w formie tekstowej
	 */
	public final String description;
	
	/**
	 * Liczba elementów zapisanych w selekcji
	 */
	public final Integer itemsCount;
	
	/**
	 * Rodzaj wyszukiwania:
	 * <ul>
	 *  <li>reguła przestrzenna</li>
	 *  <li>filtr atrybutów</li>
	 * </ul>
	 */
	public final String searchType;
	
	/**
	 * Zapisane parametry wyszukiwania.
	 */
	public final String searchFilters;

	/**
	 * Tworzy obiekt informacji o danej selekcji.
	 * 
	 * @param selectionId		Id selekcji w bazie danych (może być null jako nieobowiązkowe)
	 * @param referencedTable	Tabela bazy danych której dotyczy selekcja
	 * @param referencedColumn	Nazwa kolumny zawierającej klucze odnoszące do danej tabeli
	 * @param referencedCrs		Identyfikator CRS w którym rekordy były przechowywane w czasie wykonywania wyszukiwania
	 * @param selectionTimestamp	Data utworzenia selekcji
	 * @param description		Opis selekcji w formie tekstowej.
	 * @param itemsCount		Liczba elementów zapisanych w selekcji.
	 * @param searchType		Rodzaj wyszukiwania.
	 * @param searchFilters	Zapisane parametry wyszukiwania.
	 */
	public RecordSelectionInfo(
			Long selectionId,
			String referencedTable,
			String referencedColumn,
			Integer referencedCrs,
			Date selectionTimestamp,
			String description,
			Integer itemsCount,
			String searchType,
			String searchFilters) {
		
		// A single id is wrapped in a one-element array, so selectionId is never null here; a null
		// argument gives {null}.
		this.selectionId = new Long[] { selectionId };
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		// referencedCrs is unboxed, so a null Integer throws NullPointerException.
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}

	/**
	 * Tworzy obiekt informacji o danej selekcji.
	 * 
	 * @param selectionIds			Id selekcji w bazie danych (może być null jako nieobowiązkowe)
	 * @param referencedTable	Tabela bazy danych której dotyczy selekcja
	 * @param referencedColumn	Nazwa kolumny zawierającej klucze odnoszące do danej tabeli
	 * @param referencedCrs		Identyfikator CRS w którym rekordy były przechowywane w czasie wykonywania wyszukiwania
	 * @param selectionTimestamp	Data utworzenia selekcji
	 * @param description		Opis selekcji w formie tekstowej.
	 * @param itemsCount		Liczba elementów zapisanych w selekcji.
	 * @param searchType		Rodzaj wyszukiwania.
	 * @param searchFilters	Zapisane parametry wyszukiwania.
	 */
	public RecordSelectionInfo(
			Long[] selectionIds,
			String referencedTable,
			String referencedColumn,
			Integer referencedCrs,
			Date selectionTimestamp,
			String description,
			Integer itemsCount,
			String searchType,
			String searchFilters) {
		
		// The array is kept as passed, not copied, so the caller's later changes show through, and
		// it may be null.
		this.selectionId = selectionIds;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		// Unboxed as in the other constructors; a null CRS throws.
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}

	/**
	 * Tworzy obiekt informacji o danej selekcji.
	 * 
	 * @param referencedTable	Tabela bazy danych której dotyczy selekcja
	 * @param referencedColumn	Nazwa kolumny zawierającej klucze odnoszące do danej tabeli
	 * @param referencedCrs		Identyfikator CRS w którym rekordy były przechowywane w czasie wykonywania wyszukiwania
	 * @param selectionTimestamp	Data utworzenia selekcji
	 * @param description		Opis selekcji w formie tekstowej.
	 * @param itemsCount		Liczba elementów zapisanych w selekcji.
	 * @param searchType		Rodzaj wyszukiwania.
	 * @param searchFilters	Zapisane parametry wyszukiwania.
	 */
	public RecordSelectionInfo(
			String referencedTable,
			String referencedColumn,
			Integer referencedCrs,
			Date selectionTimestamp,
			String description,
			Integer itemsCount,
			String searchType,
			String searchFilters) {
		
		// Without an id, selectionId is null, unlike the first constructor given null, which
		// yields {null}.
		this.selectionId = null;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}
}
