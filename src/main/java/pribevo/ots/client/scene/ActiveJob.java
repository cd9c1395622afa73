package pribevo.ots.client.scene;

import pribevo.ots.core.ProgressTracker;

/**
 * A background job, tagged with the verb it is doing (for example "Importing" or "Relinking").
 *
 * @param verb    present-participle verb naming what the job is doing
 * @param tracker live progress for the job
 */
public record ActiveJob(String verb, ProgressTracker tracker) {
}
