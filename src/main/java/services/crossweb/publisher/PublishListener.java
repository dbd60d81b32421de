package services.crossweb.publisher;

/**
 * Informs any objects listening for progress, error, or completion status of a publish
 */
public interface PublishListener {

	/* Occurs when new data has been written to the output stream  */
	public void publishProgress(String id, long completed, long total);

	/* Occurs when the publisher is complete */
	public void publishComplete(String id);

	/* Occurs when the publisher has encountered an error that calls for a halt in the process */
	public void publishError(String message);

}
