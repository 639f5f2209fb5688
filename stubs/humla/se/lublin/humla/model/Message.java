// Stand-in replacement of the voice library se.lublin.humla: a received TextMessage.
package se.lublin.humla.model;

import java.util.List;

/**
 * Humla's Message also keeps target users, target channels and a receive time.
 */
class Message implements IMessage {
    private final int actor;
    private final String actorName, message;
    private final List<IChannel> trees;

    Message(int actor, String actorName, String message, List<IChannel> trees) {
        this.actor = actor;
        this.actorName = actorName;
        this.message = message;
        this.trees = trees;
    }

    @Override public String getMessage() { return message; }
    @Override public String getActorName() { return actorName; }
    @Override public int getActor() { return actor; }
    @Override public List<IChannel> getTargetTrees() { return trees; }
}
