package org.melvetor.danmaku.player;

/**
 * The player of the VLC surface, what VideoPlayer.create(false) returns for the ffmpeg library.
 */
public class VlcMediaPlayer extends VideoPlayer {
}
