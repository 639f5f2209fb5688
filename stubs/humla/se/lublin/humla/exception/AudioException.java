// Stand-in replacement of the voice library se.lublin.humla: an audio configuration failure.
package se.lublin.humla.exception;

public class AudioException extends Exception {
}
