package services.crossweb.publisher;

/**
 *  Describes a single entry input field on the Upload Metadata Dialog
 */
abstract class FormDataSingle implements FormData {
	

}
