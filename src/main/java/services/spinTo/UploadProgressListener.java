package services.spinTo;

import com.outhink.spin.api.coreapi.Person;

public interface UploadProgressListener {
    /**
     * Report the progress of the upload for a given person.
     * @param bytes How many bytes have been uploaded already.
     */
    public void progress (Person person, double bytes);

    /**
     * Indicate the person has completed their upload.
     */
    public void setComplete (Person person);
}
