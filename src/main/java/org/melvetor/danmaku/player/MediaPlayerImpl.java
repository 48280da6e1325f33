package org.melvetor.danmaku.player;

/**
 * The editor's video clip player, what VideoPlayer.create(0) returns.
 */
public class MediaPlayerImpl extends VideoPlayer {
}
