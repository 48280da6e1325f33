package org.melvetor.danmaku.player;

/**
 * The player of the VLC surface, what VideoPlayer.create(false) returns for the ffmpegv6 library.
 */
public class VlcMediaPlayerv6 extends VlcMediaPlayer {
}
