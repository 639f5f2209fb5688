// Stand-in replacement of the voice library se.lublin.humla: whether a user is talking.
package se.lublin.humla.model;

public enum TalkState {
    TALKING,
    SHOUTING,
    WHISPERING,
    PASSIVE
}
