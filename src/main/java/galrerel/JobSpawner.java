package galrerel;

/**
 * Receives a job on the Swing thread once its request has been answered or has failed.
 */
public interface JobSpawner {
	void jobComplete(Job job);
}
