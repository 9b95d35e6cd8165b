package pl.com.norveno.android.libs.mapdata.projects;

/**
 * Rodzaje zadań na projekcie.
 */
public enum ProjectTaskTag {
    ZIP_TASK
}
