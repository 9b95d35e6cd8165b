package pl.com.norveno.android.amldata;

import java.util.Collection;

/**
 * Storage of record selections. getSelection and getLastSelectionId refer to the entry with the
 * highest id.
 */
public interface RecordSelectionService {

	/**
	 * Dodaje nową selekcję do bazy danych.
	 * 
	 * @param info			Opis selekcji.
	 * @param referencedIds	Lista identyfikatorów.
	 * 
	 * @return	Dokładny opis (def) dodanej selekcji.
	 */
	RecordSelectionInfo addSelection(RecordSelectionInfo info, Collection<Long> referencedIds);
	
	/**
	 * Usuwa daną selekcję z bazy danych.
	 * 
	 * @param id	Identyfikator wpisu selekcji do usunięcia.
	 */
	void removeSelection(long id);
	
	/**
	 * Usuwa wszystkie selekcje z bazy danych.
	 */
	void clearSelection();
	
	/**
	 * Daje opis ostatniej selekcji (tej z maksymalnym id)
	 * 
	 * @return	Obiekt def {@link RecordSelectionInfo}
	 */
	RecordSelectionInfo getSelection();
	
	/**
	 * Daje id ostatniej selekcji (tej z maksymalnym id)
	 *
	 * @return	Id ostatniej selekcji
	 */
	Long getLastSelectionId();

	/**
	 * Daje listę selekcji.
	 *
	 * @param clusterCount	Liczba grup selekcji.
	 * @return	Listę wpisów def {@link RecordSelectionInfo}
	 */
	Collection<RecordSelectionInfo> getSelectionList(final int clusterCount);
}
