package org.melvetor.danmaku.player;

/**
 * The platform player, what VideoPlayer.create(true) returns.
 */
public class DefaultPlayer extends VideoPlayer {
}
