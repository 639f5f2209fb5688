// Stand-in replacement of the voice library se.lublin.humla: the microphone is a device, so this records nothing.
// Talking is signalled by HumlaService.setTalkingState, which sends empty voice frames.
package se.lublin.humla.audio;

public class AudioHandler {
    public void startRecording(boolean force) {
    }

    public void stopRecording() {
    }
}
