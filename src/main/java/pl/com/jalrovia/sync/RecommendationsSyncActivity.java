package pl.com.jalrovia.sync;

/**
 * Synchronization started from the recommendations list. Recommendations travel in the same run
 * as the notes, so it is the notes sync screen under its own name.
 */
public class RecommendationsSyncActivity extends NotesSyncActivity {
}
