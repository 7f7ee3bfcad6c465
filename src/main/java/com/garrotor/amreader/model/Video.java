package com.garrotor.amreader.model;

/**
 * A video related to a story. It is a resource like the story's images, so a story's videos can
 * be listed and downloaded with them.
 */
public class Video extends EventSender {
}
