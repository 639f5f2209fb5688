// Stand-in replacement of the voice library se.lublin.humla: what screens use of the voice service.
package se.lublin.humla;

import se.lublin.humla.model.Server;
import se.lublin.humla.util.HumlaException;
import se.lublin.humla.util.IHumlaObserver;

public interface IHumlaService {
    /** Connected and synchronized with the server. */
    boolean isConnected();

    boolean isReconnecting();

    void cancelReconnect();

    void disconnect();

    /** Registering the same observer twice keeps one registration. */
    void registerObserver(IHumlaObserver observer);

    void unregisterObserver(IHumlaObserver observer);

    IHumlaSession HumlaSession();

    Server getTargetServer();

    HumlaService.ConnectionState getConnectionState();

    /** The error that ended the last connection; null once a new connect starts. */
    HumlaException getConnectionError();

    void initAudioRecord();
}
