package services.crossweb.publisher;

/**
 *  Describes a multiple entry input field on the Upload Metadata Dialog
 */
abstract class FormDataMultiple implements FormData {
}
