package services.spinTo;

import com.outhink.spin.api.coreapi.Person;

public interface UploadProgressListener {
    /**
     * Report the progress of the upload for a given person.
     * @param percent How much of the upload is done, in percent.
     */
    public void progress (Person person, double percent);

    /**
     * Indicate the person has completed their upload.
     */
    public void setComplete (Person person);
}
