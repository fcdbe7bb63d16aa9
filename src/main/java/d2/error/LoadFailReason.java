package d2.error;

/** Why an image was not shown. */
public enum LoadFailReason {
    // the address could not be read
    IO_ERROR,
    // what it gave is no image
    DECODING_ERROR
}
