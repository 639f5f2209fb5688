// Stand-in replacement of the voice library se.lublin.humla: a text message received from the server.
package se.lublin.humla.model;

import java.util.List;

public interface IMessage {
    String getMessage();

    String getActorName();

    int getActor();

    List<IChannel> getTargetTrees();
}
